package kd.epm.eb.formplugin.rulemanage.relationgraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The rule relation graph: a rule with the rules of its business model that precede it (hold it
 * among their stored successors) and that follow it (its stored successors), as the rule graph
 * keeps them in t_eb_bizruleset.
 */
public class RelationGraphService {

    private static final String FIELDS = "id, model, bizctrlrange, number, name, successors";

    private RelationGraphService() {
    }

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", FIELDS, new QFilter("id", "=", ruleId).toArray());
        if (rule == null) {
            view.showTipNotification(ResManager.loadKDString("业务规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        RelationGraphUtils.openRelationGraph(view, buildRelationGraphModelPojo(rule));
    }

    /** The graph around the rule: its node, the nodes of its predecessors and successors, and a link for each relation. */
    public static RelationGraphModelPojo buildRelationGraphModelPojo(DynamicObject rule) {
        Map<String, DynamicObject> rules = new HashMap<>();
        for (DynamicObject each : QueryServiceHelper.query("eb_bizruleset", FIELDS,
                new QFilter("bizctrlrange", "=", rule.getLong("bizctrlrange")).and("ruletype", "!=", "1").toArray(), "number")) {
            rules.put(each.getString("id"), each);
        }
        String id = rule.getString("id");
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        List<Map<String, Object>> links = new ArrayList<>();
        nodes.put(id, node(rule));
        for (DynamicObject each : rules.values()) {
            if (successorIds(each).contains(id)) {
                nodes.putIfAbsent(each.getString("id"), node(each));
                links.add(link(each.getString("id"), id));
            }
        }
        for (String successor : successorIds(rule)) {
            DynamicObject next = rules.get(successor);
            if (next != null) {
                nodes.putIfAbsent(successor, node(next));
                links.add(link(id, successor));
            }
        }
        RelationGraphModelPojo pojo = new RelationGraphModelPojo();
        pojo.setNodes(new ArrayList<>(nodes.values()));
        pojo.setLinks(links);
        RelationGraphDataTrackingPojo tracking = new RelationGraphDataTrackingPojo();
        tracking.setModelIdLong(rule.getLong("model"));
        Map<String, String> customParamMap = new HashMap<>(2);
        customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(tracking));
        pojo.setCustomParamMap(customParamMap);
        return pojo;
    }

    private static List<String> successorIds(DynamicObject rule) {
        List<String> ids = new ArrayList<>();
        for (String id : StringUtils.split(StringUtils.defaultString(rule.getString("successors")), ',')) {
            if (StringUtils.isNumeric(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Map<String, Object> node(DynamicObject rule) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", rule.getString("id"));
        node.put("number", rule.getString("number"));
        node.put("text", rule.getString("name"));
        return node;
    }

    private static Map<String, Object> link(String source, String target) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("source", source);
        link.put("target", target);
        return link;
    }
}
