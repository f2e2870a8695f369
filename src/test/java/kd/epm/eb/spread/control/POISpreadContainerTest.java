/*
 * Drives POISpreadContainer the way an export does: each report is named with setCurrentSheet and
 * passed to rebuildSpread as gzip-compressed, base64-encoded book JSON, and the workbook is read
 * only after setRebuild(true) and a final rebuildSpread(null). The workbook's sheets take the
 * names given by setCurrentSheet, not the book's own sheet name, since both payloads use "Sheet1".
 * Later calls to updateCellValue2 and setRowsVisible go to whichever sheet is current. The second
 * case builds nothing and expects getWorkbook(false) to give null.
 */
package kd.epm.eb.spread.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Job 20: the export container collects the spread JSON of each report, builds one xlsx with a
 * sheet per report, and then applies cell values and row hiding to the current sheet.
 */
public class POISpreadContainerTest {

    /**
     * Builds a one-sheet book with a label at row 0, column 0 (A1) and an amount at row 1, column
     * 1 (B2), then turns it into the payload form rebuildSpread receives.
     */
    private static String zippedBook(String name, String label, BigDecimal amount) throws Exception {
        EBook book = new EBook(new String[]{name});
        book.getSheet(0).getECell(0, 0).setValue(label);
        book.getSheet(0).getECell(1, 1).setValue(amount);
        // The literal text "base64" goes in front of the encoded bytes, not inside them, so the
        // container must recognise and strip this prefix before decoding.
        return "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(book.toJsonWithRealRowCol()));
    }

    @Test
    public void twoReportsBecomeTwoSheets() throws Exception {
        POISpreadContainer container = new POISpreadContainer("export", false);
        // The sheet name must be set before each payload, because it, and not the book's "Sheet1",
        // names the resulting workbook sheet.
        container.setCurrentSheet("Beijing");
        container.rebuildSpread(zippedBook("Sheet1", "Sales", new BigDecimal("100.5")));
        container.setCurrentSheet("Shanghai");
        container.rebuildSpread(zippedBook("Sheet1", "Costs", new BigDecimal("-20")));
        // The payload calls above only hand over data; the workbook is read after this flag and a
        // call with a null payload.
        container.setRebuild(true);
        container.rebuildSpread(null);

        XSSFWorkbook workbook = container.getWorkbook();
        XSSFSheet beijing = workbook.getSheet("Beijing");
        XSSFSheet shanghai = workbook.getSheet("Shanghai");
        assertNotNull(beijing);
        assertNotNull(shanghai);
        assertEquals("Sales", beijing.getRow(0).getCell(0).getStringCellValue());
        // The BigDecimal 100.5 comes back as a double, so it is compared with a small tolerance.
        assertEquals(100.5, beijing.getRow(1).getCell(1).getNumericCellValue(), 1e-9);
        assertEquals("Costs", shanghai.getRow(0).getCell(0).getStringCellValue());

        // Shanghai is already current, but setting it again makes the target of the update and the
        // row hiding below explicit.
        container.setCurrentSheet("Shanghai");
        // Overwrites B2 on the Shanghai sheet, which held -20, with -25.25.
        container.updateCellValue2(Collections.singletonList(new ECell(1, 1, new BigDecimal("-25.25"))));
        container.setRowsVisible(Arrays.asList(0), false);
        // The check goes through the sheet object fetched earlier, so the update and the hiding
        // must change the existing workbook in place, not build a new one.
        assertEquals(-25.25, shanghai.getRow(1).getCell(1).getNumericCellValue(), 1e-9);
        assertEquals(true, shanghai.getRow(0).getZeroHeight());
    }

    @Test
    public void nothingCollectedBuildsNothing() {
        // Nothing is collected and setRebuild is never called, so the null payload has nothing to
        // build from.
        POISpreadContainer container = new POISpreadContainer("export", true);
        container.rebuildSpread(null);
        assertNull(container.getWorkbook(false));
    }
}
