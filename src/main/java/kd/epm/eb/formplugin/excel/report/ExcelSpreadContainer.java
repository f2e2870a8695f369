/*
 * Records spreadsheet commands in one ordered map instead of running them on a live control, so a
 * caller can read everything that was asked for in one place through getOperateMaps. Cell values
 * gather in a map keyed by "row|col" under KEY_CELLVALUE. Most layout, lock, style and outline
 * commands are appended in call order to one list under KEY_OPERATE, with each element a one-entry
 * map from command name to payload. Workbook data, selection, frozen panes, context-menu callback
 * and status text sit under their own top-level keys, where a later call replaces the value of an
 * earlier one. Many interface methods have empty bodies and leave the map unchanged.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOperateReportParams;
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
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements ISpreadContainer by storing each command's arguments as data, so calls return at once
 * and have no visible effect until a consumer reads the map.
 */
public class ExcelSpreadContainer implements ISpreadContainer {

    /**
     * Holds every recorded command; the value type differs by key (a String map, a List of
     * one-entry maps, a String, a CellArea and so on), so readers must cast according to the key
     * they look up.
     */
    private LinkedHashMap<String, Object> operateMaps = null;

    public ExcelSpreadContainer() {
        // Created once per container, so commands from every call on this instance accumulate
        // here; 16 is only an initial capacity hint.
        operateMaps = new LinkedHashMap<>(16);
    }

