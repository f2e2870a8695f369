/*
 * Treats every input as not a formula: check returns false and get returns null.
 */
package kd.epm.eb.business.expr.expr;

public class FormulaExprProxy {
	public static boolean check(String functionStr) {
		return false;
	}
	
	public static FormulaExpr get(String functionStr) {
		return null;
	}
}
