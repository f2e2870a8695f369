/*
 * Extends the page dimension entry with row/column settings: a float flag, a quick-add flag, a
 * default parent number and a cell style. Every field is a plain mutable property that is read
 * back unchanged.
 */
package kd.epm.eb.spread.template.arearangedim;

import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;

public class DefaultRowColDimensionEntry extends DefaultPageDimensionEntry implements IRowColDimensionEntry {
    /**
     * Both flags default to false until set.
     */
    private boolean isFloat;
    private boolean isQuickAddNew;
    /**
     * Null until setDefaultParentNum is called.
     */
    private String defaultParentNum;

    /**
     * Written only by setStyle, which is the setter that pairs with getCellStyleInfo.
     */
    private CellStyleInfo cellStyleInfo;
    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    @Override
    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }

    @Override
    public boolean isFloat() {
        return isFloat;
    }

    @Override
    public void setFloat(boolean aFloat) {
        this.isFloat = aFloat;
    }

    @Override
    public boolean isQuickAddNew() {
        return isQuickAddNew;
    }

    @Override
    public void setQuickAddNew(boolean quickAddNew) {
        isQuickAddNew = quickAddNew;
    }

    @Override
    public CellStyleInfo getCellStyleInfo() {
        return cellStyleInfo;
    }

    @Override
    public void setStyle(CellStyleInfo cellStyleInfo){
        this.cellStyleInfo=cellStyleInfo;
    }
}
