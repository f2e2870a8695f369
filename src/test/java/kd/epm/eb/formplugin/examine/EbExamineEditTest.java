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
 * the text the formula control returns holds them as {"key"} markers; plain letters are refused.
 */
public class EbExamineEditTest {

    @Test
    public void factorsFromTheMemberDialogMakeTheSavedFormula() {
        String out = HostRunner.run(Path.of("."), "data " + OverallBudgetAdjustTest.MODEL, "user 1",
                "data {\"eb_examinecategory\": [{\"id\": 600, \"model\": 9001, \"businessmodel\": 70, \"code\": \"C01\", \"name\": \"Cash\","
                        + " \"parent\": 70, \"isleaf\": 1, \"level\": 3}]}",
                "list eb_examine {\"appId\": \"bgmd\"}", "tree treeviewap 600", "item toolbarap baradd", "set name \"Travel check\"",
                "custom examineformultext membEdit {\"preKey\":\"\",\"currentKey\":\"A\"}", "set account 121", "set metric 181", "item toolbarap barok",
                "custom examineformultext membEdit {\"preKey\":\"A\",\"currentKey\":\"B\"}", "set account 122", "set metric 181", "item toolbarap barok",
                "item toolbarap barsave", "custom examineformultext getNewText A>=B",
                "item toolbarap barsave", "custom examineformultext getNewText {\"A\"}>={\"B\"}", "op save", "dump eb_examine");
        assertTrue(out.contains("updateText\",\"data\":\"{\\\"A\\\",\\\"Travel|Money\\\"}") && out.contains("公式存在无效字符：AB"), out);
        assertFalse(out.contains("已存在"), out);
        assertTrue(out.contains("\"formula\":\"\\\"Account|A1,Metric|Money\\\">=\\\"Account|A2,Metric|Money\\\"\""), out);
    }
}
