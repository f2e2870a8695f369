package kd.epm.eb.common.applybill;

import java.io.Serializable;

/** Where a bill row stands in the bill's row data, whether it is a detail row and whether it was changed. */
public class RowDataStatus implements Serializable {

    private final boolean detail;
    private final int rowIndex;
    private final boolean changed;

    public RowDataStatus(boolean detail, int rowIndex, boolean changed) {
        this.detail = detail;
        this.rowIndex = rowIndex;
        this.changed = changed;
    }

    public boolean isDetail() {
        return detail;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isChanged() {
        return changed;
    }
}
