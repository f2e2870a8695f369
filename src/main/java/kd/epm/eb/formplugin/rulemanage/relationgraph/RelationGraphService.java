/*
 * Builds the relation graph of a rule and applies the graph dialog's events to it. The graph is
 * built from the rules of the same business model whose ruletype is not 1: a rule links from each
 * rule listing it among its successors, and to each of its own listed successors. Node actions
 * reload the graph from the page cache, or at first from the dialog's show parameter, change its
 * node and link maps, then cache and redraw it, so each action starts from the last one. The graph
 * carries the model id that data tracking uses to look up report processes, which a static map
 * shared by all callers caches per model.
 */
package kd.epm.eb.formplugin.rulemanage.relationgraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The rule relation graph: a rule with the rules of its business model that precede it (hold it
 * among their stored successors) and that follow it (its stored successors), as the rule graph
 * keeps them in t_eb_bizruleset. The graph dialog's events change the graph drawn (kept in the
 * page cache), open a rule, or track data into the report processes of the model (eb_reportprocess).
 */
public class RelationGraphService {

    /**
     * Every rule query reads these fields, so each path that builds nodes or reads successors has
     * id, number, name and successors available.
     */
    private static final String FIELDS = "id, model, bizctrlrange, number, name, successors";
    /**
     * Page cache key for the JSON of the graph that the last node action drew.
     */
    private static final String GRAPH_CACHE = "RELATION_GRAPH_MODEL";
    /**
     * Static, so it is shared by every caller in the process; a model's entry stays until
     * clearReportProcessPojoListFromCache removes it.
     */
    private static final Map<Long, List<Map<String, Object>>> REPORT_PROCESSES = new ConcurrentHashMap<>();

