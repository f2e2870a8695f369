/*
 * Fills an EbSpreadManager and the first sheet of its book, then writes it with
 * EbSpreadManagerSerializerUtil.toJson and reads it back with read. The checks cover manager
 * state: metric row index, dimension views, page-view dimensions and process id. They also cover
 * sheet state, such as the value-area start, and cells holding a string, a BigDecimal, an int, a
 * Boolean, a Date, a formula, user objects, style properties and a float-cell flag. Values are
 * compared by type as well as content, so the reader must restore the original Java types and not
 * just equal-looking values.
 */
package kd.epm.eb.spread.template.spreadmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

import org.junit.jupiter.api.Test;

/**
 * Job 18: a spread manager is written to JSON and read back with its sheets, cell values of each
 * type, styles, user objects and its own state.
 */
public class EbSpreadManagerSerializerUtilTest {

    @Test
    public void managerRoundTrip() {
        EbSpreadManager manager = new EbSpreadManager();
        manager.setEbook(new EBook(new String[]{"RPT01"}));
        // Only the row index is set, so the column index must come back as null, not as a default
        // number.
        manager.setMetricRowIndex(2);
        manager.getDimemsionViews().put("Entity", 77L);
        manager.getPageViewDims().put("Version", new PageViewDimMember("V1", true));
        manager.setProcessId(5L);
        ISheet sheet = manager.getEbook().getSheet(0);
        // With style cells on, cells of this sheet are StyleCell, which the formatter and indent
        // casts below rely on.
        sheet.setStyleCell(true);
        sheet.setValueAreaRowStart(1);
        sheet.setValueAreaColStart(1);
        sheet.getECell(0, 1).setValue("Sales");
        sheet.getECell(1, 0).setUserObject("number", "A1");
        // The int 10 must come back as an Integer, since assertEquals(10, value) fails for a Long
        // 10.
        sheet.getECell(1, 0).setUserObject("scope", 10);
        // The scale of 1250.50 may not survive, so the check uses compareTo: BigDecimal.equals
        // treats 1250.50 and 1250.5 as different.
        sheet.getECell(1, 1).setValue(new BigDecimal("1250.50"));
        ((StyleCell) sheet.getECell(1, 1)).setFormatter("#,##0.00");
        ((StyleCell) sheet.getECell(1, 1)).setTextIndent(2);
        // As with the user object, 12 must be read back as an Integer, not a Long or a BigDecimal.
        sheet.getECell(1, 2).setValue(12);
        sheet.getECell(1, 3).setValue(Boolean.TRUE);
        // One day after the epoch in milliseconds; it must come back as a Date with the same
        // millisecond value.
        sheet.getECell(1, 4).setValue(new Date(86_400_000L));
        sheet.getECell(2, 1).setFormula("=B2*2");
        ECell floatCell = sheet.getECell(2, 0);
        floatCell.setFloatCell(true);
        // The float flag and the floattype user object are stored separately, and both must
        // survive.
        floatCell.setUserObject("floattype", 1);

        IEbSpreadManager read = EbSpreadManagerSerializerUtil.read(EbSpreadManagerSerializerUtil.toJson(manager));

        ISheet readSheet = read.getEbook().getSheet(0);
        assertEquals("RPT01", readSheet.getSheetName());
        assertEquals(2, read.getMetricRowIndex());
        // Never set on the writing side, so null is expected.
        assertNull(read.getMetricColIndex());
        assertEquals(77L, read.getDimemsionViews().get("Entity"));
        assertEquals("V1", read.getPageViewDims().get("Version").getNumber());
        assertEquals(5L, read.getProcessId());
        assertEquals(1, readSheet.getValueAreaRowStart());
        assertEquals("Sales", readSheet.getECellNotAdd(0, 1).getValue());
        assertEquals("A1", readSheet.getECellNotAdd(1, 0).getUserObject("number"));
        assertEquals(10, readSheet.getECellNotAdd(1, 0).getUserObject("scope"));
        assertEquals(0, new BigDecimal("1250.50").compareTo((BigDecimal) readSheet.getECellNotAdd(1, 1).getValue()));
        assertEquals("#,##0.00", ((StyleCell) readSheet.getECellNotAdd(1, 1)).getFormatter());
        assertEquals(2, ((StyleCell) readSheet.getECellNotAdd(1, 1)).getTextIndent());
        assertEquals(12, readSheet.getECellNotAdd(1, 2).getValue());
        assertEquals(Boolean.TRUE, readSheet.getECellNotAdd(1, 3).getValue());
        assertEquals(new Date(86_400_000L), readSheet.getECellNotAdd(1, 4).getValue());
        assertEquals("=B2*2", readSheet.getECellNotAdd(2, 1).getFormula());
        assertTrue(readSheet.getECellNotAdd(2, 0).isFloatCell());
        assertEquals(1, readSheet.getECellNotAdd(2, 0).getUserObject("floattype"));
    }
}