    /**
     * Returns the field itself rather than a copy, so changes the caller makes to it alter what
     * later calls on this container add to.
     */
    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        // A null or empty list returns before KEY_CELLVALUE is created, so that key appears only
        // after a call with at least one element.
        if (cells == null || cells.size() == 0) {
            return;
        }
        // Unchecked cast; updateCellValue writes into the same map, so both entry points fill one
        // shared cell-value table.
        Map<String, String> MdDate = (Map<String, String>) operateMaps.get(ExcelApiCommon.KEY_CELLVALUE);
        if (MdDate == null) {
            MdDate = new HashMap<>(16);
            operateMaps.put(ExcelApiCommon.KEY_CELLVALUE, MdDate);
        }
        // Null cells and cells with a null value are skipped, which leaves any earlier value for
        // that position in place rather than clearing it.
        for (ECell cell : cells) {
            if (null == cell) {
                continue;
            }
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            // Key is row then "|" then column, so row 3, column 5 becomes "3|5"; writing the same
            // position again replaces the old string, so the last value wins.
            MdDate.put(cell.getRow() + "|" + cell.getCol(), value.toString());
        }
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        // CollectionUtils.isEmpty covers both null and an empty list, mirroring the guard in
        // updateCellValue2.
        if (CollectionUtils.isEmpty(parameters)) {
            return;
        }
        Map<String, String> MdDate = (Map<String, String>) operateMaps.get(ExcelApiCommon.KEY_CELLVALUE);
        if (MdDate == null) {
            MdDate = new HashMap<>(16);
            operateMaps.put(ExcelApiCommon.KEY_CELLVALUE, MdDate);
        }
        // Each parameter map is read through the keys "v" for the value, "r" for the row and "c"
        // for the column.
        for (Map<String, Object> map : parameters) {
            if (null == map) {
                continue;
            }
            // A missing or null "v" skips the entry, exactly like a null ECell value above.
            Object value = map.get("v");
            if (value == null) {
                continue;
            }
            // Row and column are cast to Integer, so a map holding them as another numeric type
            // throws ClassCastException; the key format matches updateCellValue2, so the two paths
            // overwrite each other for the same cell.
            MdDate.put((Integer) map.get("r") + "|" + (Integer) map.get("c"), value.toString());
        }
    }

    @Override
    public void callbackAction(String plugin_methodname) {

    }

    /**
     *
     * @param json base64或json串
     *
     */
    @Override
    public void rebuildSpread(String json) {
    	// Each call replaces any workbook stored by an earlier call, so the latest one is kept.
    	operateMaps.put(ExcelApiCommon.KEY_JSON, getBytes2ExcelB64Data(json));
    }

    /**
     * 以base64前缀开头时按压缩json数据处理，
     * 否则按照json数据处理
     */
    private String getBytes2ExcelB64Data(String data) {
		// The input must not be null, since startsWith is called on it directly.
		byte[] datas;
		// Case-sensitive prefix check: data beginning with "base64" is treated as zipped JSON,
		// anything else as plain JSON.
		String prefix = "base64";
		if (data.startsWith(prefix)) {
			// The prefix is stripped before conversion, so "base64" followed by a payload passes
			// only the payload to transZippedJson2Excel.
			datas = SpreadUtils.transZippedJson2Excel(data.substring(prefix.length()));
		} else {
			datas = SpreadUtils.transJson2Excel(data);
		}
		// The workbook bytes from either branch are encoded with the standard Base64 alphabet, so
		// rebuildSpread can keep them in the map as a String.
		return Base64.getEncoder().encodeToString(datas);
	}

    @Override
    public void appendRowCols(int rows, int cols) {
        // Get-or-create of the shared command list; every command method below repeats this step,
        // so entries with different payload types end up in one list in the order the methods were
        // called.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        // Each command is a one-entry map from command name to payload, so a consumer reads both
        // name and arguments from one list element.
        LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelSetCellStyle cellStyle = new ExcelOperateReportParams.ExcelSetCellStyle();
        // Columns go into C and rows into R, so appendRowCols(10, 4) records R=10 and C=4 under
        // "appendRowCols".
        cellStyle.setC(cols);
        cellStyle.setR(rows);
        doRows.put("appendRowCols", cellStyle);
        MdDate.add(doRows);
    }
    
    /**
     * Convenience overload that records an insert without copying style.
     */
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
    	insertRowCol(rowindexs, colindexs, false);
    }
    @Override
	public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs,boolean copyStyle) {
		List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps
				.get(ExcelApiCommon.KEY_OPERATE);
		if (MdDate == null) {
			MdDate = new ArrayList<>(16);
			operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
		}
		LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
		// The row list, the column list and the copyStyle flag go into one ExcelRowCols payload
		// under "insertRowCol".
		ExcelOperateReportParams.ExcelRowCols deleteRowCol = new ExcelOperateReportParams.ExcelRowCols();
		deleteRowCol.setColindexs(colindexs);
		deleteRowCol.setRowindexs(rowindexs);
		deleteRowCol.setCopyStyle(copyStyle);
		doRows.put("insertRowCol", deleteRowCol);
		MdDate.add(doRows);
	}

    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        // Same list and carrier as insertRowCol, but the payload has no copyStyle flag and is
        // stored under "deleteRowCol".
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols deleteRowCol = new ExcelOperateReportParams.ExcelRowCols();
        deleteRowCol.setColindexs(colindexs);
        deleteRowCol.setRowindexs(rowindexs);
        doRows.put("deleteRowCol", deleteRowCol);
        MdDate.add(doRows);
    }

    /**
     * The range must be non-null, since its four bounds are read through its getters; the index,
     * count, row-or-column flag and style index are stored next to them under "fieldInsertRowCol".
     */
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelSetCellStyle cellStyle = new ExcelOperateReportParams.ExcelSetCellStyle();
        cellStyle.setC(range.getC());
        cellStyle.setCc(range.getCc());
        cellStyle.setR(range.getR());
        cellStyle.setRc(range.getRc());
        cellStyle.setIndex(index);
        cellStyle.setCount(count);
        cellStyle.setIsrow(isrow);
        cellStyle.setStyleIndex(styleIndex);
        doRows.put("fieldInsertRowCol", cellStyle);
        MdDate.add(doRows);
    }


    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
        // Interface overload; forwards with allowSize set to true.
        this.fieldInsertRowCol(range, index, count, styleIndex, isrow, true);
    }

    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
        // Records the range bounds, index, count and isrow under "fieldDeleteRowCol"; unlike the
        // insert variant, it has no styleIndex.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelSetCellStyle cellStyle = new ExcelOperateReportParams.ExcelSetCellStyle();
        cellStyle.setC(range.getC());
        cellStyle.setCc(range.getCc());
        cellStyle.setR(range.getR());
        cellStyle.setRc(range.getRc());
        cellStyle.setIndex(index);
        cellStyle.setCount(count);
        cellStyle.setIsrow(isrow);
        doRows.put("fieldDeleteRowCol", cellStyle);
        MdDate.add(doRows);
    }

    public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
        // A null or empty index list returns before the command list is created, so nothing is
        // queued.
        if (rowindexs == null || rowindexs.size() == 0) return;
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols deleteRowCol = new ExcelOperateReportParams.ExcelRowCols();
        deleteRowCol.setRowindexs(rowindexs);
        deleteRowCol.setCopyStyle(copyStyle);
        doRows.put("insertRowsBelow", deleteRowCol);
        MdDate.add(doRows);
    }

    /**
     * Expands a start row and a count into consecutive indexes: rowIndex 5 with count 3 gives [5,
     * 6, 7]; a count of zero or less records nothing.
     */
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        if (count > 0) {
            List<Integer> rowindexs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rowindexs.add(i + rowIndex);
            }
            this.insertRowsBelow(rowindexs, copyStyle);
        }
    }


    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {
        // One width applies to every listed column, recorded as a single "setColumnsWidth" entry.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols cellStyle = new ExcelOperateReportParams.ExcelRowCols();
        cellStyle.setColindexs(colindexs);
        cellStyle.setWidth(width);
        doRows.put("setColumnsWidth", cellStyle);
        MdDate.add(doRows);
    }

    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {
        // Queues the row list and the height as one entry under "setRowsHeight"; a consumer tells
        // it apart from setColumnsWidth only by that entry name, since both use the ExcelRowCols
        // carrier.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols cellStyle = new ExcelOperateReportParams.ExcelRowCols();
        cellStyle.setColindexs(rowindexs);
        cellStyle.setWidth(height);
        doRows.put("setRowsHeight", cellStyle);
        MdDate.add(doRows);
    }

    public void lockCells(List<CellArea> paras) {
        // Null or empty input queues nothing; lockECells relies on this, because cell2Areas
        // returns null for an empty cell list.
        if (paras == null || paras.size() == 0) return;
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("lockCell", paras);
        MdDate.add(doRows);
    }

    public void lockECells(List<ECell> paras) {
        // Each cell becomes a 1-by-1 area before locking, so locking two cells queues one
        // "lockCell" entry holding two areas.
        lockCells(this.cell2Areas(paras));
    }

    @Override
    public void unlockCells(List<CellArea> paras) {
        // Unlike lockCells there is no empty check, so a null or empty list is still queued as an
        // "unLockCell" entry.
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("unLockCell", paras);
        MdDate.add(doRows);
    }

    public void lockSheets(List<String> sheetnames) {

    }

    public void unlockSheets(List<String> sheetnames) {

    }

    @Override
    public void setSpan(List<CellArea> areas) {
        // The size check uses <= 0, which for a list size is the same as an empty check.
        if (areas == null || areas.size() <= 0) {
            return;
        }
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("setSpan", areas);
        MdDate.add(doRows);
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        // Null or empty style lists queue nothing; otherwise the whole list is stored as one
        // "setCellStyle" entry.
        if (areasStyles == null || areasStyles.size() == 0) return;
        List<LinkedHashMap<String, List<AreasStyle>>> MdDate = (List<LinkedHashMap<String, List<AreasStyle>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<AreasStyle>> doRows = new LinkedHashMap<>(5);
        doRows.put("setCellStyle", areasStyles);
        MdDate.add(doRows);
    }

    /**
     * Returns null rather than an empty list for null or empty input, so callers either guard for
     * null or queue a null payload; a null element inside the list throws NullPointerException at
     * getRow.
     */
    private List<CellArea> cell2Areas(List<ECell> cells) {
        if (cells == null || cells.size() == 0) return null;
        List<CellArea> cellAreas = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            // Each cell maps to a single-cell area: row 2, column 7 becomes CellArea(2, 7, 1, 1).
            CellArea cellArea = new CellArea(cell.getRow(), cell.getCol(), 1, 1);
            cellAreas.add(cellArea);
        }
        return cellAreas;
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        // Forwards to the four-argument overload with quickAddNew set to false.
        this.setFListCells(cells, fuzzyQuery, combobox, false);
    }
    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
        // Turns the cells into single-cell areas and forwards them with both trailing flags false;
        // empty input ends in setFListCellArea's guard.
        this.setFListCellArea(this.cell2Areas(cells), fuzzyQuery, combobox, false, false);
    }

    /**
     * Five-argument variant that forwards through the four-argument overload.
     */
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        this.setFListCells(cells, fuzzyQuery, combobox, false);
    }
    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
        // Forwards with both trailing flags false.
        this.setFListCellArea(cellAreas, fuzzyQuery, combobox, false, false);
    }

    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // Only the area list is recorded, under "setFListCell"; a null or empty list queues
        // nothing.
        if (cellAreas == null || cellAreas.size() == 0) return;
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("setFListCell", cellAreas);
        MdDate.add(doRows);
    }

    public void setComboCell(List<ComboboxCell> comboboxCells) {
        // No empty check, so a null or empty combobox list is still queued under "setComboCell".
        List<LinkedHashMap<String, List<ComboboxCell>>> MdDate = (List<LinkedHashMap<String, List<ComboboxCell>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<ComboboxCell>> doRows = new LinkedHashMap<>(5);
        doRows.put("setComboCell", comboboxCells);
        MdDate.add(doRows);
    }

    public void setBtnCell(List<ButtonCell> buttonCells) {
    }

    public void setCustomBtnCell(List<ButtonCell> buttonCells) {

    }

    public void setCellTag(List<RedPointCell> redPointCells) {

    }

    @Override
    public void resetCell(List<CellArea> areas) {

    }

    @Override
    public void getSpreadJson(String callBack_MethodName) {

    }


    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {
    	

    }



    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {

    }

    @Override
    public void setLookupData(ECell cell, Object data) {

    }


    public void setCustomFormulaCell(List<ECell> cells) {
        // No guard, so null or empty cells queue a "setCustomFormulaCell" entry whose payload is
        // null, because cell2Areas returns null for them.
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("setCustomFormulaCell", this.cell2Areas(cells));
        MdDate.add(doRows);
    }

    public void setAllCustomFormulaCell() {

    }


    public void registerCustomFormula(List<CustomFormula> customFormulas) {

    }

    @Override
    public void setFormula(List<FormulaCell> formulaCells) {

    }
    
    @Override 
    public void setSelections(CellArea cellArea,boolean triggerSel) {
    	// Selection is a single top-level value, so each call replaces the area stored by an
    	// earlier one.
    	operateMaps.put(ExcelApiCommon.KEY_SETSELECTIONS, cellArea);
    }

    @Override
    public void setSelections(CellArea cellArea) {
    	// Shares KEY_SETSELECTIONS with the two-argument overload; whichever is called last
    	// decides the stored area.
    	operateMaps.put(ExcelApiCommon.KEY_SETSELECTIONS, cellArea);
    }

    public void exportExcelFile(String fileName) {


    }


    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {


    }


    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {

    }

    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {
    }


    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
    	// Only the callback method name is stored, and a later call overwrites it.
    	operateMaps.put(ExcelApiCommon.KEY_ADDCONTEXTMENUITEMS, callBackMethod);
    }

    @Override
    public void deleteContextMenuItems(String[] name) {

    }

    public void setDisplayLeftText(String text) {
    }

    public void setDisplayCenterText(String text) {

    }

    public void clearCellsStyle(List<CellArea> cellAreas) {
    }

    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {

    }

    @Override
    public void closeToolbar() {

    }

    public void closeToolbar(Boolean showExpandBtnVisible) {

    }


    public void setToolbarExpandBtnVisible(Boolean visible) {
    }


    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {
    	// Frozen-pane info is a single top-level value; the latest call replaces any earlier one.
    	operateMaps.put(ExcelApiCommon.KEY_FROZENSHEET, frozenInfo);
    }

    @Override
    public void setRowsAutoFit(List<Integer> rows) {
        // No empty check, so even a null row list is queued under "setRowsAutoFit".
        List<LinkedHashMap<String, List<Integer>>> MdDate = (List<LinkedHashMap<String, List<Integer>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<Integer>> doRows = new LinkedHashMap<>(5);
        doRows.put("setRowsAutoFit", rows);
        MdDate.add(doRows);
    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {
        // Column counterpart of setRowsAutoFit, queued under "setColsAutoFit" with the same lack
        // of an empty check.
        List<LinkedHashMap<String, List<Integer>>> MdDate = (List<LinkedHashMap<String, List<Integer>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, List<Integer>> doRows = new LinkedHashMap<>(5);
        doRows.put("setColsAutoFit", cols);
        MdDate.add(doRows);
    }

    public void setShortcutKey(Shortcut shortcut) {

    }


    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {

    }

    public void setDisplayContent(String status, String cellMsg, String convertStatus) {
        // Forwards with an empty attachment string, so "setDisplayContent" is set to "" on every
        // call through this overload.
        this.setDisplayContent("",status, cellMsg, convertStatus);
    }


    public void setDisplayContent(String attachement,String status, String cellMsg, String convertStatus) {
    	// Both values go straight under literal top-level keys rather than the command list, so
    	// each call replaces the previous attachment and status-bar text.
    	operateMaps.put("setDisplayContent", attachement);
    	operateMaps.put("setStatusBarContent", cellMsg);

    }

    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {

    }

    @Override

    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {

    }

    public void getRowsHeight(Integer[] rows, String callBackMethodName) {

    }

    @Override

    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {

    }

    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {
        // The boolean flag is boxed and passed as the collapsed option, so "collapsed" holds a
        // Boolean here and a Map<Integer, Boolean> when the other overload is used.
        this.doSetOutLineColumn(col, showCheckBox, maxLevel, default_collapsed);
    }

    /**
     * Shared body of both setOutlineColumn overloads; the collapsed flags are typed Object so one
     * map can carry either form.
     */
    private void doSetOutLineColumn(int col, Boolean showCheckBox, Integer maxLevel, Object collapsedFlags) {
        Map<String, Object> options = new HashMap<>();
        // showCheckBox, maxLevel and collapsed are added only when showCheckBox is non-null;
        // otherwise only the column is sent, so column 2 with a null showCheckBox gives {"c": 2}.
        if (showCheckBox != null) {
            options.put("showCheckBox", showCheckBox);
            options.put("maxLevel", maxLevel);
            options.put("collapsed", collapsedFlags);
        }
        // The column is always present, whichever branch above was taken.
        options.put("c", col);
        List<LinkedHashMap<String, Map<String, Object>>> MdDate = (List<LinkedHashMap<String, Map<String, Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, Map<String, Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("setOutlineColumn", options);
        MdDate.add(doRows);
    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
        // Stores the per-row collapsed map as given under the "collapsed" option.
        this.doSetOutLineColumn(col, showCheckBox, maxLevel, collapsedFlags);
    }

    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {
    	// Queues a request instead of returning data: the sheet index and the callback method name
    	// are stored under "si" and "invokemethod" in a "getOutlineColumnNode" entry.
    	Map<String, Object> params = new HashMap<>();
    	params.put("si", si);
    	params.put("invokemethod", callbackMethod);
        List<LinkedHashMap<String, Map<String, Object>>> MdDate = (List<LinkedHashMap<String, Map<String, Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, Map<String, Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("getOutlineColumnNode", params);
        MdDate.add(doRows);
    }

    public void setVirtualMode(String callbackMethod, boolean isopen) {

    }

    public void setVirtualMode(String callbackMethod, boolean isopen,Integer delay) {

    }

    public void addSheets(int index, String name, int rc, int cc) {

    }

    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {

    }


    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {

    }

    public void appendRowColsAddSheet(int rows, int cols, int si) {

    }

    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {

    }

    public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {

    }

    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {

    }

    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {

    }

    public void setCellTags(List<Map<String, Object>> cellTags) {

    }

    public void setComment(List<Map<String, Object>> data, int si) {

    }

    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {

    }

    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {

    }

    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {

    }

     @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
        // Null or empty row lists queue nothing; otherwise the indexes go under "rows" and the
        // visibility flag under "value".
        if (rowindexs == null || rowindexs.size() == 0) return;
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("rows",rowindexs);
        parasmap.put("value",isVisible);
        List<LinkedHashMap<String, Map<String,Object>>> MdDate = (List<LinkedHashMap<String, Map<String,Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, Map<String,Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("setRowsVisible", parasmap);
        MdDate.add(doRows);
    }

    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
        // Has no empty check and uses the same payload keys as setRowsVisible, so a consumer tells
        // the two apart only by the entry name "setColumnsVisible".
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("rows",colindexs);
        parasmap.put("value",isVisible);
        List<LinkedHashMap<String, Map<String,Object>>> MdDate = (List<LinkedHashMap<String, Map<String,Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }
        LinkedHashMap<String, Map<String,Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("setColumnsVisible", parasmap);
        MdDate.add(doRows);
    }

    public void setGroupColNode(List<CellGroupNodeInfo> cellGroupNodeInfos) {
         
    }
}
