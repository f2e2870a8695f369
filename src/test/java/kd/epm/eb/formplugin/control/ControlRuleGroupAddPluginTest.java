/*
 * Scripts the control-rule group dialog from the rule list and checks the rules it writes to
 * eb_bgcontrolrulemain. Each run resets HostData and loads a model whose business model 70
 * controls Account (11) and Project (13). The steps then walk the dialog: btngo moves on,
 * allchoose picks every member of the current dimension, and bar_save writes the group. The first
 * scenario edits the saved rule, using the id read from the dump. The second adds a Channel
 * dimension to the fixture by text replacement and expects every pairing of members.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** A control-rule group added from the list (all accounts, then all Project members: one rule, a dimension row a member), then edited. */
class ControlRuleGroupAddPluginTest {

    /**
     * Accounts A1 and A2 sit under root 120 in dataset 60. Project members P1 (Plant) and P2
     * (Road) under 130 are reachable through view 51, which business model 70 maps to dimension
     * 13. The fixture has no eb_bgcontrolrulemain rows, so every rule in a dump comes from the
     * dialog.
     */
    private static final String DATA = "{\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\", \"shownumber\": \"M1\"}],"
            + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
            + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\", \"viewentry\": [{\"view\": 51, \"dimension\": 13}]}],"
            + " \"epm_dimension\": [{\"id\": 11, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 9001, \"dseq\": 1, \"issysdimension\": true},"
            + " {\"id\": 13, \"number\": \"Project\", \"name\": \"Project\", \"membermodel\": \"epm_userdefinedmembertree\", \"model\": 9001, \"dseq\": 3, \"issysdimension\": false}],"
            + " \"eb_dataset\": [{\"id\": 60, \"number\": \"D1\", \"model\": 9001, \"businessmodel\": 70}],"
            + " \"eb_bgmcontroldimension\": [{\"id\": 90, \"model\": 9001, \"businessmodel\": 70, \"entryentity\": [{\"dimensionid\": 11}, {\"dimensionid\": 13}]}],"
            + " \"epm_accountmembertree\": [{\"id\": 120, \"number\": \"Account\", \"name\": \"Account\", \"model\": 9001, \"dimension\": 11, \"dataset\": 60},"
            + " {\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"parent\": 120, \"model\": 9001, \"dimension\": 11, \"dataset\": 60, \"isleaf\": true},"
            + " {\"id\": 122, \"number\": \"A2\", \"name\": \"Bank\", \"parent\": 120, \"model\": 9001, \"dimension\": 11, \"dataset\": 60, \"isleaf\": true}],"
            + " \"epm_userdefinedmembertree\": [{\"id\": 130, \"number\": \"Project\", \"name\": \"Project\", \"model\": 9001, \"dimension\": 13},"
            + " {\"id\": 131, \"number\": \"P1\", \"name\": \"Plant\", \"parent\": 130, \"model\": 9001, \"dimension\": 13, \"isleaf\": true},"
            + " {\"id\": 132, \"number\": \"P2\", \"name\": \"Road\", \"parent\": 130, \"model\": 9001, \"dimension\": 13, \"isleaf\": true}],"
            + " \"eb_dimensionview\": [{\"id\": 51, \"number\": \"V2\", \"name\": \"V2\", \"model\": 9001, \"dimension\": 13}],"
            + " \"eb_viewmember\": [{\"id\": 511, \"memberid\": 130, \"view\": 51}, {\"id\": 512, \"memberid\": 131, \"view\": 51}, {\"id\": 513, \"memberid\": 132, \"view\": 51}]}";

