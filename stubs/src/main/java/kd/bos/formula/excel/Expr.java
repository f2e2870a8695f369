// Stand-in for the host platform's API: a parsed spreadsheet-style formula, evaluated against named variables.
package kd.bos.formula.excel;

import java.util.Map;

public abstract class Expr {

	/** The formula's value: a BigDecimal, Boolean, String or null. Missing variables are null. */
	public abstract Object eval(Map<String, Object> variables);
}
