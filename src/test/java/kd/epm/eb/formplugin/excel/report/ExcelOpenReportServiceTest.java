package kd.epm.eb.formplugin.excel.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;

/**
 * The Excel add-in opens a report (first refresh), its service made with the request as the
 * add-in's API does: the report of the template is made on the Excel form view, and loading it
 * stops at the spreadsheet library's licence, for which no key is shipped; a template that does not
 * exist opens nothing.
 */
public class ExcelOpenReportServiceTest {

    @Test
    public void openingAReportStopsAtTheSpreadsheetLicence() {
        String out = HostRunner.run(Path.of("."), "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"eb_templateentity\":[{\"id\":900,\"number\":\"T1\",\"name\":\"Sales plan\",\"model\":1,\"templatetype\":\"1\"}]}", "user 1",
                "call kd.epm.eb.formplugin.excel.report.ExcelOpenReportService pluginExcelFirstRefreshData {\"pageCacheId\": \"x1\","
                + " \"baseInfo\": {\"modelId\": 1, \"orgId\": 101, \"processId\": 1001, \"processType\": \"report\", \"taskProcessId\": 710, \"templateId\": 900}}",
                "call kd.epm.eb.formplugin.excel.report.ExcelOpenReportService pluginExcelFirstRefreshData {\"pageCacheId\": \"x2\", \"baseInfo\": {\"templateId\": 999}}");
        assertTrue(out.contains("Invalid license key") || out.contains("Could not initialize class kd.epm.eb.ebSpread.util.SpreadUtils"), out);
        // a template that does not exist opens no report: the entry point returns null
        assertTrue(out.endsWith("999}}\nnull\n"), out);
    }
}
