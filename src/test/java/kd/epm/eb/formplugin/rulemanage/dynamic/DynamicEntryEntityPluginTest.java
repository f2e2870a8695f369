/*
 * Drives a single HostRunner one step at a time, from the rule list through the relation graph to
 * the dynamic entry page, then checks both the captured output and the view registry. There are
 * two eb_reportprocess rows for template T01: 710 for entity 151 (East) and 711 for entity 152
 * (West). Pressing btnok first with rows 0 and 1 selected, then with row 1 alone, is meant to show
 * the refusal tip and then open West's report.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.HostData;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;

/** The relation graph's dimension combinations listed in the dynamic entry page: one row picked opens its report, two are refused. */
class DynamicEntryEntityPluginTest {

    @Test
    void returnsThePickedCombination() {
        // HostData is a shared static store, so it is cleared first to keep rows from other tests
        // out of this one.
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // The custom event passes the rule id "300" as a string. Each later step works on the page
        // opened by the step before it, so the order of the steps cannot change.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"M1\"}], \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 1, \"number\": \"B1\", \"name\": \"Business\"}],"
                        + " \"eb_bizruleset\": [{\"id\": 300, \"model\": 1, \"bizctrlrange\": 70, \"number\": \"R01\", \"name\": \"Rule one\", \"status\": true, \"ruletype\": \"0\"}],"
                        + " \"epm_entitymembertree\": [{\"id\": 151, \"number\": \"E1\", \"name\": \"East\", \"model\": 1}, {\"id\": 152, \"number\": \"E2\", \"name\": \"West\", \"model\": 1}],"
                        + " \"eb_templateentity\": [{\"id\": 700, \"number\": \"T01\", \"name\": \"Cash plan\", \"model\": 1}],"
                        + " \"eb_reportprocess\": [{\"id\": 710, \"template\": 700, \"entity\": 151}, {\"id\": 711, \"template\": 700, \"entity\": 152}]}",
                "list eb_bizruleset {\"MODELID\": 1}", "select billlistap 300", "item toolbarap relation_graph", "view eb_relationgraph",
                "custom customcontrolap RULE_SELECT_DIMENSION_COMBINATION {\"id\": \"300\"}", "view eb_dynamic_entry_entity",
                "select entryentity 0 1", "click btnok", "select entryentity 1", "click btnok"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // Row 1 of the listed combinations shows the entity West, and the two-row pick was
        // answered with the one-record tip instead of a report.
        assertTrue(out.contains("entityName[1] = West") && out.contains("tip: 最多只允许选择一条记录"), out);
        assertTrue(out.contains("show form eb_reportprocess"), out);
        // FormView.find returns the shown report form. Its show parameter is a BillShowParameter
        // whose pk is 711, the report process row of entity 152, which is the one picked.
        assertEquals(711L, (Long) ((BillShowParameter) FormView.find("eb_reportprocess").getFormShowParameter()).getPkId());
    }
}
