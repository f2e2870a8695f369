package kd.epm.eb.formplugin.report.excel.helper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of a sheet to import against what the report export writes on its first row
 * (ExportTemplateHelper): the marker text in A1 and the template number in B1.
 */
public class ReportImportDataCheckHelper {

    private static final ReportImportDataCheckHelper INSTANCE = new ReportImportDataCheckHelper();

    private static final String MARKER = "Kingdee";

    public static ReportImportDataCheckHelper getInstance() {
        return INSTANCE;
    }

    /** Whether A1 holds the product marker. */
    public boolean checkKingdeeCell(Sheet sheet) {
        return MARKER.equals(text(sheet, 0, 0));
    }

    /** Whether the template number in B1 names a template of the model. */
    public boolean checkTemplateNumCell(Sheet sheet, Long modelId) {
        String number = getTemplateNumberFromSheet(sheet);
        return !number.isEmpty() && QueryServiceHelper.exists("eb_templateentity",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** The template number in B1; "" when empty. */
    public String getTemplateNumberFromSheet(Sheet sheet) {
        return text(sheet, 0, 1);
    }

    private static String text(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        Cell cell = row == null ? null : row.getCell(colIndex);
        return cell == null ? "" : new DataFormatter().formatCellValue(cell).trim();
    }
}
