/*
 * Drives a HostRunner through one scripted session: it seeds a model, a business model, a model
 * manager and four chained rules, opens the rule list, selects R02 and opens its relation graph,
 * then sends node actions to the graph's custom control. After each action graphAfter reads the
 * graph model kept in the form's page cache. Every step runs on the same runner in order, so each
 * check sees the graph left by all earlier actions.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/** The relation graph of a rule chain R01 > R02 > R03 > R04, opened from the rule list on R02 and changed by node actions. */
class RelationGraphTest {

    /**
     * Builds one rule row as JSON; the id is the text 100000000010 followed by n, so rule(2,
     * "1000000000103") gives id 1000000000102, number R02 and successor R03. The empty successor
     * of rule 4 ends the chain R01>R02>R03>R04.
     */
    private static String rule(int n, String successor) {
        return "{\"id\": 100000000010" + n + ", \"model\": 1000000000001, \"bizctrlrange\": 1000000000070, \"number\": \"R0" + n
                + "\", \"name\": \"Rule " + n + "\", \"status\": true, \"ruletype\": \"0\", \"successors\": \"" + successor + "\"}";
    }

    /**
     * One runner per test instance; graphAfter and the test method both step it, so output and
     * form state build up across their calls.
     */
    private final HostRunner runner = new HostRunner(Paths.get("."));

    /** The rule numbers drawn after the step, and the links as "source>target" numbers. */
    private String graphAfter(String step) {
        runner.step(step);
        RelationGraphModelPojo graph = JsonUtils.readValue(FormView.find("eb_relationgraph").getPageCache().get("RELATION_GRAPH_MODEL"),
                RelationGraphModelPojo.class);
        // Links name their nodes by id, so this id-to-number table turns each link into a pair
        // such as "R02>R03"; toMap throws if two nodes share an id.
        Map<Object, Object> numbers = graph.getNodes().stream().collect(Collectors.toMap(node -> node.get("id"), node -> node.get("number")));
        List<String> links = graph.getLinks().stream().map(link -> numbers.get(link.get("source")) + ">" + numbers.get(link.get("target")))
                .sorted().collect(Collectors.toList());
        // Both the numbers and the links are sorted, so the text does not depend on node or link
        // order, e.g. "[R02, R03] [R02>R03]".
        return new TreeSet<>(numbers.values().stream().map(String::valueOf).collect(Collectors.toList())) + " " + links;
    }

    @Test
    void expandsHidesAndRemovesRulesOfTheChain() {
        HostData.reset();
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 1000000000001, \"number\": \"M1\", \"name\": \"Model\", \"reporttype\": \"1\"}],"
                        + " \"eb_businessmodel\": [{\"id\": 1000000000070, \"model\": 1000000000001, \"number\": \"BM\", \"name\": \"Business\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 1000000000005, \"model\": 1000000000001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_bizruleset\": [" + rule(1, "1000000000102") + ", " + rule(2, "1000000000103") + ", " + rule(3, "1000000000104")
                        + ", " + rule(4, "") + "]}",
                "list eb_bizruleset {\"MODELID\": 1000000000001}", "select billlistap 1000000000102", "item toolbarap relation_graph"}) {
            runner.step(step);
        }
        String opened = runner.takeOutput();
        assertTrue(opened.contains("[eb_relationgraph] open"), opened);
        // Removing R01 from the graph opened on R02 leaves R02 and R03 and their one link.
        assertEquals("[R02, R03] [R02>R03]", graphAfter("custom customcontrolap NODE_REMOVE_CURRENT 1000000000101"));
        // Expanding later from R03 (id ...103) adds its successor R04.
        assertEquals("[R02, R03, R04] [R02>R03, R03>R04]", graphAfter("custom customcontrolap NODE_LATER_EXPANDE 1000000000103"));
        // Expanding all related nodes of R02 brings R01 back, so the whole chain is drawn.
        assertEquals("[R01, R02, R03, R04] [R01>R02, R02>R03, R03>R04]",
                graphAfter("custom customcontrolap NODE_EXPAND_ALL_RELATED_NODES {\"id\": \"1000000000102\"}"));
        // Hiding unrelated nodes around R01 keeps R01 and its direct successor R02 only.
        assertEquals("[R01, R02] [R01>R02]", graphAfter("custom customcontrolap NODE_HIDE_NO_RELATED_NODES 1000000000101"));
        // Jumping from R01 must open the rule editor with Rule 1 in its title.
        runner.step("custom customcontrolap NODE_JUMP_TO_BIZ_RULE 1000000000101");
        String jump = runner.takeOutput();
        assertTrue(jump.contains("show form eb_rulemanage3 '业务规则-Rule 1'"), jump);
    }
}
