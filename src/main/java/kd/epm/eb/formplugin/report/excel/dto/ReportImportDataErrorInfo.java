package kd.epm.eb.formplugin.report.excel.dto;

/**
 * A mistake found while importing report data: for the whole file, for a sheet, or for a cell of
 * a sheet (the row the text is written on, and the column).
 */
public class ReportImportDataErrorInfo {

    /** Where the mistake lies. */
    public enum ErrorLevel {
        FILE, SHEET, CELL
    }

    private final ErrorLevel errorLevel;
    private final String errorDesc;
    private final String sheetName;
    private final int rowIndex;
    private final int colIndex;

    public ReportImportDataErrorInfo(ErrorLevel errorLevel, String errorDesc) {
        this(errorLevel, errorDesc, null, 0, 0);
    }

    public ReportImportDataErrorInfo(ErrorLevel errorLevel, String errorDesc, String sheetName, int rowIndex, int colIndex) {
        this.errorLevel = errorLevel;
        this.errorDesc = errorDesc;
        this.sheetName = sheetName;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }
}
