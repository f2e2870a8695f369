package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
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
}
