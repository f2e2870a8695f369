package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens the rule relation graph dialog (eb_relationgraph, RelationGraphPlugin) on a graph model,
 * handed over as JSON under the custom param named by the model class.
 */
public class RelationGraphUtils {

    public static final String FORM_ID = "eb_relationgraph";

    private RelationGraphUtils() {
    }

    public static void openRelationGraph(IFormView view, RelationGraphModelPojo relationGraphModelPojo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getJsonString(relationGraphModelPojo));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
