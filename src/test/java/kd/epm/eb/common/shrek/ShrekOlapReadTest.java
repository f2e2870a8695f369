/*
 * Writes three values to model 9001's cube, opens the eb_bgdataanalyse form with
 * BgDataAnalysePlugin, and filters the first dimension row to E1. It then clicks the query button
 * twice: once to list leaf cells, and once with chkagg set to get their sum. Cubes, host data,
 * forms and the model cache are all cleared first, so only these three values can be read.
 */
package kd.epm.eb.common.shrek;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheTest;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.formplugin.dataanalyse.BgDataAnalysePlugin;

import org.junit.jupiter.api.Test;

/**
 * Data maintenance: the query button reads the dataset's cube cells under the chosen members, the
 * leaf cells themselves, or with "aggregated" checked their sum at the chosen member.
 */
public class ShrekOlapReadTest {

    @Test
    public void queryReadsTheCellsUnderTheChosenMembers() {
        HostData.reset();
        OlapConnection.resetCubes();
        FormView.reset();
        HostData.loadJsonText(ModelCacheTest.MODEL);
        ModelCacheContext.remove();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(9001L);
        // The save covers the Entity and Account dimensions, and the try block closes it before
        // the form queries the cube.
        try (IShrekSave save = ShrekOlapServiceHelper.saveData(cache.getModelobj(), null, new String[]{"Entity", "Account"}, "")) {
            save.add(new String[]{"E11", "Account"}, new BigDecimal("10"));
            // E11 and E12 add up to 15 under E1. E2's 7 lies outside the filter and must appear in
            // neither result.
            save.add(new String[]{"E12", "Account"}, new BigDecimal("5"));
            save.add(new String[]{"E2", "Account"}, new BigDecimal("7"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bgdataanalyse");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_bgdataanalyse");
        for (String key : new String[]{"model", "busmodel", "dataset"}) {
            config.getControlTypes().put(key, "BasedataEdit");
        }
        config.getControlTypes().put("dimensions", "EntryGrid");
        config.getControlTypes().put("toolbarap", "Control");
        // The dimensions grid needs its entry fields declared so the plugin can read a row's data
        // and members.
        config.getEntryFields().put("dimensions", Arrays.asList("dimid", "dimname", "dimnumber", "data", "members"));
        config.getControlTypes().put("entryentity", "EntryGrid");
        parameter.setFormConfig(config);
        parameter.addCustPlugin(BgDataAnalysePlugin.class.getName());
        FormView page = FormView.show(parameter, null);
        page.getModel().setValue("model", BusinessDataServiceHelper.loadSingle(9001L, "epm_model"));
        page.getModel().setValue("busmodel", BusinessDataServiceHelper.loadSingle(70L, "eb_businessmodel"));
        // Sets the data field of row 0 of the dimensions entry to a list holding E1.
        page.getModel().setValue("data", "[{\"number\":\"E1\"}]", 0);

        page.getControl("toolbarap").itemClick("btnquerydata", "btnquerydata");
        // Each row shows the member's name and number joined by a CRLF, followed by its value; E2
        // is absent.
        assertEquals("[East 1\r\nE11=10, East 2\r\nE12=5]", rows(page));

        page.getModel().setValue("chkagg", true);
        page.getControl("toolbarap").itemClick("btnquerydata", "btnquerydata");
        // With aggregation checked, a single row remains at E1 itself: 10 + 5 = 15.
        assertEquals("[East\r\nE1=15]", rows(page));
    }

    private static String rows(FormView page) {
        // stripTrailingZeros makes a stored 10.00 print as 10. Rows are sorted because the grid
        // order is not asserted.
        List<String> rows = page.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("orgunit") + "=" + new BigDecimal(String.valueOf(row.get("value"))).stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
        return rows.toString();
    }
}
