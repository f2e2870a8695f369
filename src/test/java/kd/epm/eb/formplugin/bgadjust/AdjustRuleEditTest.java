package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheTest;

import org.junit.jupiter.api.Test;

/**
 * The adjustment rule (AdjustRuleEditPlugin) opened for a model: it takes the model's annual-budget
 * business model, and shows one custom-dimension column per user-defined dimension of its datasets,
 * headed by the dimension's name; the other custom columns stay hidden.
 */
public class AdjustRuleEditTest {

    @Test
    public void customDimensionColumnsFollowTheBusinessModel() {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText(ModelCacheTest.MODEL
                .replace("\"number\":\"B1\"", "\"number\":\"AnnualBudget\",\"name\":\"Annual\"")
                .replace("{\"datasetdim\":12}]", "{\"datasetdim\":12},{\"datasetdim\":21}]"));
        HostData.loadJsonText("{\"epm_dimension\":[{\"id\":21,\"number\":\"Project\",\"name\":\"Projects\","
                + "\"membermodel\":\"epm_userdefinedmembertree\",\"model\":9001,\"dseq\":5}],"
                + "\"epm_modelmanager\":[{\"id\":5,\"model\":9001,\"user\":1,\"isroot\":true}]}");
        ModelCacheContext.remove();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_adjustrule");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("bgm_adjustrule");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getControlTypes().put("toolbarap", "Control");
        parameter.setFormConfig(config);
        parameter.setCustomParam("model", 9001L);
        parameter.setCustomParam("isUsed", false);
        parameter.addCustPlugin(AdjustRuleEditPlugin.class.getName());
        FormView.takeLog();
        FormView page = FormView.show(parameter, null);
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("bizmodel = "), log);
        assertTrue(log.contains("column adjcustomdim1 header Projects") && log.contains("visible true [adjcustomdim1]"), log);
        assertTrue(!log.contains("visible true [adjcustomdim2]"), log);
    }

    /** Rules assigned to users keep them when the business model changes; a rule without a name is refused. */
    @Test
    public void aNewBusinessModelKeepsTheAssignedUsers() {
        String out = HostRunner.run(Path.of("."), "data " + OverallBudgetAdjustTest.MODEL, "open bgm_adjustrule {\"model\": 9001, \"isUsed\": false}",
                "op save", "set rulename \"Travel\"", "set assigntype \"1\"", "set userid \"2\"", "set bizmodel 70", "op save", "dump bgm_adjustrule");
        assertTrue(out.contains("规则名称不能为空。"), out);
        assertTrue(out.contains("\"rulename\":\"Travel\",\"assigntype\":\"1\",\"userid\":\"2\",\"bizmodel\":70"), out);
    }

    /**
     * Assign type 1 (a combo's text) shows the user field; clicking it opens the user list and the users picked
     * fill the names and ids, joined by ";"; another assign type hides the field and empties both.
     */
    @Test
    public void theAssignedUsersArePickedFromTheUserList() {
        String out = HostRunner.run(Path.of("."), "data " + OverallBudgetAdjustTest.MODEL,
                "data {\"bos_user\": [{\"id\": 2, \"name\": \"Ann\"}, {\"id\": 3, \"name\": \"Bob\"}]}",
                "open bgm_adjustrule {\"model\": 9001, \"isUsed\": false}", "set assigntype 1", "click username",
                "select billlistap 2 3", "ok", "set assigntype 2");
        String shown = out.substring(out.indexOf("> set assigntype 1"), out.indexOf("> set assigntype 2"));
        assertTrue(shown.contains("visible true [username]") && shown.contains("show form bos_user")
                && shown.contains("username = Ann;Bob\n") && shown.contains("userid = 2;3\n"), out);
        String hidden = out.substring(out.indexOf("> set assigntype 2"));
        assertTrue(hidden.contains("visible false [username]") && hidden.contains("username = \n")
                && hidden.contains("userid = \n"), out);
    }
}
