package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

/**
 * The mobile view of a report of an approval-bill entry: its org F7 holds the bill's org among the
 * template's orgs; an org outside them is refused and the previous one restored.
 */
public class MobReportDetailPluginTest {

    /** Approval-bill entry 51's report of the template (org 1000000000102 of the bill) after the steps before, then the steps. */
    private static String open(String template, String[] before, String... steps) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"rowNames\":[\"Sales\"],\"colNames\":[\"Money\"],\"dimensions\":[\"Account\",\"Metric\"],\"members\":[[[\"A1\",\"Money\"]]]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // member ids above the int range, as the host's are
        String data = ReportPreparationListPluginTest.DATA.replaceAll("\"(id|parent|entity)\":(10[0-2])([,}])", "\"$1\":1000000000$2$3")
                .replace("\"epm_upgrade_log\"", "\"eb_mobreportconfig\":[{\"id\":1500,\"template\":900,\"mobconfig\":\""
                        + Base64.getEncoder().encodeToString(zipped.toByteArray()) + "\"}],\"epm_upgrade_log\"");
        String[] all = new String[steps.length + before.length + 6];
        all[0] = "data " + data;
        all[1] = "data {\"epm_entitymembertree\":[{\"id\":1000000000103,\"number\":\"E3\",\"name\":\"Org 3\",\"model\":1}]}";
        all[2] = "sql " + ReportPreparationListPluginTest.SQL.replace(" 100,", " 1000000000100,")
                + " insert into t_eb_approvebillentry (fid, fentryid, ftempid) values (1, 51, 900);";
        all[3] = "user 7";
        all[4] = "data {\"eb_templateentity\":[{\"id\":900,\"number\":\"T1\",\"name\":\"Sales plan\",\"model\":1,\"templatetype\":\"1\",\"data\":"
                + com.alibaba.fastjson.JSON.toJSONString(template) + "}]}";
        System.arraycopy(before, 0, all, 5, before.length);
        all[5 + before.length] = "open eb_mobreportdetail {\"pkid\": 51, \"KEY_MODEL_ID\": 1, \"period\": 301, \"version\": 401, \"datatype\": 501,"
                + " \"approveOrgId\": 1000000000102, \"sourceid\": 700, \"rptProcessType\": \"report\"}";
        System.arraycopy(steps, 0, all, 6 + before.length, steps.length);
        return HostRunner.run(Path.of("."), all);
    }

    @Test
    public void billsOrgIsShownAndAnOrgOutsideTheTemplateRefused() throws Exception {
        String out = open(ReportPreparationListPluginTest.template(), new String[0], "set ebf7_org 1000000000103");
        assertTrue(out.contains("ebf7_org = 1000000000102") && out.contains("error: 无维度成员Org 3的成员权限或该成员不在模板设置范围内")
                && out.endsWith("ebf7_org = 1000000000102\n  [eb_mobreportdetail] update mobtableap\n"), out);
    }

    /**
     * Page dims past the first two (Entity, Version) are chosen in the "more" dialog with the amount unit: the data type
     * is fixed, an audit trail outside the template's members is refused, and the chosen one is queried when the dialog returns.
     */
    @Test
    public void moreDialogChoosesTheOtherPageMembers() throws Exception {
        String page = "{\"dimension\":{\"dSeq\":0,\"number\":\"%s\"},\"members\":[%s]}";
        String member = "{\"isLeaf\":true,\"name\":\"%1$s\",\"number\":\"%1$s\",\"propertyValueEntries\":[],\"scope\":10}";
        String pages = String.format(page, "Version", String.format(member, "V1")) + "," + String.format(page, "DataType", String.format(member, "Budget"))
                + "," + String.format(page, "AuditTrail", String.format(member, "EntityInput") + "," + String.format(member, "AdjInput"));
        String template = ReportPreparationListPluginTest.template().replace("\"scope\":50}]}]", "\"scope\":50}]}," + pages + "]")
                .replaceAll(",\\{\"dimension\":\\{\"dSeq\":0,\"number\":\"(Version|DataType)\"},\"member\":\\{[^}]*}}", "");
        String out = open(template, new String[] {"data {\"epm_dimension\":[{\"id\":17,\"number\":\"AuditTrail\",\"name\":\"AuditTrail\",\"model\":1,\"dseq\":7,"
                + "\"membermodel\":\"epm_audittrialmembertree\"}],\"epm_audittrialmembertree\":[{\"id\":1000000000700,\"number\":\"AuditTrails\",\"name\":\"Trails\","
                + "\"model\":1},{\"id\":1000000000701,\"number\":\"EntityInput\",\"model\":1,\"parent\":1000000000700},{\"id\":1000000000702,"
                + "\"number\":\"AdjInput\",\"model\":1,\"parent\":1000000000700}]}",
                "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"Metric\",\"AuditTrail\"],\"cells\":"
                        + "[[\"E2\",\"A1\",\"FY2026\",\"V1\",\"Budget\",\"Money\",\"AdjInput\",9]]}"},
                "click f7_flex_more", "set audittrail 1000000000700", "set unitap 1000", "click btn_ok", "set audittrail 1000000000702", "click btn_ok");
        assertTrue(out.contains("enable false [datatype]") && out.contains("audittrail = 1000000000701")
                && out.contains("error: 无维度成员Trails的成员权限或该成员不在模板设置范围内") && out.contains("error: 维度AuditTrail不能为空")
                && out.contains("closed, returns"), out);
        String olap = FormView.find("eb_mobreportdetail").getPageCache().get("olapDatas");
        assertTrue(SerializationUtils.deSerializeFromBase64(olap).toString().contains("=9"), olap);
    }

    /** A cell is shown in the format of its own metric, though a rate metric's number (Bud) is part of another of its members (Budget). */
    @Test
    public void cellIsFormattedByItsOwnMetric() throws Exception {
        open(ReportPreparationListPluginTest.template(), new String[] {
                "data {\"epm_metricmembertree\":[{\"id\":602,\"number\":\"Bud\",\"name\":\"Bud\",\"model\":1,\"datatype\":\"3\"}]}",
                "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"Metric\"],\"cells\":"
                        + "[[\"E2\",\"A1\",\"FY2026\",\"V1\",\"Budget\",\"Money\",9]]}"});
        MobTable table = FormView.find("eb_mobreportdetail").getControl("mobtableap");
        FormView.takeLog();
        // the host builds the table's rows on its columns when it shows the page
        table.refresh(Arrays.asList(new MobTableColumn("rowitem", "rowitem"), new MobTableColumn("colitem1", "colitem1")));
        String rows = FormView.takeLog().toString();
        assertTrue(rows.contains("{rowitem=Sales, colitem1=9.00}"), rows);
    }
}
