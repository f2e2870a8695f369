/*
 * Parser entry point for MemberSetExpr, with the MSE tag. parse returns a new MemberSetExpr for
 * any non-empty text and throws ParseException on empty text; get logs that exception and returns
 * null, while check passes it on.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.common.utils.StringUtils;

public class MemberSetExprProxy extends AbstractProxy {
	public static final String TAG = "MSE";
	
	public static boolean check(String exprStr){
		MemberSetExpr expr = parse(exprStr);
		return (expr != null);
	}
	
	public static MemberSetExpr get(String exprStr){
		MemberSetExpr expr = null;
		try{
			expr = parse(exprStr);
		} catch(Exception ex){
			logger.error("parse function error:" + exprStr, ex);
		}
		return expr;
	}
	
	private static MemberSetExpr parse(String exprStr) throws ParseException{
		if(StringUtils.isEmpty(exprStr))
			throw new ParseException("exprStr is null.");
		return new MemberSetExpr();
	}
}
