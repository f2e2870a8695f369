/*
 * Drives one scripted host session through the default control setting of model 1 and scenario S1,
 * as user 7, a root manager of the model. It saves a setting, reopens the dialog, tries an
 * out-of-range coefficient and then a control type that does not match the period detail, saves a
 * valid change, and dumps the stored rows. The steps run in order on one runner, so each step
 * works on the page and store the earlier steps left.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** The default control setting of a model and scenario (eb_rulecontroldefault): create, refuse, update. */
class RuleDefaultPluginTest {

    @Test
    void savesTheDefaultSettingWithinItsChecks() {
        // The store is emptied first so that the single-row check at the end counts only rows
        // written by this test.
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        String[] steps = {
            "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],\"epm_modelmanager\":[{\"id\":9,\"model\":1,\"user\":7,\"isroot\":true}]}",
            "user 7",
            "open eb_rulecontroldefault {\"model\":1,\"scenario\":\"S1\"}",
            "set controltype \"4\"", "set periodclassify \"1\"", "set isbeyond \"0\"", "set coefficient 1.2",
            "click baritemconfirm",
            "open eb_rulecontroldefault {\"model\":1,\"scenario\":\"S1\"}",
            "set coefficient 10.0", "click baritemconfirm",
            "set coefficient 0.8", "set controltype \"1\"", "set periodclassify \"4\"", "click baritemconfirm",
            "set periodclassify \"1\"", "click baritemconfirm",
            "dump eb_rulecontroldefault"};
        for (String step : steps) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // the second dialog reads the first one's row back
        assertTrue(out.contains("coefficient = 1.2"), out);
        // A coefficient of 10.0 is refused: the range [0,10) is open at 10, so only values below
        // 10 pass.
        assertTrue(out.contains("控制系数范围为[0,10)"), out);
        // Control type 1 with period detail 4 is refused as a mismatch; the next steps set period
        // detail 1 and save again.
        assertTrue(out.contains("控制方式“按月控制”与期间明细不匹配。"), out);
        // one row, updated in place
        assertTrue(out.contains("\"controltype\":\"1\",\"isbeyond\":\"0\",\"periodclassify\":\"1\",\"coefficient\":0.8,\"id\":"), out);
        // The first S1 after the last dump sits at the same index as the last S1 in the output, so
        // the dump holds exactly one row for the scenario.
        assertTrue(out.indexOf("\"scenario\":\"S1\"", out.lastIndexOf("> dump")) == out.lastIndexOf("\"scenario\":\"S1\""), out);
    }
}
