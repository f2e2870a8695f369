package kd.epm.eb.olap.impl.execute.impl;

/**
 * Texts of rule calculation errors.
 */
public class CalcErrorInfo {

	private CalcErrorInfo() {
	}

	public static String formulaError(String detail) {
		return "formula error: " + detail;
	}
}
