package kd.epm.eb.formplugin.excel.report;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;

/**
 * The Excel add-in opens a report (first refresh): the report of the template is made on the Excel
 * form view, and loading it stops at the spreadsheet library's licence, for which no key is shipped.
 */
public class ExcelOpenReportServiceTest {

    @Test
    public void openingAReportStopsAtTheSpreadsheetLicence() {
        HostData.reset();
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"eb_templateentity\":[{\"id\":900,\"number\":\"T1\",\"name\":\"Sales plan\",\"model\":1,\"templatetype\":\"1\"}]}");
        ExcelOpenReportParams params = JSON.parseObject("{\"pageCacheId\": \"x1\", \"baseInfo\": {\"modelId\": 1, \"orgId\": 101,"
                + " \"processId\": 1001, \"processType\": \"report\", \"taskProcessId\": 710, \"templateId\": 900}}", ExcelOpenReportParams.class);
        ExcelOpenReportService service = new ExcelOpenReportService(params);
        Throwable refused = assertThrows(Throwable.class, () -> service.pluginExcelFirstRefreshData(params));
        while (refused.getCause() != null) {
            refused = refused.getCause();
        }
        assertTrue(String.valueOf(refused.getMessage()).contains("license"), String.valueOf(refused));
        assertTrue(service.getReportPlugin().getView().getPageCache().get("current_rpt") == null);
    }
}
