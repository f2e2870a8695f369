/*
 * Holds the MGE tag and a parser entry point for MemberGroupExpr. check returns false for any
 * input, and parse returns null on every path, after checking for empty text, for a '(' and for
 * the MGE prefix before it.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.common.utils.StringUtils;

public class MemberGroupExprProxy extends AbstractProxy{
	public static final String TAG = "MGE";
	
	public static boolean check(String exprStr){
		return false;
	}
	
	public static MemberGroupExpr get(String exprStr){
		MemberGroupExpr expr = null;
		try{
			expr = parse(exprStr);
		} catch(Exception ex){
			logger.error("parse MemberGroupExpr error:" + exprStr, ex);
		}
		return expr;
	}
	
	public static MemberGroupExpr parse(String exprStr) throws ParseException{
		if(StringUtils.isEmpty(exprStr))
			return null;
		//判断是否是MGE 开始
		exprStr = exprStr.trim();
		int index = exprStr.indexOf("(");
		if(index ==-1) // must contain "("
			return null;
		String exprTag = exprStr.substring(0, index);
		if(!exprTag.equals(TAG)){ 
			return null;
		}
		
		return null;
	}
}
