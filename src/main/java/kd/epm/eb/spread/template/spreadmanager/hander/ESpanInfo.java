/*
 * Holds how many rows and columns a merged cell spans; both counts are set once in the constructor
 * and only read afterwards.
 */
package kd.epm.eb.spread.template.spreadmanager.hander;

import java.io.Serializable;

/**
 * How many rows and columns a merged cell spans.
 */
public class ESpanInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowCount;

    private int colCount;

    public ESpanInfo(int rowCount, int colCount) {
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }
}
