package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustTest;

import org.junit.jupiter.api.Test;

/**
 * The check editor (EbExamineEditPlugin, eb_examine) opened from a category of the check list: two
 * factors picked in the member dialog (ExamineMemberEditPlugin) are written into the formula when
 * the text the formula control returns holds them as {"key"} markers; plain letters are refused; a
 * fixed dimension gets its member field; a factor lacking a member of its data set's other
 * dimensions is refused until the factor dialog (ExamineFormulaEditPlugin) gives it one, picked
 * among the view members; the toolbar's save and the text's reply save the check (the hidden button
 * btnsave that the plug-in clicks runs the save); reopened, the check shows its fixed member again,
 * saves again, and is refused another check's number: it keeps its own. The member dialog's
 * Metric picker lists the chosen account's metrics alone.
 */
public class EbExamineEditTest {

    @Test
    public void factorsFromTheMemberDialogMakeTheSavedFormula() {
        // the business model's id above the int range, as the host's ids are (the factor dialog reads it as a long)
        String out = HostRunner.run(Path.of("."), "data " + OverallBudgetAdjustTest.MODEL.replace("\"id\": 70,", "\"id\": 7000000070,")
                        .replace("\"businessmodel\": 70", "\"businessmodel\": 7000000070")
                        // the reopened formula finds its members by their dimension
                        .replace("\"parent\": 120,", "\"parent\": 120, \"dimension\": 12,").replace("\"parent\": 180,", "\"parent\": 180, \"dimension\": 18,"), "user 1",
                "data {\"eb_examinecategory\": [{\"id\": 600, \"model\": 9001, \"businessmodel\": 7000000070, \"code\": \"C01\","
                        + " \"name\": \"Cash\", \"parent\": 7000000070, \"isleaf\": 1, \"level\": 3}], \"eb_dimensionview\": [{\"id\": 50, \"number\": \"PV\", \"model\": 9001,"
                        + " \"dimension\": 21}], \"eb_viewmember\": [{\"id\": 51, \"number\": \"Project\", \"name\": \"Projects\", \"memberid\": 210,"
                        + " \"view\": 50, \"model\": 9001, \"dimension\": 21, \"isleaf\": false}, {\"id\": 52, \"number\": \"P1\", \"name\": \"Bridge\","
                        + " \"memberid\": 212, \"parent\": 51, \"view\": 50, \"model\": 9001, \"dimension\": 21, \"isleaf\": true, \"dseq\": 1}],"
                        + " \"eb_businessmodel\": [{\"id\": 7000000070, \"number\": \"B1\", \"name\": \"Annual\", \"model\": 9001,"
                        + " \"viewentry\": [{\"view\": 50, \"dimension\": 21}]}]}",
                "list eb_examine {\"appId\": \"bgmd\"}", "tree treeviewap 600", "item toolbarap baradd", "set name \"Travel check\"",
                "set dimsetlist [16]", "set version 161",
                "custom examineformultext membEdit {\"preKey\":\"\",\"currentKey\":\"A\"}", "set account 121", "set metric 181", "item toolbarap barok",
                "custom examineformultext membEdit {\"preKey\":\"A\",\"currentKey\":\"B\"}", "set account 122", "set metric 181", "item toolbarap barok",
                "item toolbarap barsave", "custom examineformultext getNewText A>=B",
                "item toolbarap barsave", "custom examineformultext getNewText {\"A\"}>={\"B\"}",
                "click formuladimedit", "custom examineformultext refreshCache {\"A\"}>={\"B\"}",
                "select entity 1", "click dimensionmember", "tree lefttree 210", "select viewmembers 212", "click btn_sure",
                "cell entryentity acctext 1", "select entity 1", "click dimensionmember", "tree lefttree 210", "select viewmembers 212", "click btn_sure",
                "click btn_save", "item toolbarap barsave", "custom examineformultext getNewText {\"A\"}>={\"B\"}", "dump eb_examine",
                "view page1", "tree treeviewap 600", "link billlistap number 0");
        assertTrue(out.contains("updateText\",\"data\":\"{\\\"A\\\",\\\"Travel|Money\\\"}") && out.contains("公式存在无效字符：AB"), out);
        // the fixed dimension gets its member field; the Project member is still to be given
        assertTrue(out.contains("custom controls [version]") && out.contains("Travel有维度成员待补充，Office有维度成员待补充"), out);
        assertTrue(out.contains("dimsetinfo = Version:161"), out);
        // in the factor dialog each factor takes the view member Bridge for its Project dimension
        assertTrue(out.contains("{id=212, number=P1, name=Bridge, memberid=212}") && out.contains("dimensionid[1] = 212#P1"), out);
        // the factors come back into the text one by one, each in its own braces
        assertTrue(out.contains("updateText\",\"data\":\"{\\\"A\\\",\\\"Travel|Money|Travel|Bridge\\\"},{\\\"B\\\",\\\"Office|Money|Office|Bridge\\\"}\""), out);
        assertFalse(out.contains("已存在"), out);
        // reopened from the list, the fixed dimension's field shows the member kept in dimsetinfo
        assertTrue(out.contains("[eb_examine] Version = 161"), out);
        assertTrue(out.contains("\"formula\":\"\\\"Account|A1,Metric|Money,Account|A1,Project|P1\\\">=\\\"Account|A2,Metric|Money,Account|A2,Project|P1\\\"\""), out);
        // reopened (the front end answers with the keys the page rebuilt) and given Version V2, the check saves again; given another check's number, it is refused
        HostRunner runner = new HostRunner(Path.of("."));
        String again = "";
        for (String step : new String[] {"data {\"eb_examine\": [{\"id\": 700, \"number\": \"X1\", \"name\": \"Other\", \"group\": 600, \"model\": 9001}]}",
                "list eb_examine {\"appId\": \"bgmd\"}", "tree treeviewap 600", "link billlistap number 1", "set version 162", "item toolbarap barsave",
                "custom examineformultext getNewText REPLY", "view page1", "tree treeviewap 600", "link billlistap number 1", "set number \"X1\"",
                "item toolbarap barsave", "custom examineformultext getNewText REPLY", "dump eb_examine"}) {
            runner.step(step.replace("REPLY", again.replaceAll("(?s).*(formult\\d+).*?(formult\\d+).*", "{\"$1\"}>={\"$2\"}")));
            again += runner.takeOutput();
        }
        assertTrue(again.contains("[eb_examine] Version = 162") && again.contains("tip: “编码” 已存在。"), again);
        // the refused check is not stored: it keeps its own number, and X1 stays the other check's
        String dump = again.substring(again.lastIndexOf("> dump"));
        assertTrue(dump.contains("\"number\":\"00001\",\"name\":\"Travel check\"") && dump.indexOf("\"X1\"") == dump.lastIndexOf("\"X1\""), dump);
    }

