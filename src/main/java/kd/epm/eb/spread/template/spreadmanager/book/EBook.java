/*
 * Keeps an ordered list of sheets and renders them as spread JSON. Sheets are added in order and
 * read back by position. toJsonWithRealRowCol walks each sheet's table only up to that sheet's
 * real row and column counts. toCellJson turns each cell into a value, formula and style object,
 * and the walk leaves out any cell or row that produces nothing.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class EBook implements IEBook {

    private static final long serialVersionUID = 1L;

    /**
     * This is written as the "version" field at the top of the JSON.
     */
    private static final String SPREAD_JSON_VERSION = "14.2.3";

    /**
     * Sheet order is the order of addition, and this position becomes the sheet's "index" in the
     * JSON.
     */
    private final List<ISheet> sheets = new ArrayList<>();

    public EBook() {
    }

    /**
     * A book with one empty sheet of each given name.
     */
    public EBook(String[] sheetNames) {
        // Each sheet gets only its name, and a null array throws NullPointerException.
        for (String sheetName : sheetNames) {
            ESheet sheet = new ESheet();
            sheet.setSheetName(sheetName);
            sheets.add(sheet);
        }
    }

    @Override
    public void addSheet(ISheet sheet) {
        sheets.add(sheet);
    }

    @Override
    public ISheet getSheet(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getSheetCount() - 1.
        return sheets.get(index);
    }

    @Override
    public int getSheetCount() {
        return sheets.size();
    }

    @Override
    public Iterator<ISheet> iterator() {
        return sheets.iterator();
    }

    @Override
    public String toJsonWithRealRowCol() {
        // The true argument makes fastjson keep keys in insertion order, so the JSON fields come
        // out in the order they are put.
        JSONObject book = new JSONObject(true);
        book.put("version", SPREAD_JSON_VERSION);
        book.put("sheetCount", sheets.size());
        // Entries are keyed by sheet name, so a later sheet with the same name replaces the
        // earlier entry while sheetCount still counts both.
        JSONObject sheetsJson = new JSONObject(true);
        for (int i = 0; i < sheets.size(); i++) {
            ISheet sheet = sheets.get(i);
            JSONObject sheetJson = new JSONObject(true);
            sheetJson.put("name", sheet.getSheetName());
            sheetJson.put("index", i);
            sheetJson.put("rowCount", sheet.getRealMaxRows());
            sheetJson.put("columnCount", sheet.getRealMaxCols());
            JSONObject dataTable = new JSONObject(true);
            List<List<ECell>> table = sheet.getTable();
            // The loop stops at the smaller of the table size and the real row count; for example,
            // a 10-row table with 6 real rows writes rows 0 to 5 only.
            for (int r = 0; r < table.size() && r < sheet.getRealMaxRows(); r++) {
                JSONObject rowJson = new JSONObject(true);
                List<ECell> cells = table.get(r);
                // Columns are limited the same way, by both the row's length and the real column
                // count.
                for (int c = 0; c < cells.size() && c < sheet.getRealMaxCols(); c++) {
                    JSONObject cellJson = toCellJson(cells.get(c));
                    // Null or empty cells are skipped, which keeps the data table sparse.
                    if (cellJson != null) {
                        rowJson.put(String.valueOf(c), cellJson);
                    }
                }
                // A row with no written cell is left out, so the row keys can have gaps.
                if (!rowJson.isEmpty()) {
                    dataTable.put(String.valueOf(r), rowJson);
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("dataTable", dataTable);
            sheetJson.put("data", data);
            sheetsJson.put(sheet.getSheetName(), sheetJson);
        }
        book.put("sheets", sheetsJson);
        return book.toJSONString();
    }

    /**
     * Returns null for a null cell, or for a cell with no value, no formula and no style. A
     * StyleCell is never null because locked is always written.
     */
    private JSONObject toCellJson(ECell cell) {
        if (cell == null) {
            return null;
        }
        JSONObject cellJson = new JSONObject(true);
        if (cell.getValue() != null) {
            cellJson.put("value", cell.getValue());
        }
        if (cell.getFormula() != null) {
            cellJson.put("formula", cell.getFormula());
        }
        if (cell instanceof StyleCell) {
            StyleCell styleCell = (StyleCell) cell;
            JSONObject style = new JSONObject(true);
            if (styleCell.getBackColor() != null) {
                style.put("backColor", styleCell.getBackColor());
            }
            if (styleCell.getForeColor() != null) {
                style.put("foreColor", styleCell.getForeColor());
            }
            if (styleCell.getFormatter() != null) {
                style.put("formatter", styleCell.getFormatter());
            }
            if (styleCell.getFont() != null) {
                style.put("font", styleCell.getFont());
            }
            // Indent is written only above zero; a negative alignment is left out, while zero is
            // kept.
            if (styleCell.getTextIndent() > 0) {
                style.put("textIndent", styleCell.getTextIndent());
            }
            if (styleCell.gethAlign() >= 0) {
                style.put("hAlign", styleCell.gethAlign());
            }
            style.put("locked", styleCell.isLocked());
            cellJson.put("style", style);
        }
        return cellJson.isEmpty() ? null : cellJson;
    }
}
