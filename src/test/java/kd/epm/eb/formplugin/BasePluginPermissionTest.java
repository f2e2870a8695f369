package kd.epm.eb.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.runner.HostRunner;
import kd.epm.eb.common.cache.ModelCacheTest;

import org.junit.jupiter.api.Test;

/**
 * The base plug-ins' gates for a user who manages no model (its permission names the user): a form
 * opened for a model needs the form's view item there, a toolbar item mapped to a permission item
 * needs that item, and a list's number link needs the edit item; each passes once eb_funcperm grants it.
 */
public class BasePluginPermissionTest {

    private static final String EXAMINE = "data {\"eb_examine\": [{\"id\": 81, \"model\": 9001, \"businessmodel\": 70, \"group\": 70,"
            + " \"number\": \"EX1\", \"name\": \"Check\", \"status\": \"0\"}],"
            + " \"epm_modelperm\": [{\"id\": 2, \"model\": 9001, \"modelpermentry\": [{\"etype\": \"bos_user\", \"eusers\": 2}]}],"
            + " \"eb_permitemmap\": [{\"id\": 1, \"entity\": \"eb_examine\", \"operation\": \"barenable\", \"permitem\": \"eb_examine@4730fc9f000003ae@启用\"}]}";

    private static String grant(String entity, String item) {
        return "data {\"eb_funcperm\": [{\"user\": 2, \"model\": 9001, \"entity\": \"" + entity + "\", \"permitem\": \"" + item + "\"}]}";
    }

    @Test
    public void viewItemGatesAFormOpenedForAModel() {
        String out = HostRunner.run(Path.of("."), "data " + ModelCacheTest.MODEL, "user 2",
                "open eb_analysereporttemplate {\"model\": 9001}", grant("eb_analysereporttemplate", "47150e89000000ac"),
                "open eb_analysereporttemplate {\"model\": 9001}", "open eb_relexecuterecord {\"model\": 9001}");
        assertTrue(out.contains("open cancelled: 您没有该页面的查看权限。"), out);
        // a plug-in that refuses in ebPreOpen keeps its own message
        assertTrue(out.contains("open cancelled: 您没有联查执行记录的查看权限！"), out);
        assertTrue(out.matches("(?s).*open page\\d+ ADDNEW \\{model=9001}\\n  \\[eb_analysereporttemplate] model = 9001.*"), out);
    }

    @Test
    public void toolbarItemAndNumberLinkNeedTheirItems() {
        String out = HostRunner.run(Path.of("."), "data " + ModelCacheTest.MODEL, EXAMINE, "user 3", "list eb_examine {\"appId\": \"bgmd\"}");
        // a user whom the model's permission does not name gets no model
        assertTrue(out.contains("tip: 不存在任何体系，请先新增体系。"), out);
        out = HostRunner.run(Path.of("."), "data " + ModelCacheTest.MODEL, EXAMINE, "user 2",
                "list eb_examine {\"appId\": \"bgmd\"}", "select billlistap 81", "item toolbarap barenable", "link billlistap number 0");
        assertTrue(out.contains("您没有“启用”的操作权限。") && out.contains("您没有“修改”的操作权限。"), out);
        assertFalse(out.contains("启用成功"), out);
        out = HostRunner.run(Path.of("."), "data " + ModelCacheTest.MODEL, EXAMINE, grant("eb_examine", "4730fc9f000003ae"),
                grant("eb_examine", "4715a0df000000ac"), grant("eb_examine", "47150e89000000ac"), "user 2", "list eb_examine {\"appId\": \"bgmd\"}",
                "select billlistap 81", "item toolbarap barenable", "link billlistap number 0");
        assertTrue(out.contains("log eb_examine 启用/禁用: 启用/禁用成功") && out.contains("show form eb_examine"), out);
        // the check is base data: its editor opens on it (an enabled check cannot be saved)
        assertTrue(out.contains("[eb_examine] visible false [barsave") && !out.contains("ClassCastException"), out);
    }
}