    @Test
    public void theMetricPickerListsTheChosenAccountsMetricsAlone() {
        String out = HostRunner.run(Path.of("."), "data " + OverallBudgetAdjustTest.MODEL.replace("\"id\": 70,", "\"id\": 7000000070,")
                        .replace("\"businessmodel\": 70", "\"businessmodel\": 7000000070"), "user 1",
                "data {\"eb_examinecategory\": [{\"id\": 600, \"model\": 9001, \"businessmodel\": 7000000070, \"code\": \"C01\", \"name\": \"Cash\","
                        + " \"parent\": 7000000070, \"isleaf\": 1, \"level\": 3}], \"epm_metricmembertree\": [{\"id\": 180, \"number\": \"Metric\", \"model\": 9001,"
                        + " \"isleaf\": false}, {\"id\": 182, \"number\": \"Qty\", \"parent\": 180, \"model\": 9001, \"dseq\": 2}], \"epm_accountmembertree\":"
                        + " [{\"id\": 121, \"number\": \"A1\", \"name\": \"Travel\", \"parent\": 120, \"model\": 9001, \"dataset\": 60, \"entryentity\": [{\"metric\": 181}]}]}",
                "list eb_examine {\"appId\": \"bgmd\"}", "tree treeviewap 600", "item toolbarap baradd",
                "custom examineformultext membEdit {\"preKey\":\"\",\"currentKey\":\"A\"}", "set account 121", "f7 metric");
        // the dialog's filter (the account's metrics) reaches the picker: Qty (182) and the root are left out
        assertTrue(out.contains("[eb_memberf7 list] billlistap: 1 row(s)\n      {id=181, number=Money"), out);
    }
}
