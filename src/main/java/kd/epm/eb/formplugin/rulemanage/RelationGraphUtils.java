package kd.epm.eb.formplugin.rulemanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.relationgraph.RelationGraphService;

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

    /** For trying the graph control alone: the graph around the first rule of the model whose id the plug-in's page cache holds, else an empty graph. */
    public static RelationGraphModelPojo testRelationGraphModelPojo(RelationGraphPlugin plugin) {
        String modelId = plugin.getPageCache().get("KEY_MODEL_ID");
        DynamicObject rule = modelId == null ? null : QueryServiceHelper.queryOne("eb_bizruleset", "id, model, bizctrlrange, number, name, successors",
                new QFilter("model", "=", Long.valueOf(modelId)).toArray());
        return rule == null ? new RelationGraphModelPojo() : RelationGraphService.buildRelationGraphModelPojo(rule);
    }
}
