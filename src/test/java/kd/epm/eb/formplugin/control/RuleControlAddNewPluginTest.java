package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** A new control rule of a business model: a coefficient outside (0, 9.99] is refused; a good one saves the rule with its account. */
class RuleControlAddNewPluginTest {

    @Test
    void savesARuleWithAValidCoefficient() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"1\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\"}],"
                        + " \"epm_dimension\": [{\"id\": 12, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 9001, \"issysdimension\": true}],"
                        + " \"epm_accountmembertree\": [{\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"model\": 9001, \"dimension\": 12, \"isleaf\": true}]}",
                "open eb_addbgcontrolrule {\"model\": \"9001\", \"pageState\": \"add\", \"bussmodel\": \"70\"}",
                "set mulquota [121]", "set periodclassify \"1\"", "set controltype \"4\"", "set isbeyond \"1\"",
                "set coefficient 0.00", "click bar_save",
                "set coefficient 10.00", "click bar_save",
                "set coefficient 9.99", "click bar_save", "dump eb_bgcontrolrulemain"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        String refused = out.substring(out.indexOf("> set coefficient 0.00"), out.indexOf("> set coefficient 9.99"));
        assertTrue(refused.split("请按要求填写“柔性系数”。", -1).length == 3 && !refused.contains("return data"), refused);
        assertTrue(out.contains("controltype: combo items [1=按月控制"), out);
        String saved = out.substring(out.indexOf("> set coefficient 9.99"));
        assertTrue(saved.contains("closed, returns addSuccess"), saved);
        assertTrue(saved.contains("\"controltype\":\"4\",\"periodclassify\":\"1\",\"coefficient\":9.99") && saved.contains("\"bussmodel\":70")
                && saved.contains("\"showaccount\":\"Cash\",\"accounts\":[{") && saved.contains("\"account\":\"121\""), saved);
    }
}
