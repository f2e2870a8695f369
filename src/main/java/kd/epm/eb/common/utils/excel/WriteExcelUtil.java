package kd.epm.eb.common.utils.excel;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.excelImport.POIUtils;

/**
 * Writing sheets and handing workbooks to the user.
 */
public class WriteExcelUtil {

    private WriteExcelUtil() {
    }

    public static Row getOrCreateRow(int rowIndex, Sheet sheet) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /** Saves the workbook and has the view download it. */
    public static void downFile(IFormView view, Workbook book, String fileName) {
        String url = POIUtils.writeFile(book, fileName);
        view.getService(IClientViewProxy.class).addAction("download", url);
    }
}
