package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** The business-rule list of a model: rules of the chosen business model, their dependency tree, editing and the relation graph. */
class BizRuleGroupListPlugin2Test {

    @Test
    void listsEditsAndDrawsTheRulesOfTheBusinessModel() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        String[] steps = {
            "user 1",
            "data {\"epm_model\": [{\"id\": 1000000000001, \"number\": \"M1\", \"name\": \"Model\", \"reporttype\": \"1\"}],"
                + " \"eb_businessmodel\": [{\"id\": 1000000000070, \"model\": 1000000000001, \"number\": \"BM\", \"name\": \"Business\"},"
                + " {\"id\": 1000000000071, \"model\": 1000000000001, \"number\": \"BM2\", \"name\": \"Other\"}],"
                + " \"epm_modelmanager\": [{\"id\": 1000000000005, \"model\": 1000000000001, \"user\": 1, \"isroot\": true}],"
                + " \"eb_bizruleset\": [{\"id\": 1000000000101, \"model\": 1000000000001, \"bizctrlrange\": 1000000000070, \"number\": \"R01\", \"name\": \"Rule one\","
                + " \"status\": true, \"ruletype\": \"0\", \"groupid\": 1000000000201, \"successors\": \"1000000000102\"},"
                + " {\"id\": 1000000000102, \"model\": 1000000000001, \"bizctrlrange\": 1000000000070, \"number\": \"R02\", \"name\": \"Rule two\","
                + " \"status\": true, \"ruletype\": \"0\", \"groupid\": 1000000000202},"
                + " {\"id\": 1000000000103, \"model\": 1000000000001, \"bizctrlrange\": 1000000000071, \"number\": \"R03\", \"name\": \"Rule three\","
                + " \"status\": true, \"ruletype\": \"0\"}]}",
            "list eb_bizruleset {\"MODELID\": 1000000000001}",
            "select billlistap", "item toolbarap bar_edit",
            "select billlistap 1000000000101", "item toolbarap bar_edit", "close",
            "select billlistap 1000000000102", "item toolbarap relation_graph"};
        for (String step : steps) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        String open = out.substring(out.indexOf("> list"), out.indexOf("> select"));
        assertTrue(open.contains("nodes root Business [1000000000101 R01 Rule one [1000000000101_1000000000102 R02 Rule two], 1000000000102 R02 Rule two]"), open);
        assertTrue(open.contains("billlistap: 2 row(s)"), open);
        assertFalse(open.contains("R03"), open);
        assertTrue(out.contains("tip: 请选择需要修改的记录。"), out);
        // the editor's tab is keyed by the rule's group
        assertTrue(out.contains("show form eb_rulemanage3 '业务规则-Rule one'"), out);
        assertTrue(out.contains("1000000000201 from"), out);
        String graph = out.substring(out.lastIndexOf("> item toolbarap relation_graph"));
        assertTrue(graph.contains("[eb_relationgraph] open"), graph);
    }
}
