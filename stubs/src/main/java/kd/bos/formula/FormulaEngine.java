// Stand-in for the host platform's API: parses and evaluates spreadsheet-style formulas (see ExprParser).
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;

public final class FormulaEngine {

	private FormulaEngine() {
	}

	public static Expr parseFormula(String formula) {
		return ExprParser.parse(formula);
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
		return expr.eval(variables);
	}
}
