// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {
    private MobTableRowBuilder() {
    }

    /** A row with an empty value for each column's field. */
    public static MobTableRowData buildTemplateRowData(int rowIndex, List<MobTableColumn> columns) {
        MobTableRowData row = new MobTableRowData(rowIndex);
        for (MobTableColumn column : columns) {
            row.setValue(column.getFieldKey(), null);
        }
        return row;
    }
}
