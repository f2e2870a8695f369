/*
 * Drives the match-rule list page with HostRunner steps on model 9001, where the manager entry
 * makes user 1 a root manager, then checks tips, shown forms and the rows left behind. The first
 * two tests seed the rule tables by SQL and read them back through DB.queryDataSet on the epm
 * route. The third seeds a rule with entries and bill rows as model data and reads the result from
 * a dump.
 */
package kd.epm.eb.formplugin.materule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.data.HostData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.HostRunner;

/**
 * The dimension match rules of a model: adding needs a model and opens the rule in a tab; "delete all", once confirmed, deletes the model's rules;
 * deleting a rule's bill row by SQL drops its entry row and then the rule once they are empty.
 */
class DimensionMateRuleListPluginTest {

    @Test
    void addsUnderTheModelAndDeletesAll() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // delet and the first btn_add run before any model is set; after set model 9001 the add
        // opens a tab, close shuts it, and deleall asks a question that confirm Yes answers.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}]}",
                "sql insert into t_eb_dimmaterule (fid, fmodelid) values (31, 9001); insert into t_eb_dimmateruleapp (fentryid, fid) values (3111, 31);"
                        + " insert into t_eb_dimmaterulebill (fdetailid, fentryid, fnumber) values (311, 3111, 'MR01')",
                "open eb_dimmaterulelist", "item toolbarap delet", "item toolbarap btn_add",
                "set model 9001", "item toolbarap btn_add", "close", "item toolbarap deleall", "confirm Yes"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // The three tips are only checked as present somewhere in the output, not tied to
        // particular steps.
        assertTrue(out.contains("tip: 请先选择体系") && out.contains("tip: 请选择要删除的行。") && out.contains("tip: 请选择体系"), out);
        // Only output from setting the model onward is searched, so the add that succeeded is
        // checked, not the refused one.
        String add = out.substring(out.indexOf("> set model"));
        assertTrue(add.contains("show form eb_dimmaterule '新增维度匹配规则'") && add.contains("KEY_MODEL_ID=9001"), add);
        // After the confirmed delete-all neither the rule nor its bill row is left; the app-entry
        // table is not queried.
        try (DataSet rules = DB.queryDataSet("test", DBRoute.of("epm"), "select fid from t_eb_dimmaterule");
             DataSet bills = DB.queryDataSet("test", DBRoute.of("epm"), "select fdetailid from t_eb_dimmaterulebill")) {
            assertFalse(rules.hasNext());
            assertFalse(bills.hasNext());
        }
    }

    @Test
    void deleteAllKeepsTheRulesOfOtherModels() {
        HostRunner.run(Paths.get("."), "user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}]}",
                "sql insert into t_eb_dimmaterule (fid, fmodelid) values (31, 9001), (32, 9002)",
                "open eb_dimmaterulelist", "set model 9001", "item toolbarap deleall", "confirm Yes");
        try (DataSet rules = DB.queryDataSet("test", DBRoute.of("epm"), "select fid from t_eb_dimmaterule")) {
            // next() moves to the first remaining row, rule 32, and hasNext then shows it was the
            // only one.
            assertEquals(32L, rules.next().getLong(0));
            assertFalse(rules.hasNext());
        }
    }

    @Test
    void deletesTheSelectedRuleAndItsEmptyEntry() {
        String out = HostRunner.run(Paths.get("."), "user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}], \"eb_dimmaterule\": [{\"id\": 31, \"model\": 9001,"
                        + " \"entryentity\": [{\"id\": 3101, \"subentryentity\": [{\"id\": 31011, \"number\": \"MR01\"}, {\"id\": 31012, \"number\": \"MR02\"}]},"
                        + " {\"id\": 3102, \"subentryentity\": [{\"id\": 31021, \"number\": \"MR03\"}]}]}]}",
                "open eb_dimmaterulelist", "set model 9001", "select entryentity 2", "item toolbarap delet", "confirm Yes",
                "select entryentity 1", "item toolbarap delet", "confirm Yes", "dump eb_dimmaterule");
        // Only output after the second confirmation is checked: the success tip, the refreshed
        // list and the dump.
        String last = out.substring(out.lastIndexOf("> confirm Yes"));
        // One list row, MR01, remains, so the two deleted rows were MR02 and MR03.
        assertTrue(last.contains("success: 删除成功") && last.contains("number[0] = MR01") && !last.contains("number[1]"), last);
        assertTrue(last.contains("[{\"id\":31,\"model\":9001,\"entryentity\":[{\"id\":3101,\"subentryentity\":[{\"id\":31011,\"number\":\"MR01\""), last);
        // Entry 3102 no longer appears once its only bill, MR03, was deleted.
        assertFalse(last.contains("3102"), last);
    }
}
