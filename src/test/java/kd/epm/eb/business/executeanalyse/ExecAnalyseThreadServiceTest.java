/*
 * Opens the eb_execanalysegrid form and fills three rows of entryentity1 with budgets 1, 2 and 3
 * and a rate of 0.5 each. It then hands the view to createUpdateRowUnitProcessThread with a latch
 * of 2, which splits the rows into slices for pool threads. After waiting on the latch, it expects
 * each budget scaled by 100 and each rate unchanged.
 */
package kd.epm.eb.business.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Changing the display unit of an execution analysis: the grid rows are cut into slices for pool
 * threads, each rescaling the numeric columns of its rows; rate columns stay as they are.
 */
public class ExecAnalyseThreadServiceTest {

    @Test
    public void unitChangeRescalesEverySlice() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // The same model cache instance is handed to the service.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(1L, true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_execanalysegrid");
        FormView view = FormView.show(parameter, null);
        // The rows must exist before getEntryRowEntity can read them and set values on them.
        view.getModel().batchCreateNewEntryRow("entryentity1", 3);
        for (int row = 0; row < 3; row++) {
            DynamicObject entryRow = view.getModel().getEntryRowEntity("entryentity1", row);
            entryRow.set("entryentity_a1_budget", new BigDecimal(row + 1));
            entryRow.set("entryentity_a1_bud_act_rate", new BigDecimal("0.5"));
        }
        // colKeys tells the service which column holds an amount and which holds a rate; only the
        // amount is expected to change.
        Map<String, String> colKeys = new HashMap<>();
        colKeys.put("entryentity_a1_budget", "budget");
        colKeys.put("entryentity_a1_bud_act_rate", "bud_act_rate");
        CountDownLatch latch = new CountDownLatch(2);
        ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(view, latch, modelCache, colKeys, new HashMap<>(),
                2, 3, 1, 2);
        // The boolean result of await is ignored, so a timeout shows up as failing value
        // assertions rather than as its own error.
        latch.await(10, TimeUnit.SECONDS);
        for (int row = 0; row < 3; row++) {
            // Row 0 goes from 1 to 100 and row 2 from 3 to 300.
            assertEquals(0, new BigDecimal((row + 1) * 100).compareTo((BigDecimal) view.getModel().getEntryRowEntity("entryentity1", row).get("entryentity_a1_budget")));
            assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) view.getModel().getEntryRowEntity("entryentity1", row).get("entryentity_a1_bud_act_rate")));
        }
    }
}
