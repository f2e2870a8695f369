/*
 * Recognizes a script of the form IF [condition] {statements} with an optional ELSE {statements}
 * and builds a ConditionExpr from it. get trims the text and filters it with CONDITION_KEY. parse
 * then walks the characters in three passes, for the condition, the then-body and the else-body,
 * and hands each piece to ScriptParseUtils.prase.
 */
package kd.epm.eb.business.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

/**
 * 条件表达式代码： if[IExpress]{...}else{...} 
 * left:待选公式返回true执行的表达式list. right:待选公式返回false执行的表达式list.
 * 
 */
public class ConditionExprProxy extends AbstractProxy {
    
	/**
	 * In this pattern '.' does not cross line breaks, so text whose brackets or braces span
	 * several lines fails the match and get returns null.
	 */
	public static final String CONDITION_KEY = "^IF\\s*\\[.+\\]\\s*\\{.*\\}(\\s*ELSE\\s*\\{.*\\})?";
	
	public static boolean check(String formulaStr) throws ParseException{
		ConditionExpr exprPoxy = get(formulaStr);
		return (exprPoxy != null);
	}
	public static ConditionExpr get(String formulaStr) throws ParseException{
		if(formulaStr ==null || formulaStr.trim().length() ==0){
			return null;
		}
		formulaStr = formulaStr.trim();
		if(!formulaStr.matches(CONDITION_KEY))
			return null;
		return parse(formulaStr);
	}
	private static ConditionExpr parse(String formulaStr)throws  ParseException{
		if(formulaStr==null)
			return null;
		/*
		 * 解析表达式，表达式对象
		 */
		int index = 0;
		int count = formulaStr.length();
		
		int bracket = 0;
		int brace = 0;
		
		StringBuilder conditionStr = new StringBuilder();
		StringBuilder leftStr = new StringBuilder();
		StringBuilder rightStr = new StringBuilder();
		
		ScriptParseUtils utils = new ScriptParseUtils();
		ConditionExpr expr = new ConditionExpr();
		
		for(; index < count; index++){
			char ch = formulaStr.charAt(index);
			// The closing ']' is counted down before the append test and '[' is counted up after
			// it, so the outer brackets are left out and nested ones are kept: IF [a[1]] {x} gives
			// the condition a[1]. The loop stops at the first '{', with index on it.
			if(ch == ']'){
				bracket--;
			}
			
			if(ch == '{')
				break; //语句体左括号
			
			if(bracket > 0){
				conditionStr.append(ch);
			}
			
			if(ch == '[') //条件语句左括号
				bracket++;
		}
		//判断
		List<IExpress> exprs = utils.prase(conditionStr.toString().trim());
		// Only the first parsed expression becomes the condition; if nothing parses, the condition
		// stays null.
		if(exprs != null && !exprs.isEmpty()){
			expr.setCondition(exprs.get(0));
		}
		
		for(; index < count; index++){ //因为上面的括号会从，首先遇到左边括号跳出
			char ch = formulaStr.charAt(index);
			if(ch == '}'){
				brace--;
				if(brace == 0)
					break;
			}
			
			if(brace > 0)
				leftStr.append(ch);
			
			if(ch == '{') 
				brace++;
		}
		
		exprs = utils.prase(leftStr.toString().trim());
		// An empty then-body, or one that parses to nothing, throws; an empty else-body just
		// leaves rights null.
		if(exprs == null || exprs.isEmpty()){
			throw new ParseException("error left express : " + leftStr);
		}else{
			expr.setLefts(exprs);
		}
		//如果有else，因为上面跳出右括号,这里继续跳1次即可
		index++;
		brace = 0;
		for(; index < count; index++){
			char ch = formulaStr.charAt(index);
			if(ch == '}'){
				brace--;
				if(brace == 0)
					break;
			}
			
			if(brace > 0)
				rightStr.append(ch);
			
			if(ch == '{') 
				brace++;
		}
		
		if(rightStr.length() > 0){
			exprs = utils.prase(rightStr.toString().trim());
			if(exprs == null || exprs.isEmpty()){
				throw new ParseException("error else express : " + rightStr);
			}else{
				expr.setRights(exprs);
			}
		}
		
		return expr;
	}
}
