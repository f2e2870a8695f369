/*
 * Tests DimensionCombinationEditPlugin: a new combination gets default metric, audit trail and
 * change type. Choosing an account copies its number into the combination. A metric whose data
 * type is "1" sets the metric type and shows the amount unit. A second test runs the combination
 * list through HostRunner. There the number link opens the edit form only after a row is selected,
 * and the form opens with the account locked.
 */
package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustTest;

import org.junit.jupiter.api.Test;

/**
 * The dimension combination (DimensionCombinationEditPlugin): a new one starts on the Money metric,
 * the EntityInput audit trail and the CurrentPeriod change type; the chosen account gives its
 * number; a currency metric shows the amount unit.
 */
public class DimensionCombinationEditTest {

    @Test
    public void defaultsAndTheAccountsNumber() throws Exception {
        HostData.reset();
        FormView.reset();
        // The model data comes from a classpath resource, and the manager row added next makes
        // user 1 root manager of model 1.
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        HostData.loadJsonText("{\"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}]}");
        // Removing the model cache context stops cached model data from an earlier test standing
        // in for the data just loaded.
        ModelCacheContext.remove();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dimensioncombination");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_dimensioncombination");
        // The amount-unit control is declared as a combo so the plugin can show it and the log can
        // record that.
        config.getControlTypes().put("amountunit", "ComboEdit");
        parameter.setFormConfig(config);
        parameter.setCustomParam("model", 1L);
        parameter.addCustPlugin(DimensionCombinationEditPlugin.class.getName());
        FormView page = FormView.show(parameter, null);
        assertEquals("Money", ((DynamicObject) page.getModel().getValue("metric")).getString("number"));
        assertEquals("EntityInput", ((DynamicObject) page.getModel().getValue("audittrail")).getString("number"));
        assertEquals("CurrentPeriod", ((DynamicObject) page.getModel().getValue("changetype")).getString("number"));

        // Account member 1201 is loaded and set on the form, and its number A1 becomes the
        // combination's number.
        page.getModel().setValue("account", BusinessDataServiceHelper.loadSingle(1201L, "epm_accountmembertree"));
        assertEquals("A1", page.getModel().getValue("number"));

        DynamicObject money = BusinessDataServiceHelper.loadSingle(2001L, "epm_metricmembertree");
        // The data type is changed on the loaded object only, just before it is set as the metric.
        money.set("datatype", "1");
        FormView.takeLog();
        page.getModel().setValue("metric", money);
        // The metric type follows that data type, so "1" shows up here and the amount unit becomes
        // visible.
        assertEquals("1", page.getModel().getValue("metrictype"));
        assertTrue(String.join("\n", FormView.takeLog()).contains("visible true [amountunit]"));
    }

    /** The list's number link (DimensionCombinationListPlugin) opens the focused combination to edit, its account locked. */
    @Test
    public void theListLinkOpensTheFocusedCombination() {
        // The list holds only combination 911. The first link click comes before any row is
        // selected, and the second comes after row 911 is selected.
        String out = HostRunner.run(Paths.get("."), "data " + OverallBudgetAdjustTest.MODEL, "data {\"eb_dimensioncombination\": [{\"id\": 911,"
                + " \"model\": 9001, \"bizmodel\": 70, \"bizscope\": 60, \"number\": \"A1\", \"account\": 121}]}", "list eb_dimensioncombination",
                "link billlistap number 0", "select billlistap 911", "link billlistap number 0");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is exactly
        // how many times the form was shown. Only one of the two link clicks opens it.
        assertEquals(1, out.split("show form eb_dimensioncombination Modal", -1).length - 1, out);
        // The form opens in EDIT status with f7=1, and the account field is disabled.
        assertTrue(out.contains("EDIT {f7=1}") && out.contains("enable false [account]"), out);
    }
}
