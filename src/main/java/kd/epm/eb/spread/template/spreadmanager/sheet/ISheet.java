package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/**
 * A sheet of the spread manager: a growing table of cells, with the start of its value area and
 * of its dimension area.
 */
public interface ISheet extends Serializable {

    String getSheetName();

    void setSheetName(String sheetName);

    /**
     * The cell at row, col; it is created (and the table grown) when absent.
     */
    ECell getECell(int row, int col);

    /**
     * The cell at row, col, or null when it has not been created.
     */
    ECell getECellNotAdd(int row, int col);

    void setECell(int row, int col, ECell cell);

    List<List<ECell>> getTable();

    List<ECell> getRow(int row);

    void insertRow(int index, boolean copybefore);

    void insertColumn(int index, boolean copybefore);

    void delRow(int row);

    void delColumn(int col);

    void iteratorECells(Consumer<ECell> consumer);

    int getRealMaxRows();

    int getRealMaxCols();

    int getMaxRowCount();

    int getMaxColumnCount();

    int getValueAreaRowStart();

    void setValueAreaRowStart(int valueAreaRowStart);

    int getValueAreaColStart();

    void setValueAreaColStart(int valueAreaColStart);

    int getDimRowStart();

    void setDimRowStart(int dimRowStart);

    int getDimColStart();

    void setDimColStart(int dimColStart);

    boolean isIsdatachanged();

    void setIsdatachanged(boolean isdatachanged);

    boolean isStyleCell();

    void setStyleCell(boolean styleCell);
}
