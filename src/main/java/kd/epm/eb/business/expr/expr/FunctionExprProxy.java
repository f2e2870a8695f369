/*
 * Parses text such as Children(a,f(b,c)) into a FunctionExpr. The part before the first '(' must
 * be a name from getFunctionName, and the text must end in ')'. The arguments are split at commas
 * that sit outside any bracket, and each piece is parsed by ScriptParseUtils.prase. get logs any
 * exception and returns null.
 */
package kd.epm.eb.business.expr.expr;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.utils.StringUtils;

public class FunctionExprProxy extends AbstractProxy{	

	public static boolean check(String functionStr) {
		FunctionExpr expr = parse(functionStr);
		return (expr != null);
	}

	public static FunctionExpr get(String functionStr) {
		FunctionExpr expr = null;
		try {
			expr = parse(functionStr);
		} catch (Exception ex) {
			logger.error("parse function error:" + functionStr, ex);
		}

		return expr;
	}

	private static FunctionExpr parse(String functionStr)
			throws ParseException {
		// Empty input throws before the inner try, so get logs it and check passes it on to its
		// caller.
		if (StringUtils.isEmpty(functionStr)) {
			throw new ParseException("error function or function is null.");
		}

		String functionName = null;
		String function = null;
		String paramStr = null;

		int pSize = 0;
		int bkSize = 0;
		int brSize = 0;
		int index = 0;

		List<IExpress> params = null;

		FunctionExpr expr = null;

		/*
		 * 解析表达式，表达式对象
		 */
		functionStr = functionStr.trim();
		// 先获取函数名
		try {
			int begin = functionStr.indexOf("(");
			if (begin == -1)
				return null;
			functionName = functionStr.substring(0, begin);
			// The name must match a set entry exactly, case included, so children(...) is
			// rejected; that ParseException is caught further down and parse returns null.
			if (StringUtils.isEmpty(functionName)
					|| !getFunctionName().contains(functionName)
					|| !functionStr.endsWith(")")) {
				throw new ParseException("Unsupported functions."
						+ functionName);
			}

			// 解析定义的支持的方法
			expr = new FunctionExpr();
			expr.setFunctionName(functionName);
			ScriptParseUtils utils = new ScriptParseUtils();
			
			function = functionStr.substring(begin + 1, functionStr.length() - 1);
			
			int size = function.length();
			for (int i = 0; i < size; i++) {
				char ch = function.charAt(i);
				if ('(' == ch) {
					pSize ++;
				} else if ('[' == ch) {
					bkSize ++;
				} else if ('{' == ch) {
					brSize ++;
				} else if (')' == ch) {
					pSize --;
				} else if (']' == ch) {
					bkSize--;
				} else if ('}' == ch) {
					brSize --;
				}
				
				// A comma ends an argument only outside all parentheses, brackets and braces. In
				// a,f(b,c) the first comma splits off a, and the comma inside f is skipped because
				// the parenthesis depth is 1 there.
				if (pSize == 0 && bkSize ==0 && brSize == 0 && ',' == ch) {
					paramStr = function.substring(index, i);
					index = i + 1;
					params = utils.prase(paramStr);
					if (params != null)
						expr.getParams().addAll(params);
				}
			}
			// The text after the last top-level comma is the final argument; with no comma it is
			// the whole list, and an empty list adds nothing.
			if (index < size) {
				paramStr = function.substring(index);
				params = utils.prase(paramStr);
				if (params != null)
					expr.getParams().addAll(params);
			}
		} catch (ParseException ex) {
			logger.error("function parse error:", ex);
			expr = null;
		}

		return expr;
	}

	private static final  Set<String> functionName = new HashSet<>(16);
	public static Set<String> getFunctionName() {
		// Filled once, by reflection, with the name of every field declared in this class,
		// including this set field itself.
		if (functionName.isEmpty()) {
			try {
				Field[] fields = FunctionExprProxy.class.getDeclaredFields();
				if (fields !=null) {
					for (Field field : fields) {
						functionName.add(field.getName());
					}
				}
			} catch (Exception e) {
			}
		}
		
		return functionName;
	}
	/**
	 * getFunctionName collects each constant's field name, not its value, so adding a constant
	 * adds a supported function name.
	 */
	public static final String Self = "Self";
	public static final String Descendants = "Descendants";
	public static final String Idescendants = "Idescendants";
	public static final String Children = "Children";
	public static final String IChildrens = "IChildrens";
	public static final String Siblings = "Siblings";
	public static final String ISiblings = "ISiblings";
	public static final String Leafs = "Leafs";
	public static final String NotLeafs = "NotLeafs";
	public static final String Ancestors = "Ancestors";
	public static final String IAncestors = "IAncestors";
	public static final String Remove = "Remove";

}
