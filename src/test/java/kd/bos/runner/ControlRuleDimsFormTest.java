/*
 * Runs the control-rule dimension form through the host runner from text steps. A data step loads
 * one custom dimension with a four-member tree, and an open step passes the form the member ids it
 * should keep. Each test then searches the runner's text output for tree and tip lines.
 */
package kd.bos.runner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The control-rule dimension form (RuleControlDimsInfoPlugin, eb_controlruledims) opened by the
 * host runner: the member tree keeps only the rule's members and their ancestors, and its search
 * box focuses a hit or tells why there is none.
 */
public class ControlRuleDimsFormTest {
    /**
     * The tree is All (300) with children P01 (301) and P02 (302), and P0201 (303) sits under P02,
     * so P01 is the only member outside the rule's ids.
     */
    private static final String MEMBERS = "data {\"epm_dimension\": [{\"id\": 201, \"model\": 1, \"number\": \"Project\","
            + " \"issysdimension\": false, \"dseq\": 1}], \"epm_userdefinedmembertree\": ["
            + "{\"id\": 300, \"model\": 1, \"dimension\": 201, \"number\": \"Project\", \"name\": \"All\", \"parent\": 0},"
            + "{\"id\": 301, \"model\": 1, \"dimension\": 201, \"number\": \"P01\", \"name\": \"Roads\", \"parent\": 300},"
            + "{\"id\": 302, \"model\": 1, \"dimension\": 201, \"number\": \"P02\", \"name\": \"Bridges\", \"parent\": 300},"
            + "{\"id\": 303, \"model\": 1, \"dimension\": 201, \"number\": \"P0201\", \"name\": \"River\", \"parent\": 302}]}";
    /**
     * The ids are passed as strings, and 300, 302 and 303 form one path down from the root, so the
     * expected nested tree shows every kept member.
     */
    private static final String OPEN = "open eb_controlruledims {\"modelId\": 1, \"columnIndex\": \"1\", \"dimIds\": [\"300\", \"302\", \"303\"]}";

    @Test
    public void treeHoldsTheRuleMembersOnly() {
        String out = HostRunner.run(Paths.get("."), MEMBERS, OPEN);
        assertTrue(out.contains("treeleft: nodes 300 Project All [302 P02 Bridges [303 P0201 River]]"), out);
        // The absence of 301 shows that a sibling of a kept member is dropped rather than shown.
        assertFalse(out.contains("301 P01"), out);
    }

    @Test
    public void searchFocusesAHitOrSaysWhyNot() {
        // All three searches run in one session: a kept member, a member that exists in the data
        // but is cut from the tree, and an empty search box.
        String out = HostRunner.run(Paths.get("."), MEMBERS, OPEN, "search searchapleft River", "search searchapleft Roads",
                "search searchapleft");
        assertTrue(out.contains("treeleft: focus 303"), out);
        // Roads names member 301, which the tree does not hold, so it gets a tip rather than a
        // focus line.
        assertTrue(out.contains("tip: 没有响应数据"), out);
        assertTrue(out.contains("tip: 请输入内容并按回车键进行搜索"), out);
    }
}
