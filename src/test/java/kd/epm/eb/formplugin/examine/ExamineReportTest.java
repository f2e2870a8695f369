/*
 * Opens the check report on a result id and checks the rows built from the stored result JSON. A
 * shared helper resets the host data and loads one model with two Account members, one check and
 * result 300 holding two cells. It then opens the form with the model id, result id, model name
 * and report number as custom parameters. The third test instead runs a HostRunner script from the
 * check list through the report to its detail form.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * A check report (ExamineReportPlugin): one row per check of the run, its left and right sides summed
 * over the checked cells, failed when any cell fails; a run that was deleted is reported as gone.
 */
public class ExamineReportTest {

    /**
     * Each call clears and reloads the same data, so the tests do not depend on their order; only
     * resultId varies, and 301 names no stored result.
     */
    private static FormView open(long resultId) {
        HostData.reset();
        FormView.reset();
        // Cell one has left 10 and right 10 with check true; cell two has left 5 and right 7 with
        // check false. The formula compares Account A1 with Account A2, and the deviation is 0.5.
        HostData.loadJsonText("{\"epm_model\": [{\"id\": 1, \"number\": \"M1\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"epm_dimension\": [{\"id\": 12, \"model\": 1, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\"}],"
                + " \"epm_accountmembertree\": [{\"id\": 1201, \"model\": 1, \"dimension\": 12, \"number\": \"A1\", \"name\": \"Cash\"},"
                + " {\"id\": 1202, \"model\": 1, \"dimension\": 12, \"number\": \"A2\", \"name\": \"Bank\"}],"
                + " \"eb_examine\": [{\"id\": 70, \"model\": 1, \"number\": \"EX1\", \"formula\": \"\\\"Account|A1\\\"=\\\"Account|A2\\\"\"}],"
                + " \"eb_examineresult\": [{\"id\": 300, \"result\": \"{\\\"source\\\":\\\"3\\\",\\\"results\\\":[{\\\"reportId\\\":500,"
                + "\\\"examineId\\\":70,\\\"examineNumber\\\":\\\"EX1\\\",\\\"examineName\\\":\\\"Balance\\\",\\\"examineFormula\\\":\\\"\\\\\\\"Account|A1\\\\\\\"=\\\\\\\"Account|A2\\\\\\\"\\\",\\\"deviation\\\":0.5,"
                + "\\\"entrys\\\":[{\\\"left\\\":10,\\\"right\\\":10,\\\"check\\\":true},{\\\"left\\\":5,\\\"right\\\":7,\\\"check\\\":false}]}]}\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_examinereport");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_examinereport");
        config.getControlTypes().put("toolbarap", "Control");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("rowid", "code", "name", "formula", "symbol", "tolerance",
                "checkinfluence", "leftresult", "rightresult", "result"));
        parameter.setFormConfig(config);
        parameter.setCustomParam("KEY_MODEL_ID", 1L);
        parameter.setCustomParam("resultid", resultId);
        parameter.setCustomParam("model_name", "M1");
        parameter.setCustomParam("examine_report_num", "R1");
        parameter.addCustPlugin(ExamineReportPlugin.class.getName());
        return FormView.show(parameter, null);
    }

    @Test
    public void sumsTheSidesAndFailsOnAFailedCell() {
        FormView page = open(300L);
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        // The row id joins the report id and the check id with an underscore: reportId 500 and
        // examineId 70 give 500_70.
        assertEquals("500_70", page.getModel().getValue("rowid", 0));
        // The sides are compared as BigDecimal with compareTo, so scale does not matter: left is
        // 10 + 5 = 15 and right is 10 + 7 = 17.
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(String.valueOf(page.getModel().getValue("leftresult", 0)))));
        assertEquals(0, new BigDecimal("17").compareTo(new BigDecimal(String.valueOf(page.getModel().getValue("rightresult", 0)))));
        // One failing cell, the second with check false, is enough to give the row the fail text.
        assertEquals("不通过", page.getModel().getValue("result", 0));
    }

    @Test
    public void aDeletedRunIsReportedAsGone() {
        // Drains the log before opening, so the later read holds only the messages written by this
        // open.
        FormView.takeLog();
        FormView page = open(301L);
        // Result 301 does not exist, so no rows are built and the log carries the deleted-report
        // tip.
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));
        assertTrue(String.join("\n", FormView.takeLog()).contains("该报告数据已被删除"));
    }

    /** From the check list to a run's report and its detail (ExamineReportDetailPlugin): each cell shows its factors' values. */
    @Test
    public void theDetailShowsTheFactorValuesOfEachCell() {
        // The cell's data gives factor A the value 5 and factor B the value 7; the detail shows
        // these values under the member names Cash and Bank.
        JSONObject cell = JSON.parseObject("{\"left\":5,\"right\":7,\"check\":false,\"data\":{\"A\":{\"value\":5},\"B\":{\"value\":7}}}");
        // The result is built as a JSONObject, its cells are added with put, and it is serialized
        // once with toJSONString, so no JSON string has to be hand-escaped inside another.
        JSONObject result = JSON.parseObject("{\"source\":\"3\",\"results\":[{\"reportId\":500,\"examineId\":70,\"examineName\":\"Balance\","
                + "\"examineFormula\":\"\\\"Account|A1\\\"=\\\"Account|A2\\\"\",\"deviation\":0.5}]}");
        result.getJSONArray("results").getJSONObject(0).put("entrys", Arrays.asList(cell));
        JSONObject data = JSON.parseObject("{\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"reporttype\": \"4\"}],"
                + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 1, \"name\": \"Annual\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"epm_dimension\": [{\"id\": 12, \"model\": 1, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\"}],"
                + " \"epm_accountmembertree\": [{\"id\": 1201, \"model\": 1, \"dimension\": 12, \"number\": \"A1\", \"name\": \"Cash\"},"
                + " {\"id\": 1202, \"model\": 1, \"dimension\": 12, \"number\": \"A2\", \"name\": \"Bank\"}],"
                + " \"eb_examine\": [{\"id\": 70, \"model\": 1, \"businessmodel\": 70, \"group\": 70, \"number\": \"EX1\", \"status\": \"1\"}],"
                + " \"eb_examinecheck\": [{\"id\": 400, \"model\": 1, \"result\": 300, \"report\": \"500\", \"creater\": 1, \"createdate\": \"2026-03-10 08:00:00\"}]}");
        data.put("eb_examineresult", Arrays.asList(JSON.parseObject("{\"id\": 300}").fluentPut("result", result.toJSONString())));
        // The script lists the checks of bgmd, selects check 70 and opens its check report. It
        // follows the code link of row 0 and presses detail with no row selected. It then selects
        // row 0 and presses detail again.
        String out = HostRunner.run(Path.of("."), "user 1", "data " + data.toJSONString(), "list eb_examine {\"appId\": \"bgmd\"}",
                "select billlistap 70", "item toolbarap barcheckreport", "link entryentity code 0", "item toolbarap btn_detail",
                "select entryentity 0", "item toolbarap btn_detail");
        // The first detail press must give the select tip, and the second must show the detail
        // form.
        assertTrue(out.contains("tip: 请选中勾稽报告。") && out.contains("show form eb_examinereportdetail"), out);
        // Values are shown with six decimals: 5 as 5.000000 beside {Cash} and 7 as 7.000000 beside
        // {Bank}.
        assertTrue(out.contains("{Cash}: 5.000000") && out.contains("{Bank}: 7.000000"), out);
    }
}
