/*
 * Applies number formats and row visibility to the first sheet of a difference-analysis spread.
 * setCellStyles passes its arguments on to setColumnFormat. That method reads each header cell's
 * index user object, looks up the matching analysis column's display format and sends one format
 * style per column to the container in a single call. hideEmptyRows and showEmptyRows change
 * visibility over the value rows: the first hides rows that have no values, and the second shows
 * all of them again.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class DiffAnalyzeStyleController {

    /**
     * 差异分析设置单元格样式（目前仅设置数字格式）
     *
     * @param spreadManager
     * @param spreadContainer
     */
    public static void setCellStyles(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager,
                                     SpreadContainer spreadContainer) {
        // 数字格式
        setColumnFormat(startRow, endRow, spreadManager, spreadContainer);
    }

    /**
     * 差异分析设置数字样式
     * 根据配置的格式设置各列单元格的数字格式
     *
     * @param spreadManager
     * @param spreadContainer
     */
    public static void setColumnFormat(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager,
                                       SpreadContainer spreadContainer) {
        if (spreadManager == null
                || spreadManager.getDiffAnalyzeScheme() == null
                || spreadContainer == null) {
            return;
        }
        DiffAnalyzeScheme scheme = spreadManager.getDiffAnalyzeScheme();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // The header row that holds the column index markers is row 1 when column dimension
        // members exist and row 0 otherwise.
        int schemeRowIndex = spreadManager.getColCellDimMembers() != null &&
                spreadManager.getColCellDimMembers().size() > 0 ? 1 : 0;
        // Keys are positions in the scheme's column list. A column whose display format is null is
        // stored as null and later falls back to the default.
        Map<Integer, String> indexFm = new HashMap<>(16);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = scheme.getAnalyzeColumns();
        for (int i = 0; i < columns.size(); i++) {
            indexFm.put(i, columns.get(i).getDisplayFormat());
        }
        // endRow is inclusive, so startRow 3 and endRow 7 give 5 rows.
        int rows = endRow - startRow + 1;
        List<AreasStyle> areasStyles = new LinkedList<>();
        for (int col = 0; col < sheet.getRealMaxCols(); col++) {
            ECell colCell = sheet.getECellNotAdd(schemeRowIndex, col);
            if (colCell == null) {
                continue;
            }
            // Columns without an index marker get no style. The value must be an Integer, or the
            // cast throws ClassCastException.
            Integer indexInGroup = (Integer) colCell.getUserObject("index");
            if (indexInGroup == null) {
                continue;
            }
            // An index beyond the scheme's columns also yields null here and gets the default
            // format.
            String fm = indexFm.get(indexInGroup);
            if (fm == null) {
                // 默认为带千分位两位小数格式
                fm = "#,##0.00";
            }
            AreasStyle areasStyle = new AreasStyle();
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            cellStyleInfo.setFm(fm);
            areasStyle.setStyle(cellStyleInfo);
            // Each column gets its own area, built from startRow, the column, the computed row
            // count and 1.
            areasStyle.setRange(Collections.singletonList(new CellArea(startRow, col, rows, 1)));
            areasStyles.add(areasStyle);
        }
        // All columns are sent in one call, and the call is made even when the list is empty.
        spreadContainer.setCellStyle(areasStyles);
    }

    /**
     * 差异分析隐藏没有数据的行，有数据的行显示
     *
     * @param spreadManager
     * @param spreadContainer
     */
    public static void hideEmptyRows(IDiffAnalyzeSpreadManager spreadManager,
                                     SpreadContainer spreadContainer) {
        if (spreadManager == null || spreadManager.getEbook() == null
                || spreadContainer == null) {
            return;
        }
        // Rows are split into two lists so that each visibility state needs at most one container
        // call.
        List<Integer> emptyRows = new LinkedList<>();
        List<Integer> dataRows = new LinkedList<>();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        int valueRowEnd = spreadManager.getValueRowEnd();
        // Scans from the value row start up to but not including the value row end. A missing row
        // list counts as empty.
        for (int row = spreadManager.getValueRowStart(); row < valueRowEnd; row++) {
            boolean isEmptyRow = true;
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells != null) {
                int valueColEnd = spreadManager.getValueColEnd();
                // Bounding by rowCells.size() stops a short row from causing an
                // IndexOutOfBoundsException. The first non-null value ends the scan for that row.
                for (int col = spreadManager.getValueColStart(); col < valueColEnd && col < rowCells.size(); col++) {
                    if (rowCells.get(col) != null && rowCells.get(col).getValue() != null) {
                        isEmptyRow = false;
                        break;
                    }
                }
            }
            if (isEmptyRow) {
                emptyRows.add(row);
            } else {
                dataRows.add(row);
            }
        }
        if (emptyRows.size() > 0) {
            spreadContainer.setRowsVisible(emptyRows, false);
        }
        // Data rows are shown as well, so rows hidden by an earlier call appear again once they
        // hold values.
        if (dataRows.size() > 0) {
            spreadContainer.setRowsVisible(dataRows, true);
        }
    }

    /**
     * Makes every value row visible whatever its content, undoing hideEmptyRows. No sheet is read
     * here, so getEbook is not checked.
     */
    public static void showEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
        if (spreadManager == null
                || spreadContainer == null) {
            return;
        }
        List<Integer> rows = new LinkedList<>();
        int valueRowEnd = spreadManager.getValueRowEnd();
        for (int row = spreadManager.getValueRowStart(); row < valueRowEnd; row++) {
            rows.add(row);
        }
        spreadContainer.setRowsVisible(rows, true);
    }


}
