// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.FieldEdit;

/** The grid of an entry: its rows are the data model's entry rows of the same key. */
public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private int pageRow = 20;
    private String entryKey;

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The grid shows the entry's rows again: the bind-data listeners hear of the rows. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection entries = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < entries.size(); i++) {
            rows.add(new RowDataEntity(i, entries.get(i)));
        }
        for (EntryGridBindDataListener listener : new ArrayList<>(bindDataListeners)) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this, rows, 0));
        }
    }

    public String getEntryKey() {
        return entryKey != null ? entryKey : key;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The field controls of the grid's columns. */
    public List<Control> getControls() {
        return getItems();
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof FieldEdit) {
                edits.add((FieldEdit) item);
            }
        }
        return edits;
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** The plug-in selects a row: it becomes the focused row, not one the user ticked, and no user event is fired. */
    public void selectRows(int row) {
        getEntryState().setFocusRow(row);
        record("focus row " + row);
    }

    /** The plug-in ticks these rows and focuses one; no user event is fired. */
    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
        record("select rows " + toList(rows));
    }

    /** The user ticks these rows (the first takes the focus): the select-rows listeners hear of it. */
    public void userSelectRows(int[] rows) {
        List<Integer> old = toList(getEntryState().getSelectedRows());
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
        SelectRowsEvent event = new SelectRowsEvent(this, toList(rows), old);
        for (SelectRowsEventListener listener : new ArrayList<>(selectRowsListeners)) {
            listener.selectRowsChange(event);
        }
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        for (int row : rows) {
            list.add(row);
        }
        return list;
    }

    public void clearEntryState() {
        getEntryState().setSelectedRows(new int[0]);
        getEntryState().setFocusRow(-1);
    }

    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        record("column " + fieldKey + " " + property + " " + value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        record("cell styles " + styles.size());
    }

    /** A click on a cell: the row takes the focus, then the cell and row listeners hear of it. */
    public void cellClick(String fieldKey, int row, boolean doubleClick) {
        getEntryState().setFocusRow(row);
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            if (doubleClick) {
                listener.cellDoubleClick(event);
            } else {
                listener.cellClick(event);
            }
        }
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                listener.entryRowDoubleClick(new RowClickEvent(this, row));
            } else {
                listener.entryRowClick(new RowClickEvent(this, row));
            }
        }
    }
}
