/*
 * Holds the ME tag and a parser entry point for MemberExpr. parse throws ParseException on empty
 * input and returns null for any other input. So get, which logs and swallows exceptions, returns
 * null for every input, and check passes the empty-input exception on to its caller.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.common.utils.StringUtils;

public class MemberExprProxy extends AbstractProxy {	
	private static final String TAG = "ME";
	
	public static String getTag(){
		return TAG;
	}

	public static boolean check(String exprStr) {
		MemberExpr expr = parse(exprStr);
		return (expr != null);
	}

	public static MemberExpr get(String exprStr) {
		MemberExpr expr = null;
		try {
			expr = parse(exprStr);
		} catch (Exception ex) {
			logger.error("parse MemberExpr error:" + exprStr, ex);
		}

		return expr;
	}

	private static MemberExpr parse(String exprStr)
			throws ParseException {
		if (StringUtils.isEmpty(exprStr)) {
			throw new ParseException("error MemberExpr or MemberExpr is null.");
		}
		
		return null;
	}
}
