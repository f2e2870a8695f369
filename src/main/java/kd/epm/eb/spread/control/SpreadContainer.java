/*
 * Implements every command by forwarding it: each method calls invoke with its own name and its
 * arguments in declaration order, and invoke passes them through the view's IClientViewProxy to
 * the control keyed by spreadKey. No command checks, converts or copies its arguments, and none
 * returns data; queries send the callback method name as one of the arguments. Overloads share one
 * client method name and differ only in the arguments sent, sometimes in count and sometimes only
 * in type. The only state is the view and the control key, both fixed at construction.
 */
package kd.epm.eb.spread.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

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
 * The spread control of a form page: each command is sent to the client as a call of the
 * control's method of the same name, with the command's arguments.
 */
public class SpreadContainer implements ISpreadContainer {

    /**
     * Supplies the client proxy and is fixed at construction, so a container always talks to one
     * page.
     */
    private final IFormView formView;

    /**
     * Every command is addressed to the control with this key.
     */
    private final String spreadKey;

    /**
     * Neither argument is checked here; a null view fails only when the first command reaches
     * invoke.
     */
    public SpreadContainer(IFormView formView, String spreadKey) {
        this.formView = formView;
        this.spreadKey = spreadKey;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * The proxy is fetched again on every call rather than cached, then told to run method on the
     * spreadKey control with args as the argument array. Any result of invokeControlMethod is
     * ignored.
     */
    private void invoke(String method, Object... args) {
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(spreadKey, method, args);
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        // The list is handed over as it is and is not copied here.
        invoke("updateCellValue2", cells);
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        invoke("updateCellValue", parameters);
    }

    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        // Empty or null lists are not checked before sending.
        invoke("deleteRowCol", rowindexs, colindexs);
    }

    @Override
    public void callbackAction(String plugin_methodname) {
        invoke("callbackAction", plugin_methodname);
    }

    @Override
    public void rebuildSpread(String json) {
        invoke("rebuildSpread", json);
    }