    @Test
    void savesTheGroupsRuleAndReplacesItsRowsOnEdit() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // The first btngo comes before any choice and must produce the prompt to pick a left tree
        // node. Next, allchoose then btngo takes both accounts. After select_dimension 13, the
        // same pair takes every Project member.
        for (String step : new String[] {"user 1", "data " + DATA, "list eb_bgcontrolrulemain", "set model 9001",
                "item toolbarap add_group", "view eb_bgcontrolrulegroupadd", "click btngo", "click allchoose", "click btngo",
                "set select_dimension \"13\"", "click allchoose", "click btngo", "set groupname G1", "set periodclassify \"1\"",
                "set controltype \"1\"", "set isbeyond \"1\"", "set coefficient 1.20", "click bar_save", "dump eb_bgcontrolrulemain"}) {
            runner.step(step);
        }
        String added = runner.takeOutput();
        // The dialog's text field at row 1 must list both Project member names, Plant and Road,
        // together.
        assertTrue(added.contains("请选择左树节点。") && added.contains("textfield1[1] = Plant,Road"), added);
        // Captures the id that precedes model 9001 and isdefault in the dump; its digits are used
        // below to select that rule in the list.
        Matcher rule = Pattern.compile("\"id\":(\\d+),\"model\":9001,\"isdefault\"").matcher(added);
        assertTrue(added.contains("\"showaccount\":\"Cash,Bank\"") && added.contains("\"coefficient\":1.20") && rule.find(), added);
        // The new rule is selected by that id before baredit, so the edit dialog opens on it.
        for (String step : new String[] {"select billlistap " + rule.group(1), "item toolbarap baredit", "view eb_bgcontrolrulegroupadd",
                "set coefficient 2.00", "click bar_save", "dump eb_bgcontrolrulemain"}) {
            runner.step(step);
        }
        String edited = runner.takeOutput();
        // Only the last dump is examined. split with limit -1 returns one more piece than there
        // are matches, so a length of 3 means exactly two account fields and exactly two rows with
        // userdefined1 13, the same counts the add produced.
        edited = edited.substring(edited.lastIndexOf("> dump"));
        // the rule's account and dimension rows are replaced, not added to
        assertTrue(edited.contains("\"coefficient\":2.00") && edited.split("\"account\":", -1).length == 3
                && edited.split("\"userdefined1\":13", -1).length == 3, edited);
    }

    @Test
    void membersOfTwoDimensionsGiveEveryCombination() {
        // Each replace targets a fragment of DATA that occurs once. Together they add Channel (14)
        // to the controlled dimensions and view 52 to the business model. They also add dimension
        // 14, members 140 to 142 (Web and Shop), view 52 and its view members. If a fragment no
        // longer matches, replace leaves the text unchanged, and the combination checks below
        // fail.
        String data = DATA.replace("{\"dimensionid\": 13}]", "{\"dimensionid\": 13}, {\"dimensionid\": 14}]")
                .replace("{\"view\": 51, \"dimension\": 13}]", "{\"view\": 51, \"dimension\": 13}, {\"view\": 52, \"dimension\": 14}]")
                .replace("\"issysdimension\": false}]", "\"issysdimension\": false}, {\"id\": 14, \"number\": \"Channel\", \"name\": \"Channel\", "
                        + "\"membermodel\": \"epm_userdefinedmembertree\", \"model\": 9001, \"dseq\": 4, \"issysdimension\": false}]")
                .replace("13, \"isleaf\": true}],", "13, \"isleaf\": true}, {\"id\": 140, \"number\": \"Channel\", \"name\": \"Channel\", \"model\": 9001, "
                        + "\"dimension\": 14}, {\"id\": 141, \"number\": \"C1\", \"name\": \"Web\", \"parent\": 140, \"model\": 9001, \"dimension\": 14, "
                        + "\"isleaf\": true}, {\"id\": 142, \"number\": \"C2\", \"name\": \"Shop\", \"parent\": 140, \"model\": 9001, \"dimension\": 14, \"isleaf\": true}],")
                .replace("\"dimension\": 13}],", "\"dimension\": 13}, {\"id\": 52, \"number\": \"V3\", \"name\": \"V3\", \"model\": 9001, \"dimension\": 14}],")
                .replace("\"view\": 51}]}", "\"view\": 51}, {\"id\": 521, \"memberid\": 140, \"view\": 52}, {\"id\": 522, \"memberid\": 141, \"view\": 52}, "
                        + "{\"id\": 523, \"memberid\": 142, \"view\": 52}]}");
        HostData.reset();
        // No btngo comes before the first allchoose here, so the accounts are taken at once. Each
        // later dimension is chosen with select_dimension before its allchoose and btngo.
        String out = HostRunner.run(Paths.get("."), "user 1", "data " + data, "list eb_bgcontrolrulemain", "set model 9001",
                "item toolbarap add_group", "view eb_bgcontrolrulegroupadd", "click allchoose", "click btngo", "set select_dimension \"13\"",
                "click allchoose", "click btngo", "set select_dimension \"14\"", "click allchoose", "click btngo", "set groupname G1",
                "set periodclassify \"1\"", "set controltype \"1\"", "set isbeyond \"1\"", "set coefficient 1.20", "click bar_save", "dump eb_bgcontrolrulemain");
        // Two Project members times two Channel members give four rows, with the Project member in
        // userdefined1 and the Channel member in userdefined2. For example, 131 with 141 is Plant
        // with Web.
        for (String pair : new String[] {"131,\"userdefineddimid1\":13,\"userdefined2\":141", "132,\"userdefineddimid1\":13,\"userdefined2\":141",
                "131,\"userdefineddimid1\":13,\"userdefined2\":142", "132,\"userdefineddimid1\":13,\"userdefined2\":142"}) {
            assertTrue(out.contains("{\"userdefined1\":" + pair), out);
        }
    }
}
