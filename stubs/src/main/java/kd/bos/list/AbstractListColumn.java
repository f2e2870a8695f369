// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class AbstractListColumn extends Control implements IListColumn {
    private String fieldName;
    private String listFieldKey;
    private LocaleString caption;
    private LocaleString width;
    private String textAlign;
    private boolean columnFilter = true;
    private boolean columnOrderAndFilter = true;
    private int visible = 11;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
