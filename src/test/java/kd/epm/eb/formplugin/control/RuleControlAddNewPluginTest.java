/*
 * Runs the add-rule form, first opened directly and then from the list. The first scenario keeps
 * every field fixed and changes only the coefficient between saves, so each refusal can come only
 * from the coefficient. The second edits rule 802 and then adds a rule with a custom dimension
 * member, reading the list rows after each save.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** A new control rule of a business model: a coefficient outside (0, 9.99] is refused, typed as a whole number too; a good one saves the rule with its account. */
class RuleControlAddNewPluginTest {

    @Test
    void savesARuleWithAValidCoefficient() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // 0.00 is the excluded lower bound, 10 is a whole number above 9.99, and 9.99 is the
        // largest accepted value. The good value comes last because a successful save closes the
        // form.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"1\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\"}],"
                        + " \"epm_dimension\": [{\"id\": 12, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 9001, \"issysdimension\": true}],"
                        + " \"epm_accountmembertree\": [{\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"model\": 9001, \"dimension\": 12, \"isleaf\": true}]}",
                "open eb_addbgcontrolrule {\"model\": \"9001\", \"pageState\": \"add\", \"bussmodel\": \"70\"}",
                "set mulquota [121]", "set periodclassify \"1\"", "set controltype \"4\"", "set isbeyond \"1\"",
                "set coefficient 0.00", "click bar_save",
                "set coefficient 10", "click bar_save",
                "set coefficient 9.99", "click bar_save", "dump eb_bgcontrolrulemain"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // The slice runs from the first bad coefficient up to the good one, so it covers both
        // refused saves. split with limit -1 gives matches plus one, so a length of 3 means the
        // refusal message appears twice. The absence of return data means the form never closed.
        String refused = out.substring(out.indexOf("> set coefficient 0.00"), out.indexOf("> set coefficient 9.99"));
        assertTrue(refused.split("请按要求填写“柔性系数”。", -1).length == 3 && !refused.contains("return data"), refused);
        // The controltype combo must be filled with item 1 first.
        assertTrue(out.contains("controltype: combo items [1=按月控制"), out);
        String saved = out.substring(out.indexOf("> set coefficient 9.99"));
        // On a new rule the form closes returning addSuccess to its caller; the edit below expects
        // editSuccess instead.
        assertTrue(saved.contains("closed, returns addSuccess"), saved);
        // The saved row must keep 9.99 and business model 70, store account 121 as a string, and
        // show Cash as its account name.
        assertTrue(saved.contains("\"controltype\":\"4\",\"periodclassify\":\"1\",\"coefficient\":9.99") && saved.contains("\"bussmodel\":70")
                && saved.contains("\"showaccount\":\"Cash\",\"accounts\":[{") && saved.contains("\"account\":\"121\""), saved);
    }

    /** From the list: a rule edited keeps its id with the new coefficient; a rule added with a member of the business model's
     *  custom dimension (its slot userdefined1) is listed with the others and that member. */
    @Test
    void editsAndAddsFromTheList() {
        // Shared tail of rule 802's JSON, including its closing brace; it is appended after the
        // rule's accounts.
        String rule = ", \"model\": 9001, \"bussmodel\": 70, \"periodclassify\": \"1\", \"controltype\": \"4\", \"coefficient\": \"2\", \"dimentions\": [{\"seq\": 1}]}";
        String out = HostRunner.run(Paths.get("."), "user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\"}],"
                        + " \"epm_dimension\": [{\"id\": 13, \"number\": \"Project\", \"name\": \"Project\", \"model\": 9001, \"issysdimension\": false}],"
                        + " \"eb_bgmcontroldimension\": [{\"id\": 91, \"model\": 9001, \"businessmodel\": 70, \"entryentity\": [{\"dimensionid\": 13}]}],"
                        + " \"epm_userdefinedmembertree\": [{\"id\": 131, \"number\": \"PX\", \"name\": \"Bridge\", \"model\": 9001, \"dimension\": 13, \"isleaf\": true}],"
                        + " \"epm_accountmembertree\": [{\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"model\": 9001, \"isleaf\": true},"
                        + " {\"id\": 122, \"number\": \"A2\", \"name\": \"Bank\", \"model\": 9001, \"isleaf\": true}],"
                        + " \"eb_bgcontrolrulemain\": [{\"id\": 802, \"accounts\": [{\"account\": 121}]" + rule + "]}",
                "list eb_bgcontrolrulemain", "set model 9001", "select billlistap 802", "item toolbarap baredit", "view eb_addbgcontrolrule",
                "set coefficient 3.00", "click bar_save", "item toolbarap baradd", "view eb_addbgcontrolrule", "set mulquota [122]", "set userdefined1 131",
                "set periodclassify \"1\"", "set controltype \"1\"", "set isbeyond \"1\"", "set coefficient 1.50", "click bar_save");
        // The text between the edit's coefficient and the add button covers only the edit save.
        String edited = out.substring(out.indexOf("> set coefficient 3.00"), out.indexOf("> item toolbarap baradd"));
        assertTrue(edited.contains("closed, returns editSuccess") && edited.contains("{id=802, showaccount=Cash") && edited.contains("coefficient=3.00"), edited);
        String added = out.substring(out.indexOf("> set coefficient 1.50"));
        // The list must hold two rows, 802 and the new rule. show1=Bridge is the name of member
        // 131, which was set into userdefined1, the slot of Project, the only dimension in
        // business model 70's control list.
        assertTrue(added.contains("billlistap: 2 row(s)") && added.contains("showaccount=Bank, showorgrange=null, controltype=1, coefficient=1.50")
                && added.contains("show1=Bridge"), added);
    }
}