    @Override
    public void appendRowCols(int rows, int cols) {
        // The ints are boxed into the varargs array; the order rows then cols must match the
        // client method.
        invoke("appendRowCols", rows, cols);
    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        invoke("insertRowCol", rowindexs, colindexs);
    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {
        // Same client name as the two-list form; the client receives three arguments instead of
        // two.
        invoke("insertRowCol", rowindexs, colindexs, copyStyle);
    }

    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {
        // One width is sent for all the listed columns.
        invoke("setColumnsWidth", colindexs, width);
    }

    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {
        invoke("setRowsHeight", rowindexs, height);
    }

    @Override
    public void lockCells(List<CellArea> paras) {
        // lockCells sends CellArea ranges and lockECells sends cells; both are plain forwards.
        invoke("lockCells", paras);
    }

    @Override
    public void lockECells(List<ECell> paras) {
        invoke("lockECells", paras);
    }

    @Override
    public void unlockCells(List<CellArea> paras) {
        invoke("unlockCells", paras);
    }

    @Override
    public void lockSheets(List<String> sheetnames) {
        invoke("lockSheets", sheetnames);
    }

    @Override
    public void unlockSheets(List<String> sheetnames) {
        invoke("unlockSheets", sheetnames);
    }

    @Override
    public void setSpan(List<CellArea> areas) {
        invoke("setSpan", areas);
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        invoke("setCellStyle", areasStyles);
    }

    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
        // Arguments go in declaration order: range, index, count, styleIndex, isrow, allowSize.
        invoke("fieldInsertRowCol", range, index, count, styleIndex, isrow, allowSize);
    }

    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
        // No allowSize is filled in, so the client receives five arguments.
        invoke("fieldInsertRowCol", range, index, count, styleIndex, isrow);
    }

    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
        invoke("fieldDeleteRowCol", range, index, count, isrow);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        // All three setFListCells overloads use one client name and send three, four or five
        // arguments.
        invoke("setFListCells", cells, fuzzyQuery, combobox);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
        invoke("setFListCells", cells, fuzzyQuery, combobox, quickAddNew);
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
        invoke("setFListCellArea", cellAreas, fuzzyQuery, combobox);
    }

    @Override
    public void setComboCell(List<ComboboxCell> comboboxCells) {
        invoke("setComboCell", comboboxCells);
    }

    @Override
    public void setBtnCell(List<ButtonCell> buttonCells) {
        invoke("setBtnCell", buttonCells);
    }

    @Override
    public void setCustomBtnCell(List<ButtonCell> buttonCells) {
        invoke("setCustomBtnCell", buttonCells);
    }

    @Override
    public void setCellTag(List<RedPointCell> redPointCells) {
        invoke("setCellTag", redPointCells);
    }

    @Override
    public void resetCell(List<CellArea> areas) {
        invoke("resetCell", areas);
    }

    @Override
    public void getSpreadJson(String callBack_MethodName) {
        // Returns at once; the JSON is not returned here and can only reach the named callback.
        invoke("getSpreadJson", callBack_MethodName);
    }

    @Override
    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {
        // si goes out as a String here, unlike the int si of other commands.
        invoke("getRangeStyles", area, si, callBack_MethodName);
    }

    @Override
    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {
        // compression is boxed, and the callback name comes last.
        invoke("getLockedCells", compression, si, callBack_MethodName);
    }

    @Override
    public void setLookupData(ECell cell, Object data) {
        // One cell and its data object are sent, whatever the data's type.
        invoke("setLookupData", cell, data);
    }

    @Override
    public void setCustomFormulaCell(List<ECell> cells) {
        invoke("setCustomFormulaCell", cells);
    }

    @Override
    public void setAllCustomFormulaCell() {
        // No arguments, so invoke receives an empty varargs array.
        invoke("setAllCustomFormulaCell");
    }

    @Override
    public void registerCustomFormula(List<CustomFormula> customFormulas) {
        invoke("registerCustomFormula", customFormulas);
    }

    @Override
    public void setFormula(List<FormulaCell> formulaCells) {
        invoke("setFormula", formulaCells);
    }

    @Override
    public void setSelections(CellArea cellArea, boolean triggerSel) {
        // triggerSel is sent as a third argument only in this overload.
        invoke("setSelections", cellArea, triggerSel);
    }

    @Override
    public void setSelections(CellArea cellArea) {
        invoke("setSelections", cellArea);
    }

    @Override
    public void exportExcelFile(String fileName) {
        invoke("exportExcelFile", fileName);
    }

    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
        invoke("lockToolbarItems", lockItems, unlockItems);
    }

    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
        invoke("hideContextMenuItems", hideItems, showItems);
    }

    @Override
    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {
        invoke("hideContextMenuItemsByKey", hideItems, showItems);
    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
        invoke("addContextMenuItems", callBackMethod, title, contextMenuWorkArea);
    }

    @Override
    public void deleteContextMenuItems(String[] name) {
        // The cast keeps the String[] as one argument. Without it Java would use the array itself
        // as the varargs array, sending each name as a separate argument.
        invoke("deleteContextMenuItems", (Object) name);
    }

    @Override
    public void setDisplayLeftText(String text) {
        invoke("setDisplayLeftText", text);
    }

    @Override
    public void setDisplayCenterText(String text) {
        invoke("setDisplayCenterText", text);
    }

    @Override
    public void clearCellsStyle(List<CellArea> cellAreas) {
        invoke("clearCellsStyle", cellAreas);
    }

    @Override
    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {
        invoke("controlToolbarItems", needControl, notneedControl);
    }

    @Override
    public void closeToolbar() {
        invoke("closeToolbar");
    }

    @Override
    public void closeToolbar(Boolean showExpandBtnVisible) {
        // A null Boolean is sent as null; nothing is put in its place.
        invoke("closeToolbar", showExpandBtnVisible);
    }

    @Override
    public void setToolbarExpandBtnVisible(Boolean visible) {
        invoke("setToolbarExpandBtnVisible", visible);
    }

    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        // The frozenInfo object is sent unchanged, with any null counts still in it.
        invoke("frozenSheet", frozenInfo);
    }

    @Override
    public void setRowsAutoFit(List<Integer> rows) {
        invoke("setRowsAutoFit", rows);
    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {
        invoke("setColsAutoFit", cols);
    }

    @Override
    public void setShortcutKey(Shortcut shortcut) {
        // One shortcut per call, so registering several shortcuts takes several calls.
        invoke("setShortcutKey", shortcut);
    }

    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {
        // Fields never set on WorkbookOptions, clipBoardOptions included, stay null in the object
        // sent.
        invoke("setWorkbookOptions", workbookOptions);
    }

    @Override
    public void setDisplayContent(String status, String cellMsg, String convertStatus) {
        invoke("setDisplayContent", status, cellMsg, convertStatus);
    }

    @Override
    public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus) {
        // attachement goes first, ahead of the three texts shared with the shorter overload.
        invoke("setDisplayContent", attachement, status, cellMsg, convertStatus);
    }

    @Override
    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {
        // No cast is needed here: because another argument follows, the Integer[] becomes a single
        // element of the varargs array.
        invoke("getColumnsWidth", cols, callBackMethodName);
    }

    @Override
    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {
        // Same client method and same argument count as the array form; only the type of the first
        // argument differs.
        invoke("getColumnsWidth", cols, callBackMethodName);
    }

    @Override
    public void getRowsHeight(Integer[] rows, String callBackMethodName) {
        invoke("getRowsHeight", rows, callBackMethodName);
    }

    @Override
    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {
        invoke("getRowsHeight", rows, callBackMethodName);
    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {
        // Both setOutlineColumn overloads send four arguments under one name, and only the last
        // argument's type tells them apart: a boolean or a map.
        invoke("setOutlineColumn", col, showCheckBox, maxLevel, default_collapsed);
    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
        invoke("setOutlineColumn", col, showCheckBox, maxLevel, collapsedFlags);
    }

    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {
        invoke("getOutlineColumnNode", si, callbackMethod);
    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen) {
        invoke("setVirtualMode", callbackMethod, isopen);
    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {
        // delay is forwarded as it is, even when null.
        invoke("setVirtualMode", callbackMethod, isopen, delay);
    }

    @Override
    public void addSheets(int index, String name, int rc, int cc) {
        // Arguments are sent in the order index, name, rc, cc.
        invoke("addSheets", index, name, rc, cc);
    }

    @Override
    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {
        invoke("updateCellValueAddSheet", parameters, si);
    }

    @Override
    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {
        // The whole map is the only argument; no separate int is sent, unlike the other AddSheet
        // commands.
        invoke("setColumnsWidthAddSheet", parasmap);
    }

    @Override
    public void appendRowColsAddSheet(int rows, int cols, int si) {
        invoke("appendRowColsAddSheet", rows, cols, si);
    }

    @Override
    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {
        invoke("setCol0rRowGroupbyOnesheet", count, index, si, isRow);
    }

    @Override
    public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {
        // Four arguments, in the order maxlevels, expand, si, isRow.
        invoke("expandRowOrColOutlines", maxlevels, expand, si, isRow);
    }

    @Override
    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {
        invoke("insertRowColAddSheet", rowindexs, colindexs, si);
    }

    @Override
    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {
        invoke("setCellStyleAddSheet", areasStyles, si);
    }

    @Override
    public void setCellTags(List<Map<String, Object>> cellTags) {
        invoke("setCellTags", cellTags);
    }

    @Override
    public void setComment(List<Map<String, Object>> data, int si) {
        invoke("setComment", data, si);
    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {
        // Same client name as the other addContextMenuItems overloads, here with four arguments.
        invoke("addContextMenuItems", callBackMethod, title, subMenus, contextMenuWorkArea);
    }

    @Override
    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {
        // The list form sends just two arguments, the items and the work area.
        invoke("addContextMenuItems", menuItems, contextMenuWorkArea);
    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
        invoke("hideShowContextMenuItems", hideItems, showItems);
    }

    @Override
    public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
        invoke("insertRowsBelow", rowindexs, copyStyle);
    }

    @Override
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        // Same name as the list form, but with three arguments instead of two.
        invoke("insertRowsBelow", rowIndex, count, copyStyle);
    }

    @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
        // The one flag applies to every listed row.
        invoke("setRowsVisible", rowindexs, isVisible);
    }

    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
        invoke("setColumnsVisible", colindexs, isVisible);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // Five arguments, the longest of the setFListCells forms.
        invoke("setFListCells", cells, fuzzyQuery, combobox, showAddBtnWhenNoData, lockClickable);
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        invoke("setFListCellArea", cellAreas, fuzzyQuery, combobox, showAddBtnWhenNoData, lockClickable);
    }

    @Override
    public void setGroupColNode(List<CellGroupNodeInfo> cellGroupNodeInfos) {
        // Like every other command, the list is forwarded unchanged.
        invoke("setGroupColNode", cellGroupNodeInfos);
    }
}
