/*
 * Supports the Excel export and import of reports. It builds a template model from a stored
 * template row and merges the first sheet of one spread JSON into the sheet map of another. It
 * also removes rows or columns from a POI sheet, either across the whole sheet or only inside a
 * cell area. The area deletion copies rows through the POIHelper instance and passes in the style
 * cache held by this object, so one helper instance reuses styles over all its calls.
 */
package kd.epm.eb.spread.report.excel.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Template helpers for the Excel export and import of reports: the template model of a template
 * row, the spread JSON of several sheets, and row/column deletion on a POI sheet.
 */
public class TemplateHelper {

    /**
     * Cache of cell styles by style index, filled by POIHelper.copyRow during fieldDeleteRowCol
     * and kept for the life of this helper; nothing here clears it.
     */
    private final Map<Short, XSSFCellStyle> styles = new HashMap<>(16);

    private POIHelper poiHelper = new POIHelper();

    public Map<Short, XSSFCellStyle> getStyles() {
        return styles;
    }

    /**
     * A null argument is ignored, so poiHelper is never null.
     */
    public void setPoiHelper(POIHelper poiHelper) {
        if (poiHelper != null) {
            this.poiHelper = poiHelper;
        }
    }

    /**
     * The template model of an eb_templateentity row, with its base information; null when its
     * stored data cannot be read.
     */
    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(template.getLong("id"));
        templateBaseInfo.setName(template.getString("name"));
        templateBaseInfo.setNumber(template.getString("number"));
        templateBaseInfo.setTemplatetype(template.getInt("templatetype"));
        templateBaseInfo.setDataunit(template.getString("dataunit"));
        templateBaseInfo.setModelID(template.getLong("model.id"));
        templateBaseInfo.setCatalog(template.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(template.getLong("dataset.id"));
        templateBaseInfo.setBizModel(template.getLong("dataset.businessmodel.id"));
        // The boolean column is stored as the text "1" or "0", the form BgTemplate holds.
        templateBaseInfo.setIsDimRelation(template.getBoolean("isrelation") ? "1" : "0");
        DynamicObjectCollection relations = template.getDynamicObjectCollection("dimrelationinfo2");
        if (relations != null) {
            // Each relation row contributes its fbasedataid_id; when the collection is null the
            // base info keeps its default empty list.
            templateBaseInfo.setDimRelations(relations.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        }
        templateBaseInfo.setVarBase(template.getString("varbaseforeb"));
        String data = template.getString("data");
        // Without stored data, a blank model is built from the template type as text (type 3 gives
        // "3"); otherwise the JSON is parsed, which may yield null.
        ITemplateModel templateModel = data == null || data.isEmpty()
                ? TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()))
                : TemplateModelJSONUtil.parseITemplateModel(data);
        // A null model is returned as is, without base information.
        if (templateModel != null) {
            templateModel.setTemplateBaseInfo(templateBaseInfo);
        }
        return templateModel;
    }

    /**
     * Adds the first sheet of the spread JSON to the "sheets" of the base JSON, under the given
     * sheet name and with the next index.
     */
    public void addSheetToJson(LinkedHashMap<String, Object> baseJsonMap, String json, String sheetName) {
        JSONObject baseSheets = (JSONObject) baseJsonMap.get("sheets");
        // OrderedField keeps the sheets in the order of the JSON text, so the first sheet taken
        // below is the first one written.
        LinkedHashMap<String, Object> jsonMap = JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
        JSONObject sheets = (JSONObject) jsonMap.get("sheets");
        // The JSON is parsed before this check, so malformed input fails even when the base has no
        // sheets.
        if (baseSheets == null || sheets == null || sheets.isEmpty()) {
            return;
        }
        JSONObject sheet = (JSONObject) sheets.values().iterator().next();
        sheet.put("name", sheetName);
        // The index is the size before insertion plus one: a base with 2 sheets gives the new
        // sheet index 3. If sheetName is already a key, that entry is replaced and the sheet count
        // does not grow.
        sheet.put("index", baseSheets.size() + 1);
        baseSheets.put(sheetName, sheet);
        // sheetCount is refreshed only when the base already carries it.
        if (baseJsonMap.containsKey("sheetCount")) {
            baseJsonMap.put("sheetCount", baseSheets.size());
        }
    }

    /**
     * Deletes the given rows (the rows below move up) and columns (the columns to the right move
     * left); either list may be null.
     */
    public void deleteRowCol(XSSFSheet sheet, List<Integer> rowindexs, List<Integer> colindexs) {
        if (rowindexs != null) {
            List<Integer> rows = new ArrayList<>(rowindexs);
            // Descending order keeps the pending indexes valid. For rows [2, 5], row 5 goes first
            // and row 2 is still where it was; in ascending order, row 5 would have moved to 4
            // after row 2 was deleted. A duplicate index deletes twice, so [3, 3] removes rows 3
            // and 4.
            rows.sort(Collections.reverseOrder());
            for (int row : rows) {
                XSSFRow xssfRow = sheet.getRow(row);
                if (xssfRow != null) {
                    sheet.removeRow(xssfRow);
                }
                // Rows below exist only when row is before the last row number; shifting moves
                // them up one so the gap closes.
                if (row < sheet.getLastRowNum()) {
                    sheet.shiftRows(row + 1, sheet.getLastRowNum(), -1);
                }
            }
        }
        if (colindexs != null) {
            List<Integer> cols = new ArrayList<>(colindexs);
            cols.sort(Collections.reverseOrder());
            for (int col : cols) {
                // Recomputed for each column because the previous shift moved the last column
                // left.
                int lastCol = lastColumn(sheet);
                for (XSSFRow row : rowsOf(sheet)) {
                    XSSFCell cell = row.getCell(col);
                    if (cell != null) {
                        row.removeCell(cell);
                    }
                }
                // The same rule as for rows: with nothing to the right, there is nothing to shift.
                if (col < lastCol) {
                    sheet.shiftColumns(col + 1, lastCol, -1);
                }
            }
        }
    }

    /**
     * Deletes count rows (isrow) or columns at index inside the range only: the cells of the range
     * after them move up (left) and the freed cells at the end of the range are cleared.
     */
    public void fieldDeleteRowCol(XSSFSheet sheet, CellArea range, int index, int count, boolean isrow) {
        // The ends are exclusive: a range at R=2 with Rc=5 covers rows 2 to 6, so rowEnd is 7.
        int rowEnd = range.getR() + range.getRc();
        int colEnd = range.getC() + range.getCc();
        if (isrow) {
            // Ascending order reads each source before it is overwritten, because sources lie
            // count places after their targets. With that range, index 3 and count 2: row 3 takes
            // row 5, row 4 takes row 6, and rows 5 and 6 are cleared because their sources 7 and 8
            // lie past the range. Only columns c to c+cc-1 are touched.
            for (int row = index; row < rowEnd; row++) {
                int source = row + count;
                // A missing source row also clears the target's cells in the range.
                if (source < rowEnd && sheet.getRow(source) != null) {
                    poiHelper.copyRow(sheet, source, row, range.getC(), range.getCc(), styles);
                } else {
                    clearCells(sheet.getRow(row), range.getC(), colEnd);
                }
            }
        } else {
            // Rows absent from the sheet have nothing to move and are skipped.
            for (int r = range.getR(); r < rowEnd; r++) {
                XSSFRow row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                for (int col = index; col < colEnd; col++) {
                    int source = col + count;
                    XSSFCell to = row.getCell(col);
                    // A source beyond the range counts as empty, so the last count columns of the
                    // range are emptied.
                    XSSFCell from = source < colEnd ? row.getCell(source) : null;
                    if (from == null) {
                        if (to != null) {
                            row.removeCell(to);
                        }
                        continue;
                    }
                    if (to == null) {
                        to = row.createCell(col);
                    }
                    // Unlike the row case, the style is copied directly and the style cache is not
                    // used.
                    POIHelper.copyCell(sheet.getWorkbook(), from, to);
                }
            }
        }
    }

    /**
     * Removes the cells of columns fromCol to toCol - 1; a missing row is left as is.
     */
    private static void clearCells(XSSFRow row, int fromCol, int toCol) {
        if (row == null) {
            return;
        }
        for (int col = fromCol; col < toCol; col++) {
            XSSFCell cell = row.getCell(col);
            if (cell != null) {
                row.removeCell(cell);
            }
        }
    }

    /**
     * getLastCellNum is one past the last cell index and -1 for a row without cells, so the result
     * is the highest cell index of any row, or -1 when the sheet has no rows.
     */
    private static int lastColumn(XSSFSheet sheet) {
        int last = -1;
        for (XSSFRow row : rowsOf(sheet)) {
            last = Math.max(last, row.getLastCellNum() - 1);
        }
        return last;
    }

    /**
     * Collects the existing rows between the first and last row number and skips gaps, so callers
     * never meet a null row.
     */
    private static List<XSSFRow> rowsOf(XSSFSheet sheet) {
        List<XSSFRow> rows = new ArrayList<>();
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            if (sheet.getRow(i) != null) {
                rows.add(sheet.getRow(i));
            }
        }
        return rows;
    }
}
