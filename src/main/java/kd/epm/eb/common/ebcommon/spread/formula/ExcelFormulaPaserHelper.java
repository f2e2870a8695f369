package kd.epm.eb.common.ebcommon.spread.formula;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

/**
 * Parses spreadsheet-style formulas.
 */
public class ExcelFormulaPaserHelper {

    private ExcelFormulaPaserHelper() {
    }

    /** The expression of a formula; throws when the formula does not parse. */
    public static Expr parse(String formula) {
        return FormulaEngine.parseFormula(formula);
    }
}
