/*
 * Scripts the rule list eb_bgcontrolrulemain for model 9001. The delete scenario first presses
 * delete with no row chosen, then deletes rule 801 after confirming, and checks that only 801 and
 * its allotted org 901 are gone. The export scenario lists rules from two business models, exports
 * them, and reads the workbook back from the temp file cache. It expects the import template's
 * layout with a single row.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** The control rules of a business model: listed, exported in the import template's layout, and deleted with their allotted orgs. */
class RuleControlListPluginTest {

    @Test
    void deletesTheSelectedRuleWithItsOrgs() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // Fields shared by both rules, which differ only in id and controltype.
        String rule = "\"model\": 9001, \"bussmodel\": 70, \"periodclassify\": \"1\", \"isdefault\": \"0\", \"dimentions\": [{\"seq\": 1}]";
        // The bare select chooses no row, so the first delete may only show the tip. The second
        // delete, on 801, asks OKCancel under the key deleterow and runs on confirm Yes.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\"}],"
                        + " \"eb_bgcontrolrulemain\": [{\"id\": 801, \"controltype\": \"1\", " + rule + "}, {\"id\": 802, \"controltype\": \"4\", " + rule + "}],"
                        + " \"eb_ocntrolrule_allotorg\": [{\"id\": 901, \"controlrulemainid\": 801, \"allotedorg\": 101}, {\"id\": 902, \"controlrulemainid\": 802, \"allotedorg\": 101}]}",
                "list eb_bgcontrolrulemain", "set model 9001",
                "select billlistap", "item toolbarap bardelete",
                "select billlistap 801", "item toolbarap bardelete", "confirm Yes",
                "dump eb_bgcontrolrulemain", "dump eb_ocntrolrule_allotorg"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        assertTrue(out.contains("tip: 请先选择行"), out);
        assertTrue(out.contains("confirm (OKCancel, deleterow)") && out.contains("success: 删除成功"), out);
        // The rule dump is cut at the org dump so each table's ids are checked on their own. 802
        // and 902 must remain, so the org row 901 goes only because its controlrulemainid is 801.
        String rules = out.substring(out.indexOf("> dump eb_bgcontrolrulemain"), out.indexOf("> dump eb_ocntrolrule_allotorg"));
        assertTrue(rules.contains("\"id\":802") && !rules.contains("\"id\":801"), rules);
        String orgs = out.substring(out.indexOf("> dump eb_ocntrolrule_allotorg"));
        assertTrue(orgs.contains("\"id\":902") && !orgs.contains("\"id\":901"), orgs);
    }

    @Test
    void exportsTheRulesOfTheBusinessModel() throws Exception {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // Rule 802 belongs to business model 71. The list must show 801 alone, and the export must
        // not include 802.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\", \"shownumber\": \"M1\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\"},"
                        + " {\"id\": 71, \"model\": 9001, \"number\": \"Other\", \"name\": \"Other\"}],"
                        + " \"epm_accountmembertree\": [{\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"model\": 9001}],"
                        + " \"eb_bgcontrolrulemain\": [{\"id\": 801, \"model\": 9001, \"bussmodel\": 70, \"periodclassify\": \"1\", \"controltype\": \"1\","
                        + " \"coefficient\": \"1\", \"isbeyond\": \"1\", \"isdefault\": \"0\", \"illustrate\": \"first\", \"accounts\": [{\"account\": 121}], \"dimentions\": [{\"seq\": 1}]},"
                        + " {\"id\": 802, \"model\": 9001, \"bussmodel\": 71, \"periodclassify\": \"1\", \"controltype\": \"4\", \"coefficient\": \"2\","
                        + " \"isbeyond\": \"0\", \"isdefault\": \"0\", \"illustrate\": \"other\", \"dimentions\": [{\"seq\": 1}]}]}",
                "list eb_bgcontrolrulemain", "set model 9001", "item toolbarap export"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        assertTrue(out.contains("billlistap: 1 row(s)") && out.contains("{id=801, showaccount=Cash"), out);
        // The link is searched only after the export step, so no earlier link in the output can
        // match.
        Matcher url = Pattern.compile("configKey=([^&]+)&id=(\\w+)").matcher(out.substring(out.indexOf("> item toolbarap export")));
        assertTrue(url.find(), out);
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = cache.get(url.group(1), url.group(2)).getInputStream(); Workbook book = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            // Row 2, column 1 holds the business model number, the same cell the import template
            // expects.
            assertTrue("AunnalBudget".equals(formatter.formatCellValue(book.getSheetAt(0).getRow(2).getCell(1))));
            Row rule = book.getSheetAt(0).getRow(4);
            StringBuilder text = new StringBuilder();
            // Joins columns 1 to 9 of row 4 with '|'. Empty cells give empty text, so the two
            // blanks sit where the import rows hold the org number and name, and rule 801 has no
            // allotted org. The stored coefficient 1 is formatted as 1.00.
            for (int c = 1; c <= 9; c++) {
                text.append(formatter.formatCellValue(rule.getCell(c))).append('|');
            }
            // the rule of the other business model is not exported
            assertTrue("Cash|A1|明细到月|按月控制|1.00|是|||first|".equals(text.toString()), text.toString());
            // No row 5 means exactly one rule was written.
            assertTrue(book.getSheetAt(0).getRow(5) == null, "one rule");
        }
    }
}
