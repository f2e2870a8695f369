/*
 * Builds a data-maintenance page over the shared test model with an added Version dimension,
 * writes three cube cells, and drives the set-to-zero and delete toolbar items. openWithCells
 * resets the store, the cubes and the form view every time, so the tests share no state. choose
 * writes a member number into the dimension grid row of a dimension, and confirm clicks a toolbar
 * item and answers Yes to the dialog it raises. Results are read through OlapConnection.dumpCells
 * for cube M1, one cell per line.
 */
package kd.epm.eb.formplugin.dataanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheTest;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * Data maintenance (BgDataAnalysePlugin): "set to zero" writes 0 into the cube cells of the chosen
 * members and version, "delete" removes them; cells of other members or versions stay; without a
 * chosen version nothing is done.
 */
public class BgDataAnalyseClearTest {

    /**
     * Dimension 14 of model 9001 with its root member Version (140) and the children V1 (141) and
     * V2 (142).
     */
    private static final String VERSION = "{\"epm_dimension\":[{\"id\":14,\"number\":\"Version\",\"name\":\"Version\","
            + "\"membermodel\":\"epm_versionmembertree\",\"model\":9001,\"dseq\":4}],"
            + "\"epm_versionmembertree\":[{\"id\":140,\"number\":\"Version\",\"model\":9001},"
            + "{\"id\":141,\"number\":\"V1\",\"name\":\"V1\",\"parent\":140,\"model\":9001,\"dseq\":1},"
            + "{\"id\":142,\"number\":\"V2\",\"name\":\"V2\",\"parent\":140,\"model\":9001,\"dseq\":2}]}";

    private static FormView openWithCells() {
        HostData.reset();
        OlapConnection.resetCubes();
        FormView.reset();
        // The first replace adds dimension 14 to the data set's dimension list, after dimension
        // 12; the second empties the business model's view entries.
        HostData.loadJsonText(ModelCacheTest.MODEL.replace("{\"datasetdim\":12}]", "{\"datasetdim\":12},{\"datasetdim\":14}]")
                .replace("\"viewentry\":[{\"view\":50,\"dimension\":11}]", "\"viewentry\":[]"));
        HostData.loadJsonText(VERSION);
        ModelCacheContext.remove();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(9001L);
        // The saver is closed by try-with-resources; the three cells are E2/V1 = 7, E2/V2 = 8 and
        // E11/V1 = 10, each under member Account.
        try (IShrekSave save = ShrekOlapServiceHelper.saveData(cache.getModelobj(), null, new String[]{"Entity", "Account", "Version"}, "")) {
            save.add(new String[]{"E2", "Account", "V1"}, new BigDecimal("7"));
            save.add(new String[]{"E2", "Account", "V2"}, new BigDecimal("8"));
            save.add(new String[]{"E11", "Account", "V1"}, new BigDecimal("10"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bgdataanalyse");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_bgdataanalyse");
        // Control types and entry fields are declared on the form config before the page is shown,
        // since the page is built from this config.
        for (String key : new String[]{"model", "busmodel", "dataset"}) {
            config.getControlTypes().put(key, "BasedataEdit");
        }
        config.getControlTypes().put("dimensions", "EntryGrid");
        config.getControlTypes().put("toolbarap", "Control");
        config.getEntryFields().put("dimensions", Arrays.asList("dimid", "dimname", "dimnumber", "data", "members"));
        config.getControlTypes().put("entryentity", "EntryGrid");
        parameter.setFormConfig(config);
        parameter.addCustPlugin(BgDataAnalysePlugin.class.getName());
        FormView page = FormView.show(parameter, null);
        page.getModel().setValue("model", BusinessDataServiceHelper.loadSingle(9001L, "epm_model"));
        page.getModel().setValue("busmodel", BusinessDataServiceHelper.loadSingle(70L, "eb_businessmodel"));
        return page;
    }

    private static void choose(FormView page, String dimension, String member) {
        for (int row = 0; row < page.getModel().getEntryRowCount("dimensions"); row++) {
            if (dimension.equals(page.getModel().getValue("dimnumber", row))) {
                // The data field holds a JSON array of member numbers, here one, and is set on
                // every grid row whose dimension number matches; when no row matches, nothing is
                // set.
                page.getModel().setValue("data", "[{\"number\":\"" + member + "\"}]", row);
            }
        }
    }

    private static void confirm(FormView page, String button) {
        page.getControl("toolbarap").itemClick(button, button);
        // The click raises a confirmation; answering Yes lets the action run.
        page.answerConfirm(MessageBoxResult.Yes);
    }

    @Test
    public void setToZeroThenDeleteTheChosenVersion() {
        FormView page = openWithCells();
        choose(page, "Entity", "E2");
        choose(page, "Version", "V1");
        confirm(page, "btnsetzero");
        // Only E2/V1 becomes 0; E2/V2 (other version) and E11/V1 (other entity) keep 8 and 10.
        assertEquals("Account=Account, Entity=E11, Version=V1 : fmoney=10\n"
                + "Account=Account, Entity=E2, Version=V1 : fmoney=0\n"
                + "Account=Account, Entity=E2, Version=V2 : fmoney=8\n", OlapConnection.dumpCells("M1"));
        // With the same choices still on the page, delete removes the E2/V1 cell that now holds 0.
        confirm(page, "btncleardata");
        assertEquals("Account=Account, Entity=E11, Version=V1 : fmoney=10\n"
                + "Account=Account, Entity=E2, Version=V2 : fmoney=8\n", OlapConnection.dumpCells("M1"));
    }

    @Test
    public void withoutAVersionNothingIsCleared() {
        FormView page = openWithCells();
        choose(page, "Entity", "E2");
        // Drains the log so the tip check below sees only what the click writes.
        FormView.takeLog();
        // No confirmation is answered here: with no version chosen, the click only shows a tip.
        page.getControl("toolbarap").itemClick("btnsetzero", "btnsetzero");
        assertTrue(String.join("\n", FormView.takeLog()).contains("请选择需要处理的版本。"));
        // E2/V1 still holds its original 7.
        assertTrue(OlapConnection.dumpCells("M1").contains("Entity=E2, Version=V1 : fmoney=7"));
    }
}
