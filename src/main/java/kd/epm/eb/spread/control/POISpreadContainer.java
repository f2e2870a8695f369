/*
 * Backs the spreadsheet-container interface with an Apache POI XSSFWorkbook, so server-side code
 * can write cell values and insert, delete, shift and hide rows and columns on one current sheet;
 * many interface methods are empty here. The current sheet is resolved lazily by getSheet, cached
 * in the sheet field, and used by every cell and row operation. rebuildSpread turns spread JSON
 * into the workbook in two phases. While isRebuild is false, each call folds one sheet's JSON into
 * baseJsonMap; a later call with null JSON, or with isRebuild true, converts the merged JSON to
 * xlsx and reloads it as the POI workbook, once only. Row and column moves and copies go through
 * TemplateHelper and POIHelper.
 */
package kd.epm.eb.spread.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ebSpread.util.GZIPUtils;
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
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class POISpreadContainer implements ISpreadContainer {

    /**
     * Created empty on the first getWorkbook call when none was given, and replaced by the
     * workbook reloaded in rebuildSpread.
     */
    private XSSFWorkbook workbook;

    /**
     * Used only as the base name of the xlsx file saved to the temp file cache in rebuildSpread.
     */
    private String fileName;

    /**
     * Name of the current sheet: getSheet looks it up first, and while rebuildSpread is collecting
     * it is passed along as the name of the sheet being added.
     */
    private String sheetName;

    /**
     * When false, rebuildSpread calls that carry JSON only collect sheets into baseJsonMap; when
     * true, or on a call with null JSON, the collected JSON is built into the workbook.
     */
    private boolean isRebuild = true;
    /**
     * Set after the first successful build, so later rebuildSpread calls return without building
     * again.
     */
    private boolean hasRebuild = false;
    /**
     * Merged spread JSON of all sheets collected so far, parsed with field order kept; null until
     * the first collecting call, and while it is null no build happens.
     */
    private LinkedHashMap<String, Object> baseJsonMap = null;
    /**
     * Name given to the first collected sheet in place of Sheet1.
     */
    private String baseSheetName;

    private LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);

    private static final Log log = LogFactory.getLog(POISpreadContainer.class);

    /**
     * Does row/column deletion on the sheet and supplies the style list that fieldInsertRowCol
     * passes to POIHelper.copyRow.
     */
    private final TemplateHelper templateHelper = new TemplateHelper();
    /**
     * Not created here: fieldInsertRowCol calls copyRow on it for every existing source row, so it
     * must be set through setPoiHelper first; fieldDeleteRowCol hands it to templateHelper on each
     * call.
     */
    private POIHelper poiHelper;

    /**
     * Constructor for the collect-then-build flow of rebuildSpread; pass false to collect sheets
     * first. No workbook or sheet name is set, so the workbook comes from the build or is created
     * empty.
     */
    public POISpreadContainer(String fileName, boolean isRebuild) {
        this.fileName = fileName;
        this.isRebuild = isRebuild;
    }

    public POISpreadContainer(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * The sheet name is passed through FileUtil.filterSpecialCharacter with "-" before it is
     * stored and looked up.
     */
    public POISpreadContainer(String fileName, String sheetName) {
        this.fileName = fileName;
        this.sheetName = FileUtil.filterSpecialCharacter(sheetName, "-");
    }

    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName) {
        this.workbook = workbook;
        this.fileName = fileName;
        this.sheetName = FileUtil.filterSpecialCharacter(sheetName, "-");
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    public void setOperateMaps(LinkedHashMap<String, Object> operateMaps) {
        this.operateMaps = operateMaps;
    }

    public boolean isRebuild() {
        return isRebuild;
    }

    public void setRebuild(boolean rebuild) {
        isRebuild = rebuild;
    }

    /**
     * Writes each ECell value into the current sheet, creating missing rows and cells. BigDecimal
     * becomes a numeric cell, Date becomes yyyy-MM-dd text, and anything else goes through
     * getDateFromStr, so other numbers such as Integer are stored as text. A null value is
     * skipped, but its cell has already been created by getCell.
     */
    @Override
    public void updateCellValue2(List<ECell> cells) {
        if (getSheet() == null) {
            return;
        }
        if (CollectionUtils.isEmpty(cells)) {
            return;
        }
        for (ECell c : cells) {
            Cell cell = getCell(c.getRow(), c.getCol());
            if (cell == null) {
                continue;
            }
            Object value = c.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof BigDecimal) {
                // The value is re-parsed from its string form and stored as a double, so digits
                // beyond double precision are lost; for example 12345678901234567.89 is stored as
                // 1.2345678901234568E16.
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
                cell.setCellValue(bigDecimal.doubleValue());
                continue;
            }
            if (value instanceof Date) {
                // Stored as text, not as a date-typed cell, formatted in the JVM default time
                // zone.
                cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
                continue;
            }
            // A string holding /OADate(n)/ becomes yyyy-MM-dd text; any other value is stored as
            // its String.valueOf text.
            cell.setCellValue(getDateFromStr(value));
        }
    }

    /**
     * Same as updateCellValue2 but for maps keyed r, c and v. r and c must be Integer, since any
     * other type throws ClassCastException, and a map missing either key is skipped. Unlike
     * updateCellValue2, every Number is written as a numeric cell, while a Date goes through
     * getDateFromStr and is stored as its toString text.
     */
    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        if (getSheet() == null) {
            return;
        }
        if (CollectionUtils.isEmpty(parameters)) {
            return;
        }
        for (Map<String, Object> map : parameters) {
            if (map == null) {
                continue;
            }
            Integer r = (Integer)map.get("r");
            Integer c = (Integer)map.get("c");
            Object value = map.get("v");
            if (r == null || c == null) {
                continue;
            }
            // The cell is fetched or created before the null-value check, so a null v still leaves
            // an empty cell behind.
            Cell cell = getCell(r, c);
            if (cell == null) {
                continue;
            }
            if (value == null) {
                continue;
            }
            if (value instanceof BigDecimal) {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
                cell.setCellValue(bigDecimal.doubleValue());
                continue;
            }
            if (value instanceof Number) {
                cell.setCellValue(((Number)value).doubleValue());
                continue;
            }
            cell.setCellValue(getDateFromStr(value));
        }
    }

    /**
     * Returns yyyy-MM-dd text for an /OADate(n)/ string. When there is no OADate part, getOADate
     * returns null and the BigDecimal constructor throws, as it does for a non-numeric n; the
     * catch then returns the value's plain text, so "abc" comes back as "abc".
     */
    private String getDateFromStr(Object value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(oaDateToDate(String.valueOf(value)));
        } catch (Exception exception) {
            return String.valueOf(value);
        }
    }

    /**
     * Turns the n of /OADate(n)/ into a Date: n days become milliseconds at 86,400,000 per day,
     * and a fixed offset of -2209190400000 ms is added. Example: /OADate(1)/ gives 86,400,000 -
     * 2,209,190,400,000 = -2,209,104,000,000 ms. Returns null for null input but throws when no
     * number is found; longValue drops any fraction of a millisecond.
     */
    public static Date oaDateToDate(String date) {
        if (date == null) return null;
        String oaData = getOADate(date);
        BigDecimal time = new BigDecimal(oaData);
        time = time.multiply(new BigDecimal(1000 * 60 * 60 * 24)).add(new BigDecimal("-2209190400000"));
        return new Date(time.longValue());
    }

    /**
     * Returns the text between "/OADate(" and the first ")/" after it, taken from the first match,
     * or null when there is none; for example "/OADate(45000.5)/" gives "45000.5".
     */
    public static String getOADate(String date) {
        if (date == null) return null;
        String rgex = "(?<=\\/OADate\\().*?(?=\\)/)";
        Pattern pattern = Pattern.compile(rgex);
        Matcher matcher = pattern.matcher(date);
        String time = null;
        if (matcher.find()) {
            time = matcher.group();
        }
        return time;
    }


    /**
     * Delegates to TemplateHelper.deleteRowCol on the current sheet, and does nothing when there
     * is no sheet.
     */
    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        XSSFSheet sheet = getSheet();
        if (sheet == null) {
            return;
        }
        templateHelper.deleteRowCol(sheet, rowindexs, colindexs);
    }

    @Override
    public void callbackAction(String plugin_methodname) {

    }

    /**
     * Collects spread JSON or builds the POI workbook from it. While isRebuild is false, each call
     * with JSON adds one sheet to baseJsonMap and returns. The build runs on a call with null JSON
     * or with isRebuild true, and only if something was collected and no build has run yet.
     */
    @Override
    public void rebuildSpread(String json) {
        String jsonObj = null;
        // 解压缩
        if (json != null) {
            // A "base64" prefix marks a gzip payload: the six prefix characters are dropped, and
            // the rest is Base64-decoded and gunzipped. The text is built as UTF-8.
            if (json.startsWith("base64")) {
                jsonObj = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))), StandardCharsets.UTF_8);
            } else {
                jsonObj = json;
            }
            if (!isRebuild) {
                if (baseJsonMap == null) {
                    //第一次
                    baseSheetName = sheetName;
                    // Field order is kept so the sheets stay in arrival order, which the index
                    // numbering below relies on.
                    baseJsonMap = JSON.parseObject(jsonObj ,LinkedHashMap.class, Feature.OrderedField);
                    JSONObject baseSheets = (JSONObject) baseJsonMap.get("sheets");
                    // The first JSON's default Sheet1 entry is renamed to baseSheetName, including
                    // its name field. Because the new key is put before the old one is removed,
                    // the renamed entry moves to the end of the ordered map.
                    if (baseSheets.containsKey("Sheet1")) {
                        JSONObject sheet1 = (JSONObject) baseSheets.get("Sheet1");
                        sheet1.put("name",baseSheetName);
                        baseSheets.put(baseSheetName, sheet1);
                        baseSheets.remove("Sheet1");
                    }
                    // Numbers the sheets 1, 2, 3 and so on in their current map order and writes
                    // each number into the sheet's index field; with sheets A then B, A gets 1 and
                    // B gets 2.
                    int i =1;
                    for (Map.Entry<String, Object> entry : baseSheets.entrySet()) {
                        JSONObject baseSheet = (JSONObject) entry.getValue();
                        baseSheet.put("index",i++);
                    }
                } else {
                    // Each later sheet is merged into the same map by TemplateHelper, with the
                    // current sheetName passed along; nothing is built yet.
                    new TemplateHelper().addSheetToJson(baseJsonMap, jsonObj, sheetName);
                }
                return;
            }
        }
        // Only one build runs, so JSON collected after the first build never reaches the workbook.
        if (hasRebuild) {
            return;
        }
        // Nothing was collected, so the workbook stays as it is.
        if (baseJsonMap == null) {
            return;
        }
        // Only an existing tabStripVisible flag is switched on; the key is not added when it is
        // absent.
        if (baseJsonMap.containsKey("tabStripVisible")) {
            baseJsonMap.put("tabStripVisible", true);
        }
        JSONObject sheets = (JSONObject) baseJsonMap.get("sheets");
        //按sheet内容大小排序，大的在前
        List<Map.Entry<String, Object>> collect = sheets.entrySet().stream().sorted((o1, o2) -> Integer.compare(((JSONObject) o2.getValue()).size(), ((JSONObject) o1.getValue()).size())).collect(Collectors.toList());
        // Ordered JSONObject, so the sorted order is what gets built. Size means the sheet
        // object's top-level key count: a sheet with 7 keys goes before one with 3, and the stream
        // sort is stable, so equal sizes keep their collected order.
        JSONObject jsonObject = new JSONObject(true);
        for (Map.Entry<String, Object> entry : collect) {
            Map<String, JSONObject> map = new HashMap<>(16);
            JSONObject valueObj = (JSONObject) entry.getValue();
            // Every sheet is written unprotected in the built workbook. The one-entry HashMap only
            // carries the entry across, so insertion order still follows the sorted list.
            valueObj.put("isProtected", false);
            map.put(entry.getKey(), valueObj);
            jsonObject.putAll(map);
        }
        baseJsonMap.put("sheets", jsonObject);
        // 临时文件缓存
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The merged JSON is loaded into a com.grapecity.documents.excel Workbook and saved as
        // xlsx bytes in memory, which are then read back by POI.
        Workbook workbook_gc = new Workbook();
        JSONObject result = new JSONObject(true);
        result.putAll(baseJsonMap);
        workbook_gc.fromJson(result.toJSONString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook_gc.save(out, SaveFileFormat.Xlsx);
        // The bytes are stored in the temp file cache as fileName.xlsx, with 1000 as the timeout
        // argument, and read back through the returned URL.
        String excelUrl = cache.saveAsUrl(fileName + "." +
                XSSFWorkbookType.XLSX.getExtension(), out.toByteArray(), 1000);
        try {
            workbook = new XSSFWorkbook(cache.getInputStream(excelUrl));
        } catch (IOException e) {
            // A read failure is logged and rethrown as KDBizException carrying the IOException
            // message; hasRebuild then stays false, so a later call can try the build again.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        hasRebuild = true;
    }

    @Override
    public void appendRowCols(int rows, int cols) {

    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {

    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {

    }

    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {

    }

    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {

    }

    @Override
    public void lockCells(List<CellArea> paras) {

    }

    @Override
    public void lockECells(List<ECell> paras) {

    }

    @Override
    public void unlockCells(List<CellArea> paras) {

    }

    @Override
    public void lockSheets(List<String> sheetnames) {

    }

    @Override
    public void unlockSheets(List<String> sheetnames) {

    }

    @Override
    public void setSpan(List<CellArea> areas) {

    }

    /**
     * Creates a new POI CellStyle in the workbook on each call. The fm, ti and va values are
     * applied: fm is registered as a data format and its index is set, ti sets the indent, and any
     * va other than -1 sets vertical centering.
     */
    private CellStyle convertStyle(CellStyleInfo style){
        CellStyle cellStyle = workbook.createCellStyle();
        //set blc
        List<String> blc = style.getBlc();
        if (CollectionUtils.isNotEmpty(blc)) {
            for (String s : blc) {
            }
        }

        String bkc = style.getBkc();
        if (StringUtils.isNotBlank(bkc)) {
        }

        String frc = style.getFrc();
        if (StringUtils.isNotBlank(frc)) {
        }

        String fm = style.getFm();
        if (StringUtils.isNotBlank(fm)) {
            XSSFDataFormat dataFormat = workbook.createDataFormat();
            // getFormat returns the index of a known format string, or registers the string and
            // returns its new index.
            short format = dataFormat.getFormat(fm);
            cellStyle.setDataFormat(format);
        }
        Integer ti = style.getTi();
        if (ti != null) {
            cellStyle.setIndention(ti.shortValue());
        }
        int va = style.getVa();
        if (va != -1) {
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        }
        return cellStyle;
    }
    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {

    }

    public POIHelper getPoiHelper() {
        return poiHelper;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    /**
     * Opens count empty rows or columns at index inside the area range by moving the range's later
     * content outward, then styles the opened slots. Only the range's column band (for rows) or
     * row band (for columns) is touched. Does nothing without a current sheet; after getSheet has
     * filled the sheet field, that field is read directly.
     */
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
        if (getSheet() == null) {
            return;
        }
        int startCol = range.getC();
        int colCount = range.getCc();
        int startRow = range.getR();
        int rowCount = range.getRc();
        if (isrow) {
            // The style row is read before the move, so styleIndex refers to the row position
            // before the insert; in the column branch the style cell is read after the move.
            XSSFRow styleRow = sheet.getRow(styleIndex);
            //先移动数据
            for (int i = startRow + rowCount - 1; i >= index; i--) {
                XSSFRow oldRow = sheet.getRow(i);
                // Rows are moved from the range's last row upwards, so each row is copied before
                // anything overwrites it. Example: range rows 2 to 6, index 4, count 2 copies row
                // 6 to 8, then 5 to 7, then 4 to 6. Missing source rows are skipped, and a missing
                // target row is created before copyRow.
                XSSFRow toRow = sheet.getRow(i + count);
                if (oldRow != null) {
                    if (toRow == null) {
                        toRow = sheet.createRow(i + count);
                    }
                    // copyRow gets the range's start column and column count plus TemplateHelper's
                    // style list, so only that column band moves.
                    poiHelper.copyRow(sheet, i, i + count, startCol, colCount, templateHelper.getStyles());
                }
            }
            //设置格式
            for (int i = index; i < index + count; i++) {
                XSSFRow newRow = sheet.getRow(i);
                if (newRow == null) {
                    newRow = sheet.createRow(i);
                }
                // allowSize decides whether the style row's row-level style is also applied; cell
                // styles are copied either way.
                if (allowSize) {
                    if (styleRow != null) {
                        XSSFCellStyle rowStyle = styleRow.getRowStyle();
                        newRow.setRowStyle(rowStyle);
                    }
                }
                // Each opened cell in the band is created if missing and takes the style of the
                // style row's cell in the same column, when that cell exists.
                for (int j = startCol; j < startCol + colCount; j++) {
                    XSSFCell cell = newRow.getCell(j);
                    if (cell == null) {
                        cell = newRow.createCell(j);
                    }
                    if (styleRow != null) {
                        XSSFCell cell1 = styleRow.getCell(j);
                        if (cell1 != null) {
                            cell.setCellStyle(cell1.getCellStyle());
                        }
                    }
                }
            }
        } else {
            // For each existing row of the range, cells from the band's last column back to index
            // shift right by count through POIHelper.copyCell, working right to left for the same
            // reason as the row loop. Example: columns 1 to 5, index 3, count 1 copies column 5 to
            // 6, then 4 to 5, then 3 to 4.
            for (int i = startRow; i < startRow + rowCount; i++) {
                XSSFRow row = sheet.getRow(i);
                if (row != null) {
                    for (int j = startCol + colCount - 1; j >= index; j--) {
                        XSSFCell fromCell = row.getCell(j);
                        if (fromCell != null) {
                            XSSFCell toCell = row.getCell(j + count);
                            POIHelper.copyCell(workbook, fromCell, toCell);
                        }
                    }
                    for (int j = index; j < index + count; j++) {
                        XSSFCell cell = row.getCell(j);
                        if (cell == null) {
                            cell = row.createCell(j);
                        }
                        // Here allowSize decides whether an opened cell takes the style of the
                        // cell at styleIndex in the same row; with allowSize false the cells are
                        // created but no style is copied.
                        XSSFCell cell1 = row.getCell(styleIndex);
                        if (allowSize) {
                            if (cell1 != null) {
                                cell.setCellStyle(cell1.getCellStyle());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as the six-argument form with allowSize true.
     */
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
        fieldInsertRowCol(range, index, count, styleIndex, isrow, true);
    }

    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
        XSSFSheet sheet = getSheet();
        if (sheet == null) {
            return;
        }
        // Passed on every call, so a POIHelper set after construction still reaches
        // templateHelper.
        templateHelper.setPoiHelper(getPoiHelper());
        templateHelper.fieldDeleteRowCol(sheet, range, index, count, isrow);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {

    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {

    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {

    }

    @Override
    public void setComboCell(List<ComboboxCell> comboboxCells) {

    }

    @Override
    public void setBtnCell(List<ButtonCell> buttonCells) {

    }

    @Override
    public void setCustomBtnCell(List<ButtonCell> buttonCells) {

    }

    @Override
    public void setCellTag(List<RedPointCell> redPointCells) {

    }

    @Override
    public void resetCell(List<CellArea> areas) {

    }

    @Override
    public void getSpreadJson(String callBack_MethodName) {

    }

    @Override
    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {

    }

    @Override
    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {

    }

    @Override
    public void setLookupData(ECell cell, Object data) {

    }

    @Override
    public void setCustomFormulaCell(List<ECell> cells) {

    }

    @Override
    public void setAllCustomFormulaCell() {

    }

    @Override
    public void registerCustomFormula(List<CustomFormula> customFormulas) {

    }

    @Override
    public void setFormula(List<FormulaCell> formulaCells) {

    }

    @Override
    public void setSelections(CellArea cellArea, boolean triggerSel) {

    }

    @Override
    public void setSelections(CellArea cellArea) {

    }

    @Override
    public void exportExcelFile(String fileName) {

    }

    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {

    }

    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {

    }

    @Override
    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {

    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void deleteContextMenuItems(String[] name) {

    }


    @Override
    public void setDisplayLeftText(String text) {

    }

    @Override
    public void setDisplayCenterText(String text) {

    }

    @Override
    public void clearCellsStyle(List<CellArea> cellAreas) {

    }

    @Override
    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {

    }

    @Override
    public void closeToolbar() {

    }

    @Override
    public void closeToolbar(Boolean showExpandBtnVisible) {

    }

    @Override
    public void setToolbarExpandBtnVisible(Boolean visible) {

    }

    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {

    }

    @Override
    public void setRowsAutoFit(List<Integer> rows) {

    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {

    }

    @Override
    public void setShortcutKey(Shortcut shortcut) {

    }

    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {

    }

    @Override
    public void setDisplayContent(String status, String cellMsg, String convertStatus) {

    }

    @Override
    public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus) {

    }

    @Override
    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {

    }

    @Override
    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {

    }

    @Override
    public void getRowsHeight(Integer[] rows, String callBackMethodName) {

    }

    @Override
    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {

    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {

    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {

    }

    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {

    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen) {

    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {

    }

    @Override
    public void addSheets(int index, String name, int rc, int cc) {

    }

    @Override
    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {

    }

    @Override
    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {

    }

    @Override
    public void appendRowColsAddSheet(int rows, int cols, int si) {

    }

    @Override
    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {

    }

    @Override
    public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {

    }

    @Override
    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {

    }

    @Override
    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {

    }

    @Override
    public void setCellTags(List<Map<String, Object>> cellTags) {

    }

    @Override
    public void setComment(List<Map<String, Object>> data, int si) {

    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {

    }
    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {

    }

    /**
     * Inserts as many rows as rowindexs holds directly below its first index, styled from that
     * first row when copyStyle is true. It checks the sheet field instead of calling getSheet, so
     * it returns early unless the current sheet was already resolved. An empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    @Override
    public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
        if (this.sheet == null) {
            return;
        }
        if (rowindexs == null) {
            return;
        }
        Sheet sheet = getSheet();
        if (sheet != null) {
            // Example: rowindexs [3, 4] shifts rows 4 to the last row down by 2, creates rows 4
            // and 5, and copies row 3's style into them. New rows are created at each listed index
            // plus one, so they fill the shifted gap only when the list starts at its lowest index
            // and runs consecutively.
            int startShiftRowIndex = rowindexs.get(0) + 1;
            int styleRowIndex = startShiftRowIndex -1;
            int lastRowNo = sheet.getLastRowNum();
            // When the first shifted row lies past the sheet's last row, the end is raised to one
            // past it so shiftRows gets a valid range; last row 2 with rowindexs [5] gives the
            // range 6 to 7.
            if (lastRowNo < startShiftRowIndex) {
                lastRowNo = startShiftRowIndex +1;
            }
            sheet.shiftRows(startShiftRowIndex, lastRowNo, rowindexs.size());
            Row styleRow = sheet.getRow(styleRowIndex);
            for (Integer rowIndex : rowindexs) {
                Row row = sheet.createRow(rowIndex + 1);
                if (styleRow != null && copyStyle) {
                    POIHelper.copyRowStyle(row, styleRow);
                }
            }
        }
    }

    /**
     * Opens count rows at rowIndex and styles them from the row above when copyStyle is true; rows
     * are shifted only when a row already exists at rowIndex. Example: rowIndex 5, count 2 moves
     * rows 5 to the last row down by 2, creates rows 5 and 6, and copies row 4's style.
     */
    @Override
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        Sheet sheet = getSheet();
        if (sheet != null) {
            Row styleRow = sheet.getRow(rowIndex - 1);
            if (sheet.getRow(rowIndex) != null) {
                int lastRowNo = sheet.getLastRowNum();
                sheet.shiftRows(rowIndex, lastRowNo, count);
            }
            for (int i = 0; i < count; i++) {
                Row row = sheet.createRow(rowIndex++);
                if (copyStyle && styleRow != null) {
                    POIHelper.copyRowStyle(row, styleRow);
                }
            }
        }

    }

    /**
     * Only hides rows. Each listed row gets zero height, rows absent from the sheet are skipped,
     * and isVisible true changes nothing.
     */
    @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
        XSSFSheet sheet = getSheet();
        if (sheet == null) {
            return;
        }
        if (!isVisible) {
            for (Integer rowindex : rowindexs) {
                XSSFRow row = sheet.getRow(rowindex);
                if (row == null) {
                    continue;
                }
                row.setZeroHeight(true);
            }
        }
    }

    /**
     * Hides each listed column whether or not it holds cells; isVisible true changes nothing.
     */
    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
        XSSFSheet sheet = getSheet();
        if (sheet == null) {
            return;
        }
        if (!isVisible) {
            for (Integer colindex : colindexs) {
                sheet.setColumnHidden(colindex, true);
            }
        }
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {

    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {

    }

    @Override
    public void setGroupColNode(List<CellGroupNodeInfo> cellGroupNodeInfos) {

    }

    /**
     * Creates the row and cell when absent, so a write through it lands on the current sheet
     * whenever one exists.
     */
    private Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    /**
     * Returns null when there is no current sheet, or when createIfNotExist is false and the row
     * or cell is absent.
     */
    private Cell getCell(int row, int col, boolean createIfNotExist) {
        Cell cell = null;
        XSSFSheet sheet = getSheet();
        if (sheet == null) {
            return cell;
        }
        XSSFRow row1 = sheet.getRow(row);
        if (row1 == null && createIfNotExist) {
            row1 = sheet.createRow(row);
        }
        if (row1 != null) {
            cell = row1.getCell(col);
            if (cell == null && createIfNotExist) {
                cell = row1.createCell(col);
            }
        }
        return cell;
    }

    /**
     * Cache of the current sheet. Once it is set, getSheet and both private lookups return it
     * unchanged until setCurrentSheet replaces it.
     */
    private XSSFSheet sheet = null;

    /**
     * Looks up the sheet named sheetName first and falls back to the first sheet when the name is
     * empty or not found. Returns null only when the workbook has no sheets, and creates an empty
     * workbook if none exists.
     */
    public XSSFSheet getSheet() {
        if (sheet == null) {
            if (kd.bos.util.StringUtils.isNotEmpty(sheetName)) {
                sheet = getSheet(sheetName);
            }
            if (sheet == null) {
                sheet = getSheet(0);
            }
        }
        return sheet;
    }

    /**
     * Looks up by position only while nothing is cached; the sheet-count check avoids getSheetAt
     * on an empty workbook.
     */
    private XSSFSheet getSheet(int index) {
        if (sheet == null) {
            if (getWorkbook() == null || getWorkbook().getNumberOfSheets() == 0) {
                return sheet;
            }
            sheet = getWorkbook().getSheetAt(index);
        }
        return sheet;
    }

    /**
     * An unknown name yields null here, which leaves the first-sheet fallback to getSheet.
     */
    private XSSFSheet getSheet(String sheetName) {
        if (sheet == null) {
            sheet = getWorkbook().getSheet(sheetName);
        }
        return sheet;
    }

    /**
     * Replaces the cached sheet directly and stores sheetName without the special-character
     * filtering the constructors apply. An unknown name leaves the cache null, so the next
     * getSheet falls back to the first sheet. The new name is also the one rebuildSpread passes
     * for the next collected sheet.
     */
    public void setCurrentSheet(String sheetName) {
        sheet = getWorkbook().getSheet(sheetName);
        this.sheetName = sheetName;
    }

    public XSSFWorkbook getWorkbook() {
        return getWorkbook(true);
    }

    /**
     * With createIfNotExist true, a missing workbook is replaced by a new empty XSSFWorkbook that
     * is kept; with false, null can come back.
     */
    public XSSFWorkbook getWorkbook(boolean createIfNotExist) {
        if (workbook == null && createIfNotExist) {
            workbook = new XSSFWorkbook();
        }
        return workbook;
    }
}
