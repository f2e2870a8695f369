/*
 * Drives the business-rule list eb_bizruleset through HostRunner scripts and checks its printed
 * output and dumps. The first test seeds two business models and walks the list through several
 * steps: edit, relation graph, dependency search, choosing the other business model and opening
 * the list again. Each assertion cuts the output between two step echoes ("> ...") so it sees one
 * stage only. The other tests share MODEL and RULE, which hold one rule A1 = A2 + A3 and the three
 * member rows built by acc, to check disable, enable and the upgrade of old rules.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** The business-rule list of a model: rules of the chosen business model, their dependency tree and its search, editing, the relation graph and another business model chosen, which the list opens on again. */
class BizRuleGroupListPlugin2Test {

    @Test
    void listsEditsAndDrawsTheRulesOfTheBusinessModel() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // Rules 101 and 102 belong to business model 70 through bizctrlrange and 103 to 71; 101
        // names 102 as successor, so 102 appears in the tree both under 101 (key 101_102) and at
        // top level; the first bar_edit has no row selected, the second edits rule 101.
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
            "select billlistap 1000000000102", "item toolbarap relation_graph",
            "view eb_bizruleset", "search searchdepend two", "click searchnextdepend", "click bizmodelselect", "select billlistap 1000000000071", "ok",
            "close", "list eb_bizruleset {\"MODELID\": 1000000000001}"};
        for (String step : steps) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // From the first list echo to the first select echo: the list as first opened.
        String open = out.substring(out.indexOf("> list"), out.indexOf("> select"));
        // R02 shows twice, nested under R01 and at top level, while R03 of the other business
        // model must not appear and the grid holds two rows.
        assertTrue(open.contains("nodes root Business [1000000000101 R01 Rule one [1000000000101_1000000000102 R02 Rule two], 1000000000102 R02 Rule two]"), open);
        assertTrue(open.contains("billlistap: 2 row(s)"), open);
        assertFalse(open.contains("R03"), open);
        assertTrue(out.contains("tip: 请选择需要修改的记录。"), out);
        // the editor's tab is keyed by the rule's group
        assertTrue(out.contains("show form eb_rulemanage3 '业务规则-Rule one'"), out);
        assertTrue(out.contains("1000000000201 from"), out);
        // lastIndexOf picks the relation_graph step, which ends where the view step starts.
        String graph = out.substring(out.lastIndexOf("> item toolbarap relation_graph"), out.indexOf("> view eb_bizruleset"));
        assertTrue(graph.contains("[eb_relationgraph] open"), graph);
        // the search finds R02 under R01 and beside it; the next button moves to the second
        String search = out.substring(out.indexOf("> search searchdepend"), out.indexOf("> click bizmodelselect"));
        // Searching "two" first focuses the nested node 101_102; the next button moves to the
        // top-level 102, which must be the slice's last line.
        assertTrue(search.contains("focus 1000000000101_1000000000102") && search.endsWith("focus 1000000000102\n"), search);
        // From the ok that confirms business model 71 up to the next close: the tree and grid now
        // hold only R03.
        String other = out.substring(out.indexOf("> ok"), out.indexOf("> close", out.indexOf("> ok")));
        assertTrue(other.contains("nodes root Other [1000000000103 R03 Rule three]") && other.contains("billlistap: 1 row(s)"), other);
        // the list opened again shows the business model chosen last
        String reopened = out.substring(out.lastIndexOf("> list"));
        assertTrue(reopened.contains("bizmodelselect: text Other") && reopened.contains("billlistap: 1 row(s)"), reopened);
    }

    /**
     * Written without outer braces so it can be joined with RULE into one data object; accounts A1
     * to A3 belong to dataset 60 of business model 70, and Money is the only metric member.
     */
    private static final String MODEL = "\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
            + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"membermodel\":\"epm_accountmembertree\",\"model\":1,\"dseq\":1},"
            + "{\"id\":14,\"number\":\"Metric\",\"name\":\"Metric\",\"membermodel\":\"epm_metricmembertree\",\"model\":1,\"dseq\":2}],"
            + "\"epm_accountmembertree\":[{\"id\":120,\"number\":\"Account\",\"name\":\"Account\",\"model\":1},"
            + "{\"id\":121,\"number\":\"A1\",\"name\":\"Cash\",\"parent\":120,\"dataset\":60,\"model\":1},"
            + "{\"id\":122,\"number\":\"A2\",\"name\":\"Bank\",\"parent\":120,\"dataset\":60,\"model\":1},"
            + "{\"id\":123,\"number\":\"A3\",\"name\":\"Bill\",\"parent\":120,\"dataset\":60,\"model\":1}],"
            + "\"epm_metricmembertree\":[{\"id\":140,\"number\":\"Metric\",\"name\":\"Metric\",\"model\":1},"
            + "{\"id\":141,\"number\":\"Money\",\"name\":\"Money\",\"parent\":140,\"model\":1}],"
            + "\"eb_businessmodel\":[{\"id\":70,\"number\":\"B1\",\"name\":\"Business\",\"model\":1}],"
            + "\"eb_dataset\":[{\"id\":60,\"number\":\"D1\",\"model\":1,\"businessmodel\":70,\"entryentity\":[{\"datasetdim\":12},{\"datasetdim\":14}]}]";
    /**
     * One rule 300 in group 305 on main dimension Account with left member 121; the formula tokens
     * formult`306 to 308 match the memberkey of the three rows built by acc, and usescope limits
     * Metric to Money.
     */
    private static final String RULE = "\"eb_bizruleset\":[{\"id\":300,\"model\":1,\"groupid\":305,\"number\":\"Account:A1:1\",\"bizctrlrange\":70,\"name\":\"Cash rule\","
            + "\"status\":true,\"executerange\":\"LEAF\",\"maindimension\":12,\"ruletype\":\"0\",\"leftmember\":121,\"periodoffset\":\"{}\",\"bizmodels\":60,"
            + "\"usescope\":\"[{\\\"dimension\\\":14,\\\"dimensionNumber\\\":\\\"Metric\\\",\\\"dimShortNumber\\\":\\\"MT\\\",\\\"memberList\\\":[{\\\"id\\\":141,\\\"number\\\":\\\"Money\\\",\\\"name\\\":\\\"Money\\\","
            + "\\\"longnumber\\\":\\\"Metric!Money\\\",\\\"range\\\":\\\"10\\\",\\\"prop\\\":false}]}]\","
            + "\"formulastring\":\"MBR:[formult`306]=MBR:[formult`307]+MBR:[formult`308]\",\"formulastringforparse\":\"MBR:[formult`306]=MBR:[formult`307]+MBR:[formult`308]\"}],"
            + "\"eb_bizrulesetacc\":[" + acc(309, 306, 121, "1", "A1", "Cash") + "," + acc(310, 307, 122, "0", "A2", "Bank") + "," + acc(311, 308, 123, "0", "A3", "Bill") + "]";

    /** A rule A1 = A2 + A3 of business model 70 as the rule editor saves it (RuleEditorTest), disabled and enabled again from the list. */
    @Test
    void disablesAndEnablesTheSelectedRule() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // The first barenable runs with nothing selected; rule 300 is then disabled, dumped,
        // selected again, enabled and dumped.
        for (String step : new String[] {"user 1", "data {" + MODEL + "," + RULE + "}", "list eb_bizruleset {\"MODELID\": 1}",
                "select billlistap", "item toolbarap barenable",
                "select billlistap 300", "item toolbarap bar_forbidden", "dump eb_bizruleset",
                "select billlistap 300", "item toolbarap barenable", "dump eb_bizruleset"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        assertTrue(out.contains("tip: 请选择要启用的业务规则。"), out);
        // From the disable step to the second select of 300 after the first dump, so it holds the
        // disable message and the first dump with status "0".
        String disabled = out.substring(out.indexOf("> item toolbarap bar_forbidden"), out.indexOf("> select billlistap 300", out.indexOf("> dump")));
        assertTrue(disabled.contains("success: 禁用成功") && disabled.contains("\"id\":300") && disabled.contains("\"status\":\"0\""), disabled);
        // After the last barenable the second dump must show status "1".
        String enabled = out.substring(out.lastIndexOf("> item toolbarap barenable"));
        assertTrue(enabled.contains("success: 启用成功") && enabled.contains("\"status\":\"1\""), enabled);
    }

    /** Upgrading the old rules of the model: their parse formulas are copied and flagged, then they are checked and fixed. */
    @Test
    void upgradesOldRules() {
        HostData.reset();
        // bar_updateold runs on the model's rules with no row selected.
        String out = HostRunner.run(Paths.get("."), "user 1", "data {" + MODEL + "," + RULE + "}", "list eb_bizruleset {\"MODELID\": 1}",
                "item toolbarap bar_updateold", "dump eb_bizruleset");
        String upgraded = out.substring(out.indexOf("> item toolbarap bar_updateold"));
        // The dump after the upgrade must show broadflag "8" and the output no error line.
        assertTrue(upgraded.contains("success: 升级成功。") && !upgraded.contains("error:") && upgraded.contains("\"broadflag\":\"8\""), upgraded);
    }

    /**
     * Builds one eb_bizrulesetacc row of rule 300: pkid and memberkey share key, so formula token
     * formult`key refers to it; left is "1" only for A1, the member left of the equals sign.
     */
    private static String acc(int id, int key, int member, String left, String number, String name) {
        return "{\"id\":" + id + ",\"pkid\":" + key + ",\"memberkey\":\"formult`" + key + "\",\"ruleid\":300,\"memberid\":" + member + ",\"isleft\":\"" + left + "\","
                + "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"dimShortNumber\\\":\\\"AC\\\",\\\"id\\\":" + member
                + ",\\\"longNumber\\\":\\\"Account!" + number + "\\\",\\\"name\\\":\\\"" + name + "\\\",\\\"number\\\":\\\"" + number
                + "\\\",\\\"variable\\\":false}]\"}";
    }
}
