package kd.epm.eb.ebSpread.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Base64;

import kd.epm.eb.spread.template.spreadmanager.book.EBook;

import org.junit.jupiter.api.Test;

/**
 * Job 20: SpreadUtils turns zipped spread JSON into an xlsx only with a spreadsheet-library
 * licence; the key placeholders stay, so the conversion is refused.
 */
public class SpreadUtilsTest {

    @Test
    public void conversionStaysBehindTheLicenceKey() throws Exception {
        EBook book = new EBook(new String[]{"Budget"});
        book.getSheet(0).getECell(1, 1).setValue(new BigDecimal("1250.5"));
        String zipped = Base64.getEncoder().encodeToString(GZIPUtils.compress(book.toJsonWithRealRowCol()));

        Throwable refused = assertThrows(Throwable.class, () -> SpreadUtils.transZippedJson2Excel(zipped));

        Throwable cause = refused;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(String.valueOf(cause.getMessage()).contains("license"), String.valueOf(cause));
    }
}
