package kd.epm.eb.common.utils.export;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

/**
 * Exports rows to an Excel file the user downloads.
 */
public class EbExportUtils {

    private EbExportUtils() {
    }

    /** A sheet with the headers (key to caption) in the first row and a row for each data row, read by key. */
    public static void exportToExcel(IFormView view, Map<String, String> headers, List<Map<String, String>> rows, String fileName) {
        XSSFWorkbook book = new XSSFWorkbook();
        XSSFSheet sheet = book.createSheet();
        XSSFRow headerRow = sheet.createRow(0);
        int col = 0;
        for (String caption : headers.values()) {
            headerRow.createCell(col++).setCellValue(caption);
        }
        int r = 1;
        for (Map<String, String> data : rows) {
            XSSFRow row = sheet.createRow(r++);
            col = 0;
            for (String key : headers.keySet()) {
                row.createCell(col++).setCellValue(data.get(key));
            }
        }
        WriteExcelUtil.downFile(view, book, fileName);
    }
}
