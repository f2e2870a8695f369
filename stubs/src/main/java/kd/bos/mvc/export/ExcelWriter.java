// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExcelWriter {
    private ExcelWriter() {
    }

    /** The row of the sheet at the index, made if the sheet has none there. */
    public static SXSSFRow getRow(SXSSFSheet sheet, int index) {
        SXSSFRow row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }
}
