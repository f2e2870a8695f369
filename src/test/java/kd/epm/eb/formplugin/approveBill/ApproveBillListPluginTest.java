package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.runner.HostRunner;

import org.junit.jupiter.api.Test;

/**
 * The approval-bill list (eb_approvebill): without a model chosen it stays empty and asks for one;
 * the "updata" item links a report process that names no bill to the bill of its org, dimensions
 * and template, and a second run, with no such process left that has a bill, reports a failure.
 */
public class ApproveBillListPluginTest {

    private static final String DATA = "{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"Model 1\",\"reporttype\":\"1\"}],\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7,\"isroot\":true}],\"eb_approvebill\":[{\"id\":50,\"billno\":\"AB-1\",\"billstatus\":\"B\",\"modelid\":1,\"eborgid\":101,\"dim_version\":401,\"dim_datatype\":501,\"dim_period\":301,\"entryentity\":[{\"id\":51,\"tempid\":900}]}],\"eb_reportprocess\":[{\"id\":1001,\"model\":1,\"entity\":101,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"2\"},{\"id\":1002,\"model\":1,\"entity\":102,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"1\"}]}";

    @Test
    public void upgradeLinksOldReportsToTheirBills() {
        String out = HostRunner.run(Path.of("."), "data " + DATA, "user 7", "list eb_approvebill",
                "item _toolbar_ updata", "dump eb_reportprocess", "item _toolbar_ updata");
        String list = out.substring(0, out.indexOf("> item"));
        String first = out.substring(out.indexOf("> item"), out.indexOf("> dump"));
        String dump = out.substring(out.indexOf("> dump"), out.lastIndexOf("> item"));
        String second = out.substring(out.lastIndexOf("> item"));
        assertTrue(list.contains("tip: 请选择体系") && list.contains("billlistap: 0 row(s)"), out);
        assertTrue(first.contains("success: 升级成功"), out);
        assertTrue(dump.contains("\"id\":1001,") && dump.contains("\"approvebill\":50}")
                && dump.contains("\"status\":\"1\"}]"), out);
        assertTrue(second.contains("tip: 升级失败,无旧数据或查看日志"), out);
    }

    @Test
    public void aModelChosenInTheFilterListsItsBillsMineOrAll() {
        String bills = "{\"epm_model\":[{\"id\":2,\"number\":\"M2\",\"name\":\"Model 2\",\"reporttype\":\"1\"}],"
                + "\"eb_rptscheme\":[{\"id\":700,\"number\":\"S1\",\"name\":\"Annual scheme\",\"model\":1}],"
                + "\"wf_task\":[{\"id\":90,\"businesskey\":\"50\",\"processstatus\":\"1\",\"currentnodename\":\"Review\",\"participantname\":\"Ann\"}],"
                + "\"eb_approvebill\":[{\"id\":52,\"billno\":\"AB-2\",\"billstatus\":\"A\",\"modelid\":1,\"createrid\":8,\"source_id\":700},"
                + "{\"id\":53,\"billno\":\"AB-3\",\"billstatus\":\"A\",\"modelid\":2,\"createrid\":7}]}";
        String out = HostRunner.run(Path.of("."), "data " + DATA.replace("\"modelid\":1,", "\"modelid\":1,\"createrid\":7,"), "data " + bills,
                "user 7", "list eb_approvebill", "filter 1 userperm=2", "filter 1 userperm=1", "filter 2 userperm=2");
        String all = out.substring(out.indexOf("> filter 1 userperm=2"), out.indexOf("> filter 1 userperm=1"));
        String mine = out.substring(out.indexOf("> filter 1 userperm=1"), out.indexOf("> filter 2"));
        // the user manages model 1 only: "all" on model 2 falls back to the user's own bills
        String other = out.substring(out.indexOf("> filter 2"));
        assertTrue(all.contains("billlistap: 2 row(s)") && all.contains("billno=AB-1") && all.contains("billno=AB-2"), out);
        // the bill under approval names its next node and participant, a bill of a scheme the scheme's name
        assertTrue(all.contains("handlertext=Review / Ann") && all.contains("sourcename=Annual scheme"), out);
        assertTrue(mine.contains("billlistap: 1 row(s)") && mine.contains("billno=AB-1"), out);
        assertTrue(other.contains("billlistap: 1 row(s)") && other.contains("billno=AB-3"), out);
    }
}
