package kd.epm.eb.spread.template.arearangedim;

import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * A dimension of a row or column partition: its members, and whether it floats (rows added by the
 * user), may add members quickly, and under which parent.
 */
public interface IRowColDimensionEntry extends IPageDimensionEntry {
    String getDefaultParentNum();
    void setDefaultParentNum(String defaultParentNum);
    boolean isFloat();
    void setFloat(boolean aFloat);
    boolean isQuickAddNew();
    void setQuickAddNew(boolean quickAddNew);
    CellStyleInfo getCellStyleInfo();
    void setStyle(CellStyleInfo cellStyleInfo);
}