    private RelationGraphService() {
    }

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", FIELDS, new QFilter("id", "=", ruleId).toArray());
        // A missing rule shows a tip instead of opening the dialog on an empty graph.
        if (rule == null) {
            view.showTipNotification(ResManager.loadKDString("业务规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        RelationGraphUtils.openRelationGraph(view, buildRelationGraphModelPojo(rule));
    }

    /** The graph around the rule: its node, the nodes of its predecessors and successors, and a link for each relation. */
    public static RelationGraphModelPojo buildRelationGraphModelPojo(DynamicObject rule) {
        Map<String, DynamicObject> rules = new HashMap<>();
        // Keyed by the id as a string, because successors stores ids as text and node and link ids
        // are strings too.
        for (DynamicObject each : QueryServiceHelper.query("eb_bizruleset", FIELDS,
                new QFilter("bizctrlrange", "=", rule.getLong("bizctrlrange")).and("ruletype", "!=", "1").toArray(), "number")) {
            rules.put(each.getString("id"), each);
        }
        String id = rule.getString("id");
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        List<Map<String, Object>> links = new ArrayList<>();
        // The rule's own node goes in first, and the LinkedHashMap keeps that order. putIfAbsent
        // keeps a rule that is both predecessor and successor from being added twice. For example,
        // rule 10 with successors "20,30" and rule 5 with successors "10" give nodes 10, 5, 20, 30
        // and links 5>10, 10>20, 10>30.
        nodes.put(id, node(rule));
        for (DynamicObject each : rules.values()) {
            if (successorIds(each).contains(id)) {
                nodes.putIfAbsent(each.getString("id"), node(each));
                links.add(link(each.getString("id"), id));
            }
        }
        for (String successor : successorIds(rule)) {
            DynamicObject next = rules.get(successor);
            // Successor ids that are not among the model's queried rules get neither a node nor a
            // link.
            if (next != null) {
                nodes.putIfAbsent(successor, node(next));
                links.add(link(id, successor));
            }
        }
        RelationGraphModelPojo pojo = new RelationGraphModelPojo();
        pojo.setNodes(new ArrayList<>(nodes.values()));
        pojo.setLinks(links);
        // The model id rides in the graph's custom params so that data tracking can find the
        // model's report processes.
        RelationGraphDataTrackingPojo tracking = new RelationGraphDataTrackingPojo();
        tracking.setModelIdLong(rule.getLong("model"));
        Map<String, String> customParamMap = new HashMap<>(2);
        customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(tracking));
        pojo.setCustomParamMap(customParamMap);
        return pojo;
    }

    /** The report processes of the model (id, template number and name, entity number and name), cached per model. */
    public static List<Map<String, Object>> getReportProcessPojoListFromCache(Long modelId) {
        // The query runs only on the first call for a model. Every caller then receives the cached
        // list itself, not a copy.
        return REPORT_PROCESSES.computeIfAbsent(modelId, id -> {
            List<Map<String, Object>> processes = new ArrayList<>();
            DynamicObjectCollection rows = QueryServiceHelper.query("eb_reportprocess",
                    "id, template.number, template.name, entity.number, entity.name", new QFilter("template.model", "=", id).toArray(), "id");
            for (DynamicObject row : rows) {
                Map<String, Object> process = new LinkedHashMap<>();
                // The id is kept as a string because it travels through the selection dialog rows
                // and is parsed back in openReportProcess.
                process.put("id", row.getString("id"));
                process.put("templateNumber", row.getString("template.number"));
                process.put("templateName", row.getString("template.name"));
                process.put("entityNumber", row.getString("entity.number"));
                process.put("entityName", row.getString("entity.name"));
                processes.add(process);
            }
            return processes;
        });
    }

    public static void clearReportProcessPojoListFromCache(Long modelId) {
        // The next getReportProcessPojoListFromCache call for this model queries again.
        REPORT_PROCESSES.remove(modelId);
    }

    /** Node actions: expand a node's predecessors or successors (or all related rules), remove it, or keep only its neighbours; the new graph is drawn. */
    public static void actionMethod(RelationGraphPlugin plugin, CustomEventArgs args, RelationGraphInteractionTypeEnum type) {
        String nodeId = eventValue(args, "id");
        RelationGraphModelPojo graph = getGraph(plugin);
        // Without a node id or a graph there is nothing to change, and nothing is cached or
        // redrawn.
        if (nodeId == null || graph == null) {
            return;
        }
        // Null lists become empty lists so that the expand and remove steps can work on them; the
        // lists are then written back into the graph.
        List<Map<String, Object>> nodes = graph.getNodes() == null ? new ArrayList<>() : graph.getNodes();
        List<Map<String, Object>> links = graph.getLinks() == null ? new ArrayList<>() : graph.getLinks();
        // The node's rule is queried again only to find its business model. nodeId must be numeric
        // for Long.valueOf.
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", FIELDS, new QFilter("id", "=", Long.valueOf(nodeId)).toArray());
        // If the rule no longer exists, the empty rule map makes expand add nothing, while the
        // removal actions still work.
        Map<String, DynamicObject> rules = rule == null ? new HashMap<>() : rulesOf(rule.getLong("bizctrlrange"));
        switch (type) {
            case NODE_PREVIOUS_EXPANDE:
                expand(nodeId, rules, nodes, links, false, false);
                break;
            case NODE_LATER_EXPANDE:
                expand(nodeId, rules, nodes, links, true, false);
                break;
            case NODE_EXPAND_ALL_RELATED_NODES:
                expand(nodeId, rules, nodes, links, false, true);
                // The backward walk runs first; the forward walk then sees the nodes and links
                // already added, so none are duplicated.
                expand(nodeId, rules, nodes, links, true, true);
                break;
            // Both types drop the node and every link touching it; other nodes stay in the graph
            // even if this leaves them unconnected.
            case NODE_REMOVE_CURRENT:
            case NODE_DELETE_CURRENT_NODE:
                nodes.removeIf(node -> nodeId.equals(node.get("id")));
                links.removeIf(link -> nodeId.equals(link.get("source")) || nodeId.equals(link.get("target")));
                break;
            case NODE_HIDE_NO_RELATED_NODES: {
                Set<Object> kept = new HashSet<>();
                kept.add(nodeId);
                // Keeps only the links touching the node, then keeps only the nodes at their ends.
                // For example, with links 1>2, 2>3 and 4>2, choosing node 1 leaves link 1>2 and
                // nodes 1 and 2.
                links.removeIf(link -> !nodeId.equals(link.get("source")) && !nodeId.equals(link.get("target")));
                links.forEach(link -> {
                    kept.add(link.get("source"));
                    kept.add(link.get("target"));
                });
                nodes.removeIf(node -> !kept.contains(node.get("id")));
                break;
            }
            default:
                // Other types return before the cache write, so the graph drawn stays as it was.
                return;
        }
        graph.setNodes(nodes);
        graph.setLinks(links);
        // Caching the result lets the next action build on this graph rather than on the one the
        // dialog opened with.
        plugin.getPageCache().put(GRAPH_CACHE, JsonUtils.getJsonString(graph));
        // Sends the graph to the custom control for redrawing, with null fields left out of the
        // JSON.
        RuleJsUtils.invokeCustom(plugin.getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(graph), null);
    }

    /** Opens the rule of the node in the rule editor. */
    public static void bizRuleActionMethod(RelationGraphPlugin plugin, CustomEventArgs args, RelationGraphInteractionTypeEnum type) {
        String nodeId = eventValue(args, "id");
        // Only NODE_JUMP_TO_BIZ_RULE opens anything; nodeId must be numeric for Long.valueOf.
        if (type != RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE || nodeId == null) {
            return;
        }
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setRuleIdLong(Long.valueOf(nodeId));
        RuleUtils.openRule(plugin.getView(), openRulePojo);
    }

    /**
     * Data tracking: a clicked cell or a report number opens that report of the model; choosing
     * the dimension combination of a rule lists the model's reports of the rule's templates to pick
     * one from (closing with "btnok").
     */
    public static void dataTrackingActionMethod(RelationGraphPlugin plugin, CustomEventArgs args, RelationGraphInteractionTypeEnum type) {
        Long modelId = getModelId(plugin);
        // With no tracking data the model id is 0, and processes are looked up, and cached, under
        // 0.
        List<Map<String, Object>> processes = getReportProcessPojoListFromCache(modelId);
        switch (type) {
            case CLICK_CELL:
            case DATA_TRACKING_JUMP_TO_REPORT_NUMBER: {
                String templateNumber = eventValue(args, "templateNumber");
                String entityNumber = eventValue(args, "entityNumber");
                for (Map<String, Object> process : processes) {
                    // The template number must match, and the entity number is checked only when
                    // the event gives one. For example, templateNumber T1 with no entity opens the
                    // lowest-id process of T1.
                    if (StringUtils.equals(templateNumber, (String) process.get("templateNumber"))
                            && (entityNumber == null || entityNumber.equals(process.get("entityNumber")))) {
                        openReportProcess(plugin.getView(), (String) process.get("id"));
                        return;
                    }
                }
                // Reached only when no process matched, because a match returns at once.
                plugin.getView().showTipNotification(ResManager.loadKDString("没有找到对应的报表。", "RelationGraphService_1", "epm-eb-formplugin"));
                break;
            }
            case RULE_SELECT_DIMENSION_COMBINATION: {
                DynamicEntryEntityPojo pojo = new DynamicEntryEntityPojo();
                pojo.setPageTitleString(ResManager.loadKDString("选择维度组合", "RelationGraphService_2", "epm-eb-formplugin"));
                pojo.setEntryentityKeyString("entryentity");
                // The header keys match the process map keys so the columns line up with the rows;
                // the id and entityNumber stay in the rows without a column.
                Map<String, String> headerMap = new LinkedHashMap<>();
                headerMap.put("templateNumber", ResManager.loadKDString("模板编码", "RelationGraphService_3", "epm-eb-formplugin"));
                headerMap.put("templateName", ResManager.loadKDString("模板名称", "RelationGraphService_4", "epm-eb-formplugin"));
                headerMap.put("entityName", ResManager.loadKDString("组织", "RelationGraphService_5", "epm-eb-formplugin"));
                pojo.setHeaderMap(headerMap);
                List<Map<String, String>> rows = new ArrayList<>(processes.size());
                for (Map<String, Object> process : processes) {
                    Map<String, String> row = new LinkedHashMap<>();
                    // Every value is turned into a string, with null as "", because the rows are
                    // string maps; this keeps the id available for the callback.
                    process.forEach((key, value) -> row.put(key, value == null ? "" : value.toString()));
                    rows.add(row);
                }
                pojo.setRowMapList(rows);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(DynamicEntryEntityPlugin.eb_dynamic_entry_entity);
                showParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(pojo));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog's close comes back to the plugin under the action id "btnok".
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "btnok"));
                plugin.getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }
    }

    /** The report of the dimension combination picked in the list opened by RULE_SELECT_DIMENSION_COMBINATION. */
    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin plugin, DynamicEntryEntityPojo pojo) {
        // If no row was picked, or there are no rows, nothing opens.
        if (pojo == null || pojo.getOutputSelectRowIndexIntegerList() == null || pojo.getOutputSelectRowIndexIntegerList().isEmpty()
                || pojo.getRowMapList() == null) {
            return;
        }
        // Only the first selected index counts. It indexes rowMapList, which has the same order as
        // the process list the rows were built from.
        Map<String, String> row = pojo.getRowMapList().get(pojo.getOutputSelectRowIndexIntegerList().get(0));
        openReportProcess(plugin.getView(), row.get("id"));
    }

    private static void openReportProcess(IFormView view, String reportProcessId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("eb_reportprocess");
        showParameter.setPkId(Long.valueOf(reportProcessId));
        // The report process opens read-only in a new main tab.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    private static Long getModelId(RelationGraphPlugin plugin) {
        // The model id is read from this separate cache entry, because getGraph strips the custom
        // params from the graph it caches.
        String customParams = plugin.getPageCache().get("CUSTOM_PARAM_MAP");
        Map<String, String> map = StringUtils.isBlank(customParams) ? null : JSON.parseObject(customParams, Map.class);
        RelationGraphDataTrackingPojo tracking = map == null ? null
                : JsonUtils.readValue(map.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
        // Falls back to 0 when the params or the model id are missing.
        return tracking == null || tracking.getModelIdLong() == null ? 0L : tracking.getModelIdLong();
    }

    /** The graph drawn: the last one an action made, else the one the dialog was opened with. */
    private static RelationGraphModelPojo getGraph(RelationGraphPlugin plugin) {
        String json = plugin.getPageCache().get(GRAPH_CACHE);
        // Before any action the cache is empty, so the graph is read from the dialog's show
        // parameter, which openRelationGraph set as JSON.
        if (json == null) {
            Object opened = plugin.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
            json = opened instanceof String ? (String) opened : null;
        }
        RelationGraphModelPojo graph = json == null ? null : JsonUtils.readValue(json, RelationGraphModelPojo.class);
        if (graph != null) {
            // The custom params are dropped, so the graph cached and redrawn after an action no
            // longer carries them.
            graph.setCustomParamMap(null);
        }
        return graph;
    }

    /** A value of the event: the whole argument when it is not a JSON object, else its key. */
    private static String eventValue(CustomEventArgs args, String key) {
        String value = args.getEventArgs();
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // For a JSON object the key's field is returned. Plain text counts only as the id: "123"
        // gives id "123", and null for any other key.
        if (value.trim().startsWith("{")) {
            Object field = JSONObject.parseObject(value).get(key);
            return field == null ? null : field.toString();
        }
        return "id".equals(key) ? value.trim() : null;
    }

    private static Map<String, DynamicObject> rulesOf(long bizModelId) {
        // Uses the same filter and order as the rule map in buildRelationGraphModelPojo.
        Map<String, DynamicObject> rules = new HashMap<>();
        for (DynamicObject each : QueryServiceHelper.query("eb_bizruleset", FIELDS,
                new QFilter("bizctrlrange", "=", bizModelId).and("ruletype", "!=", "1").toArray(), "number")) {
            rules.put(each.getString("id"), each);
        }
        return rules;
    }

    /** Adds the rules before (or after) the node, and with all, theirs in turn, with their links. */
    private static void expand(String nodeId, Map<String, DynamicObject> rules, List<Map<String, Object>> nodes,
                               List<Map<String, Object>> links, boolean later, boolean all) {
        // The node ids and the "source>target" keys already shown, so that repeated expansions add
        // no duplicate nodes or links.
        Set<Object> shown = new HashSet<>();
        nodes.forEach(node -> shown.add(node.get("id")));
        Set<String> linked = new HashSet<>();
        links.forEach(link -> linked.add(link.get("source") + ">" + link.get("target")));
        Deque<String> todo = new ArrayDeque<>();
        todo.add(nodeId);
        Set<String> done = new HashSet<>();
        while (!todo.isEmpty()) {
            String current = todo.poll();
            // The done set ends cycles: with A>B>A in all mode, each rule is visited once.
            if (!done.add(current)) {
                continue;
            }
            for (DynamicObject rule : rules.values()) {
                String id = rule.getString("id");
                // Forward walk: the rule is among current's successors, and current must itself be
                // one of the model's rules. Backward walk: the rule lists current among its
                // successors.
                boolean related = later ? rules.containsKey(current) && successorIds(rules.get(current)).contains(id)
                        : successorIds(rule).contains(current);
                if (!related) {
                    continue;
                }
                if (shown.add(id)) {
                    nodes.add(node(rule));
                }
                // The key and link always run from predecessor to successor, matching
                // buildRelationGraphModelPojo's links and the keys in linked.
                String key = later ? current + ">" + id : id + ">" + current;
                if (linked.add(key)) {
                    links.add(later ? link(current, id) : link(id, current));
                }
                // Without all, only one step from nodeId is taken. For example, with the chain
                // 1>2>3, a forward expand from 1 adds only 2; with all it adds 2 and then 3.
                if (all) {
                    todo.add(id);
                }
            }
        }
    }

    private static List<String> successorIds(DynamicObject rule) {
        List<String> ids = new ArrayList<>();
        // A null successors value counts as empty, and the pieces are trimmed; non-numeric pieces
        // are dropped, so " 12, x,13" gives 12 and 13.
        for (String id : StringUtils.split(StringUtils.defaultString(rule.getString("successors")), ',')) {
            if (StringUtils.isNumeric(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Map<String, Object> node(DynamicObject rule) {
        Map<String, Object> node = new LinkedHashMap<>();
        // The node id is the string id, the same form as the link ends and the keys of the rule
        // maps.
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
