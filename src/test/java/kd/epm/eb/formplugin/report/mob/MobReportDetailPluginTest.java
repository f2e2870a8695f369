package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

/**
 * The mobile view of a report of an approval-bill entry: its org F7 holds the bill's org among the
 * template's orgs; an org outside them is refused and the previous one restored.
 */
public class MobReportDetailPluginTest {

    @Test
    public void billsOrgIsShownAndAnOrgOutsideTheTemplateRefused() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"rowNames\":[\"Sales\"],\"colNames\":[\"Money\"],\"dimensions\":[\"Account\",\"Metric\"],\"members\":[[[\"A1\",\"Money\"]]]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // member ids above the int range, as the host's are
        String data = ReportPreparationListPluginTest.DATA.replaceAll("\"(id|parent|entity)\":(10[0-2])([,}])", "\"$1\":1000000000$2$3")
                .replace("\"epm_upgrade_log\"", "\"eb_mobreportconfig\":[{\"id\":1500,\"template\":900,\"mobconfig\":\""
                        + Base64.getEncoder().encodeToString(zipped.toByteArray()) + "\"}],\"epm_upgrade_log\"");
        String out = HostRunner.run(Path.of("."), "data " + data, "data {\"epm_entitymembertree\":[{\"id\":1000000000103,\"number\":\"E3\",\"name\":\"Org 3\",\"model\":1}]}",
                "sql " + ReportPreparationListPluginTest.SQL.replace(" 100,", " 1000000000100,")
                        + " insert into t_eb_approvebillentry (fid, fentryid, ftempid) values (1, 51, 900);",
                "user 7", "data {\"eb_templateentity\":[{\"id\":900,\"number\":\"T1\",\"name\":\"Sales plan\",\"model\":1,\"templatetype\":\"1\",\"data\":"
                        + com.alibaba.fastjson.JSON.toJSONString(ReportPreparationListPluginTest.template()) + "}]}",
                "open eb_mobreportdetail {\"pkid\": 51, \"KEY_MODEL_ID\": 1, \"period\": 301, \"version\": 401, \"datatype\": 501,"
                        + " \"approveOrgId\": 1000000000102, \"sourceid\": 700, \"rptProcessType\": \"report\"}",
                "set ebf7_org 1000000000103");
        assertTrue(out.contains("ebf7_org = 1000000000102") && out.contains("error: 无维度成员Org 3的成员权限或该成员不在模板设置范围内")
                && out.endsWith("ebf7_org = 1000000000102\n  [eb_mobreportdetail] update mobtableap\n"), out);
    }
}
