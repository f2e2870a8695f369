package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * A column of an analysis report: its index (the column's order), its kind and, for a formula
 * column, its expression.
 */
public interface IDataRow {

	String getIndex();

	DataRowEnum getDataRowType();

	String getExpression();
}
