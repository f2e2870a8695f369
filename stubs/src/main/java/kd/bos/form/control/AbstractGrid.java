// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

/** A grid of rows: its selection state and its hyperlink listeners. */
public class AbstractGrid extends Container {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final GridState entryState = new GridState();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** What the client reports of the grid: the page keeps it, whichever instance of the control a request makes. */
    public GridState getEntryState() {
        return view instanceof FormView ? ((FormView) view).gridState(key) : entryState;
    }

    /** A click on a hyperlink cell of the given field and row. */
    public void hyperLinkClick(String fieldName, int row) {
        getEntryState().focusRow = row;
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** What the client reports of the grid: focused row, selected rows, page, column filter. */
    public static class GridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private int currentPageIndex = 1;
        private String columnQFilter;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public String getColumnQFilter() {
            return columnQFilter;
        }
    }
}
