/*
 * Declares the spread command set, and every method returns void. Queries such as getSpreadJson,
 * getRangeStyles, getLockedCells, getColumnsWidth, getRowsHeight and getOutlineColumnNode
 * therefore take a callback method name instead of returning data. Many commands come as overload
 * families: some add trailing options (copyStyle, allowSize, quickAddNew, delay, an extra display
 * text), some swap an array for a list, and some swap a boolean for a map. Ranges travel as
 * CellArea and single cells as ECell, while menus, toolbar items, shortcuts, frozen panes and
 * workbook options have their own command types.
 */
package kd.epm.eb.spread.control;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.rangedefined.ButtonCell;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ComboboxCell;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.CustomFormula;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The commands a report sends to its spread: values, rows and columns, styles, locks, menus,
 * toolbar and callbacks. SpreadContainer sends them to the spread control on the page;
 * POISpreadContainer applies them to an xlsx workbook.
 */
public interface ISpreadContainer {

    /**
     * One of two value commands: this one takes ECell objects, while updateCellValue takes
     * free-form parameter maps.
     */
    void updateCellValue2(List<ECell> cells);

    void updateCellValue(List<Map<String, Object>> parameters);

    void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs);

    void callbackAction(String plugin_methodname);

    void rebuildSpread(String json);

    void appendRowCols(int rows, int cols);

    /**
     * The three-argument overload adds copyStyle; SpreadContainer sends both under the name
     * insertRowCol, so they differ only in argument count.
     */
    void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs);

    void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle);

    void setColumnsWidth(List<Integer> colindexs, int width);

    void setRowsHeight(List<Integer> rowindexs, int height);

    /**
     * lockCells and unlockCells take ranges and lockECells takes cells, while lockSheets and
     * unlockSheets act on whole sheets by name.
     */
    void lockCells(List<CellArea> paras);

    void lockECells(List<ECell> paras);

    void unlockCells(List<CellArea> paras);

    void lockSheets(List<String> sheetnames);

    void unlockSheets(List<String> sheetnames);

    void setSpan(List<CellArea> areas);

    void setCellStyle(List<AreasStyle> areasStyles);

    /**
     * The five-argument overload drops allowSize and is sent with one argument fewer rather than
     * with a default value.
     */
    void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize);

    void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow);

    void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow);

    /**
     * setFListCells has three overloads carrying two, three or four boolean options; the longest
     * adds showAddBtnWhenNoData and lockClickable.
     */
    void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox);

    void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew);

    void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox);

    void setComboCell(List<ComboboxCell> comboboxCells);

    void setBtnCell(List<ButtonCell> buttonCells);

    void setCustomBtnCell(List<ButtonCell> buttonCells);

    void setCellTag(List<RedPointCell> redPointCells);

    void resetCell(List<CellArea> areas);

    /**
     * Nothing is returned, so the spread JSON can reach the caller only through the method named
     * here; the other callback parameters below work the same way.
     */
    void getSpreadJson(String callBack_MethodName);

    /**
     * si is a String here and in getLockedCells, but an int in getOutlineColumnNode and the
     * AddSheet commands, so callers must pass the matching type.
     */
    void getRangeStyles(List<Object> area, String si, String callBack_MethodName);

    void getLockedCells(boolean compression, String si, String callBack_MethodName);

    void setLookupData(ECell cell, Object data);

    void setCustomFormulaCell(List<ECell> cells);

    void setAllCustomFormulaCell();

    void registerCustomFormula(List<CustomFormula> customFormulas);

    void setFormula(List<FormulaCell> formulaCells);

    /**
     * The one-argument form sends no triggerSel value at all instead of a default.
     */
    void setSelections(CellArea cellArea, boolean triggerSel);

    void setSelections(CellArea cellArea);

    void exportExcelFile(String fileName);

    /**
     * Lock and unlock lists travel in one call, so a single command can change items in both
     * directions.
     */
    void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems);

    void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems);

    void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems);

    /**
     * addContextMenuItems has three overloads: a single item by callback and title, the same with
     * subMenus maps, or a list of MenuItem. Each of them also takes the work area.
     */
    void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea);

    void deleteContextMenuItems(String[] name);

    void setDisplayLeftText(String text);

    void setDisplayCenterText(String text);

    void clearCellsStyle(List<CellArea> cellAreas);

    void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl);

    /**
     * The no-argument form sends no flag, while the Boolean form may carry null.
     */
    void closeToolbar();

    void closeToolbar(Boolean showExpandBtnVisible);

    void setToolbarExpandBtnVisible(Boolean visible);

    void frozenSheet(SheetFrozenInfo frozenInfo);

    void setRowsAutoFit(List<Integer> rows);

    void setColsAutoFit(List<Integer> cols);

    void setShortcutKey(Shortcut shortcut);

    void setWorkbookOptions(WorkbookOptions workbookOptions);

    /**
     * The four-argument form adds attachement ahead of the three shared texts.
     */
    void setDisplayContent(String status, String cellMsg, String convertStatus);

    void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus);

    /**
     * The array and List forms of the width and height queries carry the same data, and both reply
     * only through the callback name.
     */
    void getColumnsWidth(Integer[] cols, String callBackMethodName);

    void getColumnsWidth(List<Integer> cols, String callBackMethodName);

    void getRowsHeight(Integer[] rows, String callBackMethodName);

    void getRowsHeight(List<Integer> rows, String callBackMethodName);

    /**
     * Collapse state is given either as one default_collapsed flag or as a Map<Integer, Boolean>
     * of flags.
     */
    void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed);

    void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags);

    void getOutlineColumnNode(int si, String callbackMethod);

    /**
     * The three-argument overload adds an Integer delay, which may be null.
     */
    void setVirtualMode(String callbackMethod, boolean isopen);

    void setVirtualMode(String callbackMethod, boolean isopen, Integer delay);

    /**
     * addSheets and the AddSheet commands take int arguments (rc, cc, si) that the single-sheet
     * commands lack.
     */
    void addSheets(int index, String name, int rc, int cc);

    void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si);

    void setColumnsWidthAddSheet(Map<String, Object> parasmap);

    void appendRowColsAddSheet(int rows, int cols, int si);

    void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow);

    void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow);

    void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si);

    void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si);

    /**
     * setCellTags takes maps, whereas setCellTag takes RedPointCell objects.
     */
    void setCellTags(List<Map<String, Object>> cellTags);

    void setComment(List<Map<String, Object>> data, int si);

    void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea);

    void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea);

    void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems);

    /**
     * Rows are given either as a list of indexes or as a start row plus a count, each with
     * copyStyle.
     */
    void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle);

    void insertRowsBelow(int rowIndex, int count, boolean copyStyle);

    /**
     * One isVisible flag covers the whole list, so hiding and showing need separate calls.
     */
    void setRowsVisible(List<Integer> rowindexs, boolean isVisible);

    void setColumnsVisible(List<Integer> colindexs, boolean isVisible);

    void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable);

    void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable);

    void setGroupColNode(List<CellGroupNodeInfo> cellGroupNodeInfos);
}
