/*
 * Stores a sheet as a ragged list of row lists, where absent cells are null and rows grow on
 * demand. setECell and getECell pad the table and raise realMaxRows and realMaxCols. Row and
 * column inserts and deletes shift the lists and then renumber every cell, because each ECell
 * stores its own position. New cells are made as StyleCell or ECell depending on the styleCell
 * flag, while the area starts and the data-changed flag are only stored here for callers.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The table of cells behind one sheet. Rows are lists of cells; a missing cell is null. The real
 * max rows and columns are the extent of the table (the largest index used plus one).
 */
public class ESheet implements ISheet {

    private static final long serialVersionUID = 1L;

    private String sheetName = "Sheet1";

    private final List<List<ECell>> table = new ArrayList<>();

    /**
     * Can be larger than the table's size when set by the constructor, since setECell only ever
     * raises it with max.
     */
    private int realMaxRows;

    private int realMaxCols;

    private int valueAreaRowStart;

    private int valueAreaColStart;

    private int dimRowStart;

    private int dimColStart;

    private boolean isdatachanged;

    private boolean styleCell;

    public ESheet() {
    }

    public ESheet(String sheetName, int realMaxRows, int realMaxCols) {
        this.sheetName = sheetName;
        this.realMaxRows = realMaxRows;
        this.realMaxCols = realMaxCols;
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public ECell getECell(int row, int col) {
        ECell cell = getECellNotAdd(row, col);
        if (cell == null) {
            // The flag is read when the cell is created, so changing it later leaves cells already
            // made as they were.
            cell = styleCell ? new StyleCell(row, col) : new ECell(row, col);
            setECell(row, col, cell);
        }
        return cell;
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        if (row < 0 || col < 0 || row >= table.size()) {
            return null;
        }
        List<ECell> cells = table.get(row);
        return col < cells.size() ? cells.get(col) : null;
    }

    @Override
    public void setECell(int row, int col, ECell cell) {
        // Pads with empty rows and then nulls: setting [3,2] on an empty sheet yields four rows,
        // the last holding [null, null, cell].
        while (table.size() <= row) {
            table.add(new ArrayList<>());
        }
        List<ECell> cells = table.get(row);
        while (cells.size() <= col) {
            cells.add(null);
        }
        if (cell != null) {
            // The sheet position overrides whatever row and column the cell carried before.
            cell.setRowAndCol(row, col);
        }
        cells.set(col, cell);
        realMaxRows = Math.max(realMaxRows, row + 1);
        realMaxCols = Math.max(realMaxCols, col + 1);
    }

    @Override
    public List<List<ECell>> getTable() {
        return table;
    }

    @Override
    public List<ECell> getRow(int row) {
        // An out-of-range row gives a new empty list that the table does not hold, so adding to it
        // changes nothing.
        return row >= 0 && row < table.size() ? table.get(row) : new ArrayList<>();
    }

    @Override
    public void insertRow(int index, boolean copybefore) {
        // An index past the end first pads with empty rows so that the add below lands at exactly
        // that index.
        while (table.size() < index) {
            table.add(new ArrayList<>());
        }
        List<ECell> newRow = new ArrayList<>();
        if (copybefore && index > 0) {
            for (ECell cell : table.get(index - 1)) {
                // The clones still carry the old row's position until renumber runs at the end.
                newRow.add(ECell.cloneECell(cell));
            }
        }
        table.add(index, newRow);
        // Example: with 5 rows, inserting at 2 gives 6; inserting at 8 pads to 8 rows, adds one
        // and gives 9.
        realMaxRows = Math.max(realMaxRows, index) + 1;
        renumber();
    }

    @Override
    public void insertColumn(int index, boolean copybefore) {
        for (List<ECell> cells : table) {
            while (cells.size() < index) {
                cells.add(null);
            }
            // Each row is padded with nulls up to the index first; with copybefore the cell to the
            // left is cloned (or stays null), otherwise null is inserted.
            cells.add(index, copybefore && index > 0 ? ECell.cloneECell(cells.get(index - 1)) : null);
        }
        realMaxCols = Math.max(realMaxCols, index) + 1;
        renumber();
    }

    @Override
    public void delRow(int row) {
        if (row < table.size()) {
            table.remove(row);
        }
        // Only a row inside the extent lowers the count, by exactly one, whether or not the table
        // held that row.
        if (row < realMaxRows) {
            realMaxRows--;
        }
        renumber();
    }

    @Override
    public void delColumn(int col) {
        for (List<ECell> cells : table) {
            if (col < cells.size()) {
                cells.remove(col);
            }
        }
        if (col < realMaxCols) {
            realMaxCols--;
        }
        renumber();
    }

    /**
     * Resets each stored position to its list indices after rows or columns shifted; null slots
     * are skipped.
     */
    private void renumber() {
        for (int r = 0; r < table.size(); r++) {
            List<ECell> cells = table.get(r);
            for (int c = 0; c < cells.size(); c++) {
                if (cells.get(c) != null) {
                    cells.get(c).setRowAndCol(r, c);
                }
            }
        }
    }

    @Override
    public void iteratorECells(Consumer<ECell> consumer) {
        for (List<ECell> cells : table) {
            for (ECell cell : cells) {
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    @Override
    public int getRealMaxRows() {
        return realMaxRows;
    }

    @Override
    public int getRealMaxCols() {
        return realMaxCols;
    }

    /**
     * Same value as getRealMaxRows; this sheet keeps no separate maximum.
     */
    @Override
    public int getMaxRowCount() {
        return realMaxRows;
    }

    @Override
    public int getMaxColumnCount() {
        return realMaxCols;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public void setValueAreaRowStart(int valueAreaRowStart) {
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    @Override
    public void setValueAreaColStart(int valueAreaColStart) {
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    @Override
    public void setDimRowStart(int dimRowStart) {
        this.dimRowStart = dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    @Override
    public void setDimColStart(int dimColStart) {
        this.dimColStart = dimColStart;
    }

    @Override
    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    @Override
    public void setIsdatachanged(boolean isdatachanged) {
        this.isdatachanged = isdatachanged;
    }

    @Override
    public boolean isStyleCell() {
        return styleCell;
    }

    @Override
    public void setStyleCell(boolean styleCell) {
        this.styleCell = styleCell;
    }
}
