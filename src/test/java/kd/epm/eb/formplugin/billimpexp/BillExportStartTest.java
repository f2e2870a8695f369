/*
 * Exports eb_dataset bills selected in a list with BillExportStart and reads back the workbook it
 * stores in the temp-file cache. A HostRunner opens the list for user 1 over one model, two
 * dimensions and three datasets. Exporting with nothing selected must throw; exporting datasets 60
 * and 61 must leave a success message and a download URL in the list page's output. The test takes
 * configKey and id from that URL, loads the file from the cache, and flattens each data row into
 * key=value text, using sheet row 2 as the field keys.
 */
package kd.epm.eb.formplugin.billimpexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.HostData;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;

/** Exporting the bills selected in a list: one sheet row a bill (and its entry rows), base data as number and name. */
class BillExportStartTest {

    @Test
    void exportsTheSelectedBillsWithTheirEntries() throws Exception {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        runner.step("user 1");
        runner.step("data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"Model one\"}],"
                + " \"epm_dimension\": [{\"id\": 11, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 9001}, {\"id\": 12, \"number\": \"Account\", \"name\": \"Account\", \"model\": 9001}],"
                + " \"eb_dataset\": [{\"id\": 60, \"number\": \"D1\", \"name\": \"Set one\", \"model\": 9001, \"entryentity\": [{\"datasetdim\": 11}, {\"datasetdim\": 12}]},"
                + " {\"id\": 61, \"number\": \"D2\", \"name\": \"Set two\", \"model\": 9001, \"entryentity\": [{\"datasetdim\": 12}]},"
                + " {\"id\": 62, \"number\": \"D3\", \"name\": \"Set three\", \"model\": 9001}]}");
        runner.step("list eb_dataset");
        FormView list = FormView.current();
        // No row is selected yet, so the export must fail with KDBizException.
        assertThrows(KDBizException.class, () -> new BillExportStart("eb_dataset").exportData(list, new HashMap<>()));

        // Dataset 62 (D3) stays unselected, so only D1 and D2 are exported.
        runner.step("select billlistap 60 61");
        new BillExportStart("eb_dataset").exportData(list, new HashMap<>());
        // what the list page did shows with the next step
        runner.step("view " + list.getPageId());
        String out = runner.takeOutput();
        assertTrue(out.contains("成功引出2行数据"), out);
        // Group 1 is the cache key and group 2 the file id, the latter limited to word characters.
        Matcher url = Pattern.compile("configKey=([^&]+)&id=(\\w+)").matcher(out);
        assertTrue(url.find(), out);
        // The cast relies on the common cache factory's temp-file cache being downloadable, which
        // is what gives get(configKey, id).
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = cache.get(url.group(1), url.group(2)).getInputStream(); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            // Row 2 holds the field keys such as model.number; data is read from row 4 on, so rows
            // 0, 1 and 3 are skipped.
            Row keys = sheet.getRow(2);
            StringBuilder text = new StringBuilder();
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                for (int c = 0; c < keys.getLastCellNum(); c++) {
                    // A missing sheet row reads as empty, and only non-empty cells are written, so
                    // each piece pairs a key with its value and a blank row adds just the
                    // separator.
                    String value = sheet.getRow(r) == null ? "" : formatter.formatCellValue(sheet.getRow(r).getCell(c));
                    if (!value.isEmpty()) {
                        text.append(formatter.formatCellValue(keys.getCell(c))).append('=').append(value).append(' ');
                    }
                }
                // Every sheet row ends with '|'; split drops trailing empty pieces, so blank rows
                // at the end do not count toward the three expected.
                text.append('|');
            }
            // bill D1 with its two entry rows, D2 with one; the model as number and name
            String[] rows = text.toString().split("\\|");
            assertTrue(rows[0].contains("model.number=M1 model.name=Model one number=D1 name=Set one")
                    && rows[0].contains("datasetdim.number=Entity datasetdim.name=Entity"), rows[0]);
            // The second row carries only D1's second entry, so its bill columns are blank and
            // skipped, leaving exactly this text.
            assertEquals("datasetdim.number=Account datasetdim.name=Account ", rows[1]);
            assertTrue(rows[2].contains("number=D2") && rows[2].contains("datasetdim.number=Account"), rows[2]);
            assertEquals(3, rows.length);
        }
    }
}
