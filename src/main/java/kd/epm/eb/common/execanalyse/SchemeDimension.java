package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.model.Dimension;

/**
 * The dimensions of an analysis scheme by place: rows, columns and page; dimColOrder holds the
 * numbers of the column dimensions in the order their columns are shown.
 */
public class SchemeDimension implements Serializable {

    private final List<Dimension> rowDimensions;
    private final List<Dimension> colDimensions;
    private final List<Dimension> pageDimensions;
    private final List<String> dimColOrder;

    public SchemeDimension(List<Dimension> rowDimensions, List<Dimension> colDimensions, List<Dimension> pageDimensions,
                           List<String> dimColOrder) {
        this.rowDimensions = rowDimensions;
        this.colDimensions = colDimensions;
        this.pageDimensions = pageDimensions;
        this.dimColOrder = dimColOrder;
    }

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public List<String> getDimColOrder() {
        return dimColOrder;
    }
}
