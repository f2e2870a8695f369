package kd.epm.eb.formplugin.rulemanage.relationgraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.StringUtils;

/**
 * The rule relation graph: a rule with the rules of its business model that precede it (hold it
 * among their stored successors) and that follow it (its stored successors), as the rule graph
 * keeps them in t_eb_bizruleset.
 */
public class RelationGraphService {

    private RelationGraphService() {
    }

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleId) {
        List<RuleDto> found = RuleService.getInstance().listRule(new QFilter("id", "=", ruleId), false, null);
        if (found.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("业务规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        RelationGraphUtils.openRelationGraph(view, buildRelationGraphModelPojo(found.get(0)));
    }

    /** The graph around the rule: its node, the nodes of its predecessors and successors, and a link for each relation. */
    public static RelationGraphModelPojo buildRelationGraphModelPojo(RuleDto rule) {
        Map<Long, RuleDto> rules = new HashMap<>();
        for (RuleDto each : RuleService.getInstance().listRule(rule.getBizCtrlRangeId(), null, null)) {
            rules.put(each.getId(), each);
        }
        Map<Long, Map<String, Object>> nodes = new LinkedHashMap<>();
        List<Map<String, Object>> links = new ArrayList<>();
        nodes.put(rule.getId(), node(rule));
        for (RuleDto each : rules.values()) {
            if (successorIds(each).contains(String.valueOf(rule.getId()))) {
                nodes.putIfAbsent(each.getId(), node(each));
                links.add(link(each.getId(), rule.getId()));
            }
        }
        for (String successor : successorIds(rule)) {
            RuleDto next = rules.get(Long.valueOf(successor));
            if (next != null) {
                nodes.putIfAbsent(next.getId(), node(next));
                links.add(link(rule.getId(), next.getId()));
            }
        }
        RelationGraphModelPojo pojo = new RelationGraphModelPojo();
        pojo.setNodes(new ArrayList<>(nodes.values()));
        pojo.setLinks(links);
        RelationGraphDataTrackingPojo tracking = new RelationGraphDataTrackingPojo();
        tracking.setModelIdLong(rule.getModelId());
        Map<String, String> customParamMap = new HashMap<>(2);
        customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(tracking));
        pojo.setCustomParamMap(customParamMap);
        return pojo;
    }

    private static List<String> successorIds(RuleDto rule) {
        List<String> ids = new ArrayList<>();
        for (String id : StringUtils.split(StringUtils.defaultString(rule.getSuccessors()), ',')) {
            if (StringUtils.isNumeric(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Map<String, Object> node(RuleDto rule) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", String.valueOf(rule.getId()));
        node.put("number", rule.getNumber());
        node.put("text", rule.getName());
        return node;
    }

    private static Map<String, Object> link(Long source, Long target) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("source", String.valueOf(source));
        link.put("target", String.valueOf(target));
        return link;
    }
}
