/*
 * Holds a report column's index, its kind and its formula text as plain settable fields; the
 * formula is what AnalyseExprParse reads through getExpression, and a null formula there yields an
 * EmptyExpr that reads no cell.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * A column of an analysis report.
 */
public class DataRow implements IDataRow {

	private String index;
	private DataRowEnum dataRowType;
	private String expression;

	@Override
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public DataRowEnum getDataRowType() {
		return dataRowType;
	}

	public void setDataRowType(DataRowEnum dataRowType) {
		this.dataRowType = dataRowType;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
