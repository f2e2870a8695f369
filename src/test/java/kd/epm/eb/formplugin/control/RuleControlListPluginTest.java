package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** Deleting control rules from their list: the selected rule goes with its allotted orgs, after a confirm; nothing selected is refused. */
class RuleControlListPluginTest {

    @Test
    void deletesTheSelectedRuleWithItsOrgs() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        String rule = "\"model\": 9001, \"bussmodel\": 70, \"periodclassify\": \"1\", \"isdefault\": \"0\", \"dimentions\": [{\"seq\": 1}]";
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
        String rules = out.substring(out.indexOf("> dump eb_bgcontrolrulemain"), out.indexOf("> dump eb_ocntrolrule_allotorg"));
        assertTrue(rules.contains("\"id\":802") && !rules.contains("\"id\":801"), rules);
        String orgs = out.substring(out.indexOf("> dump eb_ocntrolrule_allotorg"));
        assertTrue(orgs.contains("\"id\":902") && !orgs.contains("\"id\":901"), orgs);
    }
}
