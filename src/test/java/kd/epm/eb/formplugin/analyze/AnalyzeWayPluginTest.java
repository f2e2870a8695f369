package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.HostRunner;

/**
 * The dimension choice of the relevance analysis (dc = 1): the boxes act as one choice, and a
 * hierarchy analysis of a detail account is refused on confirm, while one of its parent returns
 * the choice to the opener.
 */
public class AnalyzeWayPluginTest {

    private static String choose(long account, String... steps) {
        HashMap<String, DynamicObject> dimenMap = new HashMap<>();
        DynamicObject row = new DynamicObject();
        row.set("fbasedataid_id", account);
        dimenMap.put("account", row);
        String[] all = new String[steps.length + 2];
        all[0] = "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],\"epm_dimension\":[{\"id\":17,\"number\":\"Channel\","
                + "\"name\":\"Channel\",\"model\":1,\"issysdimension\":false}],\"epm_accountmembertree\":[{\"id\":200,\"number\":\"A0\","
                + "\"name\":\"Income\",\"model\":1,\"isleaf\":false},{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1,\"parent\":200,\"isleaf\":true}]}";
        all[1] = "open eb_analyzeway {\"dc\": \"1\", \"modelId\": \"1\", \"dimenMap\": \"" + SerializationUtils.serializeToBase64(dimenMap) + "\"}";
        System.arraycopy(steps, 0, all, 2, steps.length);
        return HostRunner.run(Path.of("."), all);
    }

    @Test
    public void hierarchyOfADetailAccountIsRefusedAndOfItsParentReturned() {
        String parent = choose(200L, "set execustomdim1 true", "set account true", "click bnt_conform");
        assertTrue(parent.contains("execustomdim1: caption Channel") && parent.contains("execustomdim1 = true\n  [eb_analyzeway] account = false")
                && parent.contains("return data {") && parent.contains("dimen=account") && parent.contains("analyze=exehierarchy"), parent);
        String leaf = choose(201L, "click bnt_conform");
        assertTrue(leaf.contains("当前维度是明细节点,无法按层级分析。") && !leaf.contains("return data"), leaf);
    }
}
