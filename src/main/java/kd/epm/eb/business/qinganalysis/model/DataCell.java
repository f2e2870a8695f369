/*
 * Holds one immutable cell of a data source grid as its position and a value of any type.
 */
package kd.epm.eb.business.qinganalysis.model;

/**
 * 数据单元格：行（从 1 开始）、列（从 0 开始）与值
 */
public class DataCell {

    private final int row;
    private final int col;
    private final Object value;

    public DataCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
