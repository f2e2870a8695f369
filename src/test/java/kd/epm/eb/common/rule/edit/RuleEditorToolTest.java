package kd.epm.eb.common.rule.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.HostData;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.jupiter.api.Test;

/**
 * Rule editing: a new rule opens with one empty row (its Metric range on the Money member), the
 * tool tree offers the operators, logic, math and functions, and a clicked tool becomes the
 * formula tokens the editor inserts.
 */
public class RuleEditorToolTest {

    private static final String MODEL = "{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"membermodel\":\"epm_accountmembertree\",\"model\":1,\"dseq\":1},"
            + "{\"id\":14,\"number\":\"Metric\",\"name\":\"Metric\",\"membermodel\":\"epm_metricmembertree\",\"model\":1,\"dseq\":2}],"
            + "\"epm_accountmembertree\":[{\"id\":120,\"number\":\"Account\",\"name\":\"Account\",\"model\":1},"
            + "{\"id\":121,\"number\":\"A1\",\"name\":\"Cash\",\"parent\":120,\"dataset\":60,\"model\":1}],"
            + "\"epm_metricmembertree\":[{\"id\":140,\"number\":\"Metric\",\"name\":\"Metric\",\"model\":1},"
            + "{\"id\":141,\"number\":\"Money\",\"name\":\"Money\",\"parent\":140,\"model\":1}],"
            + "\"eb_businessmodel\":[{\"id\":70,\"number\":\"B1\",\"model\":1}],"
            + "\"eb_dataset\":[{\"id\":60,\"number\":\"D1\",\"model\":1,\"businessmodel\":70,\"entryentity\":[{\"datasetdim\":12},{\"datasetdim\":14}]}]}";

    @Test
    public void toolsBecomeFormulaTokens() {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText(MODEL);
        ModelCacheContext.remove();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rulemanage");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_rulemanage");
        config.getControlTypes().put("tooltree", "TreeView");
        config.getControlTypes().put("accounttree", "TreeView");
        config.getControlTypes().put("dimensionlist", "ComboEdit");
        config.getControlTypes().put("examineformultext", "CustomControl");
        config.getControlTypes().put("searchap", "Search");
        config.getControlTypes().put("tabap", "Tab");
        config.getControlTypes().put("labelap1", "Label");
        parameter.setFormConfig(config);
        parameter.setCustomParam("MODELID", 1L);
        parameter.setCustomParam("bizModelId", 70L);
        parameter.addCustPlugin(RuleManagePlugin3.class.getName());
        FormView page = FormView.show(parameter, null);

        ModelPojo modelPojo = CacheUtils.get(page.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
        RuleManageRowPojo row = modelPojo.getRuleManageRowPojoList().get(0);
        assertEquals(row.getIdString(), modelPojo.getFocusIdString());
        assertEquals("Metric:Money", row.getRuleRangePojoList().stream()
                .map(range -> range.getNumberString() + ":" + range.getRuleRangMemberPojoList().get(0).getNumberString())
                .collect(Collectors.joining(",")));

        TreeNode root = ((TreeView) page.getControl("tooltree")).findNode("");
        assertEquals("[compute, logic, math, all]", keys(root.getChildren()));
        assertEquals("[finance, IsChild, Count]", keys(root.getChildren().get(3).getChildren()));

        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "lessequal");
        assertEquals("[text <, text =]", tokens(page));
        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "round");
        assertEquals("[other ROUND, text (, text ,, text )]", tokens(page));

        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "finance");
        assertEquals("finance", page.getPageCache().get("functiontype"));
    }

    private static String keys(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList()).toString();
    }

    private static String tokens(FormView page) {
        List<FormulaPojo> formulaPojos = JsonUtils.readValue(page.getPageCache().get("formulaPojoListJsonString"),
                new TypeReference<List<FormulaPojo>>() { });
        return formulaPojos.stream().map(pojo -> pojo.getTypeString() + " " + pojo.getValueString()).collect(Collectors.toList()).toString();
    }
}
