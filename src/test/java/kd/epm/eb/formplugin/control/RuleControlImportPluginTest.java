/*
 * Imports control rules through eb_rulecontrolimport, using a workbook built from the template the
 * dialog itself offers for download. importRows fetches that template from the temp file cache,
 * using the configKey and id in the download link. It writes the model number, the business model
 * number and the given rows into rules.xlsx in the runner's root, then uploads the file and dumps
 * both rule tables. One scenario saves two rows; the other gives an invalid date and expects no
 * close and no stored rule.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** Control rules imported from the dialog's own template: rows saved with their accounts and orgs; a wrong date saves nothing. */
class RuleControlImportPluginTest {

    /**
     * Entity member E1 under 100 is reachable through view 50, which business model 70 (BM) maps
     * to Entity. Accounts A1 and A2 sit in dataset 60. Imported rows refer to these members by
     * number and name.
     */
    private static final String MODEL = "{\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\", \"shownumber\": \"M1\", "
            + "\"isdetailtomonth\": true}], \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, "
            + "\"isroot\": true}], \"epm_dimension\": [{\"id\": 11, \"number\": \"Entity\", \"name\": \"Entity\", "
            + "\"membermodel\": \"epm_entitymembertree\", \"model\": 9001, \"dseq\": 1}, {\"id\": 12, \"number\": \"Account\", "
            + "\"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 9001, \"dseq\": 2}], "
            + "\"epm_entitymembertree\": [{\"id\": 100, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 9001, "
            + "\"dseq\": 1, \"dimension\": 11, \"enable\": \"1\", \"isleaf\": false}, {\"id\": 101, \"number\": \"E1\", "
            + "\"name\": \"East\", \"parent\": 100, \"model\": 9001, \"dseq\": 1, \"dimension\": 11, \"enable\": \"1\", "
            + "\"isleaf\": true}], \"epm_accountmembertree\": [{\"id\": 120, \"number\": \"Account\", \"name\": \"Account\", "
            + "\"model\": 9001, \"dataset\": 60, \"isleaf\": false, \"dimension\": 12}, {\"id\": 121, \"number\": \"A1\", "
            + "\"name\": \"Cash\", \"parent\": 120, \"model\": 9001, \"dataset\": 60, \"isleaf\": true, \"dimension\": 12, "
            + "\"level\": 2}, {\"id\": 122, \"number\": \"A2\", \"name\": \"Bank\", \"parent\": 120, \"model\": 9001, "
            + "\"dataset\": 60, \"isleaf\": true, \"dimension\": 12, \"level\": 2}], \"eb_dimensionview\": [{\"id\": 50, "
            + "\"number\": \"V1\", \"name\": \"V1\", \"model\": 9001, \"dimension\": 11}], \"eb_viewmember\": [{\"id\": 501, "
            + "\"number\": \"Entity\", \"name\": \"Entity\", \"memberid\": 100, \"view\": 50, \"dimension\": 11, \"enable\": \"1\", "
            + "\"isleaf\": false, \"dseq\": 1}, {\"id\": 502, \"number\": \"E1\", \"name\": \"East\", \"memberid\": 101, "
            + "\"parent\": 501, \"view\": 50, \"dimension\": 11, \"enable\": \"1\", \"isleaf\": true, \"dseq\": 1}], "
            + "\"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"BM\", \"name\": \"Business\", "
            + "\"viewentry\": [{\"view\": 50, \"dimension\": 11}]}], \"eb_dataset\": [{\"id\": 60, \"number\": \"D1\", "
            + "\"model\": 9001, \"businessmodel\": 70}]}";

    /**
     * JUnit creates a new directory for each test. The runner is rooted there, so the upload step
     * finds rules.xlsx by its bare name.
     */
    @TempDir
    Path dir;

    /** Downloads the template, fills the model, business model and the rows (from column 1 on), imports it. */
    private String importRows(String[]... rows) throws Exception {
        HostData.reset();
        HostRunner runner = new HostRunner(dir);
        runner.step("user 1");
        runner.step("data " + MODEL);
        runner.step("open eb_rulecontrolimport {\"model\": 9001, \"bussmodel\": 70}");
        runner.step("click btndownload");
        // Reads the cache key and file id from the download link in the output.
        Matcher url = Pattern.compile("configKey=([^&]+)&id=(\\w+)").matcher(runner.takeOutput());
        assertTrue(url.find());
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = cache.get(url.group(1), url.group(2)).getInputStream(); Workbook book = WorkbookFactory.create(in);
             OutputStream out = Files.newOutputStream(dir.resolve("rules.xlsx"))) {
            Sheet sheet = book.getSheetAt(0);
            // The model number goes in row 1 and the business model number in row 2, both at
            // column 1 (indexes are zero-based).
            sheet.getRow(1).createCell(1).setCellValue("M1");
            sheet.getRow(2).createCell(1).setCellValue("BM");
            for (int r = 0; r < rows.length; r++) {
                // Data rows start at row index 4, below the header rows; column 0 is given as
                // empty in every row passed here.
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // The filled workbook is written inside the same try block, so the template stream and
            // the output file are both closed before the upload reads the file.
            book.write(out);
        }
        for (String step : new String[] {"upload attachmentpanelap rules.xlsx", "click btnok", "dump eb_bgcontrolrulemain", "dump eb_ocntrolrule_allotorg"}) {
            runner.step(step);
        }
        return runner.takeOutput();
    }

    @Test
    void importsEachRowWithItsAccountsAndOrgs() throws Exception {
        // Only the second row carries start and end dates, in columns 10 and 11; the first row
        // leaves them out.
        String out = importRows(
                new String[] {"", "Cash", "A1", "明细到月", "按月控制", "1", "是", "E1", "East", "first"},
                new String[] {"", "Bank", "A2", "明细到月", "按年控制", "1.5", "否", "E1", "East", "second", "2026/01/01", "2026/12/31"});
        assertTrue(out.contains("closed, returns success"), out);
        String rules = out.substring(out.indexOf("> dump eb_bgcontrolrulemain"), out.indexOf("> dump eb_ocntrolrule_allotorg"));
        // The sheet's control-type texts map to stored codes: 按月控制 becomes 1 and 按年控制 becomes 4. 是
        // becomes isbeyond 1 and 否 becomes 0, while the coefficient keeps its text as typed.
        assertTrue(rules.contains("\"controltype\":\"1\",\"coefficient\":\"1\",\"isbeyond\":\"1\",\"illustrate\":\"first\""), rules);
        assertTrue(rules.contains("\"controltype\":\"4\",\"coefficient\":\"1.5\",\"isbeyond\":\"0\",\"illustrate\":\"second\""), rules);
        // (?s) lets the dot match line breaks. The optional quote accepts account 122 stored
        // either as a string or as a number.
        assertTrue(rules.matches("(?s).*\"showaccount\":\"Bank\",\"accounts\":\\[\\{\"account\":\"?122.*"), rules);
        assertTrue(out.substring(out.indexOf("> dump eb_ocntrolrule_allotorg")).contains("\"allotedorg\":\"101\""), out);
    }

    @Test
    void aWrongDateSavesNothing() throws Exception {
        // Month 13 and day 45 make the start date invalid.
        String out = importRows(new String[] {"", "Cash", "A1", "明细到月", "按月控制", "1", "是", "E1", "East", "first", "2026-13-45"});
        assertTrue(out.contains("导入模板中生效日期、失效日期格式不对"), out);
        assertFalse(out.contains("closed"), out);
        // An empty table dumps as [] on the line right after the command.
        assertTrue(out.contains("> dump eb_bgcontrolrulemain\n[]"), out);
    }
}
