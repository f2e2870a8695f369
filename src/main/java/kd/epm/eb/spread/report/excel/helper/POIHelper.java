package kd.epm.eb.spread.report.excel.helper;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Cell-level helpers over POI workbooks: read and write values, copy cells, rows and styles.
 */
public class POIHelper {

    /**
     * The value of a cell: a BigDecimal for numbers, a Date for date-formatted numbers, Boolean,
     * the cached result of a formula, the text otherwise; null for a missing or blank cell.
     */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING:
                return cell.getStringCellValue();
            default:
                return null;
        }
    }

    /**
     * Writes a value into the cell at row, col, creating row and cell when absent.
     */
    public static void setCellValue(XSSFSheet sheet, int row, int col, Object value) {
        XSSFRow xssfRow = sheet.getRow(row);
        if (xssfRow == null) {
            xssfRow = sheet.createRow(row);
        }
        XSSFCell cell = xssfRow.getCell(col);
        if (cell == null) {
            cell = xssfRow.createCell(col);
        }
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * The index of the last column that holds a non-blank cell in any row, or -1.
     */
    public static int getLastFilledColumn(Sheet sheet) {
        int last = -1;
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.getCellType() != CellType.BLANK && cell.getColumnIndex() > last) {
                    last = cell.getColumnIndex();
                }
            }
        }
        return last;
    }

    /**
     * Copies value and style of one cell to another of the same workbook; nothing happens when
     * either cell is missing.
     */
    public static void copyCell(XSSFWorkbook workbook, XSSFCell fromCell, XSSFCell toCell) {
        if (fromCell == null || toCell == null) {
            return;
        }
        toCell.setCellStyle(fromCell.getCellStyle());
        switch (fromCell.getCellType()) {
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case FORMULA:
                toCell.setCellFormula(fromCell.getCellFormula());
                break;
            case STRING:
                toCell.setCellValue(fromCell.getStringCellValue());
                break;
            default:
                toCell.setBlank();
        }
    }

    /**
     * Gives every cell of the row, and the row itself, the style of the matching cell of the
     * style row.
     */
    public static void copyRowStyle(Row row, Row styleRow) {
        if (row == null || styleRow == null) {
            return;
        }
        if (styleRow.getRowStyle() != null) {
            row.setRowStyle(styleRow.getRowStyle());
        }
        row.setHeight(styleRow.getHeight());
        for (Cell styleCell : styleRow) {
            Cell cell = row.getCell(styleCell.getColumnIndex());
            if (cell == null) {
                cell = row.createCell(styleCell.getColumnIndex());
            }
            cell.setCellStyle(styleCell.getCellStyle());
        }
    }

    /**
     * Copies colCount cells from startCol of row fromRow to row toRow (created when absent), with
     * their styles; styles are reused through the given cache.
     */
    public void copyRow(XSSFSheet sheet, int fromRow, int toRow, int startCol, int colCount, Map<Short, XSSFCellStyle> styles) {
        XSSFRow from = sheet.getRow(fromRow);
        if (from == null) {
            return;
        }
        XSSFRow to = sheet.getRow(toRow);
        if (to == null) {
            to = sheet.createRow(toRow);
        }
        to.setHeight(from.getHeight());
        for (int col = startCol; col < startCol + colCount; col++) {
            XSSFCell fromCell = from.getCell(col);
            XSSFCell toCell = to.getCell(col);
            if (fromCell == null) {
                if (toCell != null) {
                    to.removeCell(toCell);
                }
                continue;
            }
            if (toCell == null) {
                toCell = to.createCell(col);
            }
            copyCell(sheet.getWorkbook(), fromCell, toCell);
            CellStyle style = styles.computeIfAbsent(fromCell.getCellStyle().getIndex(), k -> fromCell.getCellStyle());
            toCell.setCellStyle(style);
        }
    }
}
