/*
 * Runs business rules in dependency order after a dataset's cells change. It loads the dataset,
 * lists its business model's rules, builds the rule graph, picks start rules from the template's
 * rules by event type, and takes the execution sub-graph for them. Each loop pass takes the nodes
 * getZeroNodes returns and computes each such rule on the leaf members in range of all cells
 * changed so far. It then saves the results, adds the computed cells to the changed list, and
 * removes that layer from the graph.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.eventbus.Subscribe;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.event.CellChangeEvent;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Runs the business rules after cells of a dataset changed: a report save ("1") runs the rules of
 * the report's template and the rules after them in the rule graph of the business model; leaf
 * rules computed when a report was opened ("2") are followed by the rules after them. The rules
 * run layer by layer (those with no rule before them first) on the leaf cells of the changed
 * members, and store their results, which the next layer reads.
 */
public class CellChangeRuleListener {

    private static final Log log = LogFactory.getLog(CellChangeRuleListener.class);

    /**
     * Guava's EventBus calls this when a CellChangeEvent is posted to a bus the listener is
     * registered on.
     */
    @Subscribe
    public void onCellChange(CellChangeEvent event) {
        // Without changed cells there is nothing to propagate.
        if (CollectionUtils.isEmpty(event.getCells())) {
            return;
        }
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(event.getDatasetId(), "eb_dataset"));
        if (dataset == null || dataset.getBusinessModelId() == null) {
            return;
        }
        // Both rules and a template id are required; an event without template info ends here even
        // when the model has rules.
        List<RuleDto> rules = RuleService.getInstance().listRule(dataset.getBusinessModelId(), true, null);
        Long templateId = event.getRuleTemplateInfo() == null ? null : event.getRuleTemplateInfo().getTemplateId();
        if (rules.isEmpty() || templateId == null) {
            return;
        }
        RuleGraphService graphService = RuleGraphService.getInstance();
        MutableGraph<GraphNode> graph = graphService.getDagGraphByBizmodel(rules);
        Set<Long> templateRules = RuleService.getInstance().getDirectRuleByTempId(templateId);
        Set<Long> starts = new HashSet<>(16);
        // Only graph nodes that are rules of the template are considered; template rules absent
        // from the graph are ignored.
        for (GraphNode node : graph.nodes()) {
            if (!templateRules.contains(node.getNodeId())) {
                continue;
            }
            if ("2".equals(event.getType())) {
                // the template's leaf rules ran when the report was opened: the rules after them
                graph.successors(node).forEach(successor -> starts.add(successor.getNodeId()));
            } else {
                starts.add(node.getNodeId());
            }
        }
        // For type "2" the template's own rules are removed again, so a successor that is itself a
        // template rule is not rerun. Any other type starts from the template rules themselves.
        if ("2".equals(event.getType())) {
            starts.removeAll(templateRules);
        }
        if (starts.isEmpty()) {
            return;
        }
        MutableGraph<GraphNode> execution = graphService.getSubExecutionGraph(starts, graph);
        // Collectors.toMap throws IllegalStateException if two listed rules share an id.
        Map<Long, RuleDto> ruleMap = rules.stream().collect(Collectors.toMap(RuleDto::getId, Function.identity()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(event.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(event.getDatasetId());
        // The list is copied so that adding computed cells never grows the event's own list.
        List<BGCell> changed = new ArrayList<>(event.getCells());
        while (!execution.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = graphService.getZeroNodes(execution);
            // If no node is free, the remaining nodes form a cycle; they are logged and left unrun
            // instead of looping forever.
            if (zeroNodes.isEmpty()) {
                log.warn("rules depend on each other, not run: " + execution.nodes());
                break;
            }
            // The range is rebuilt each pass from every cell so far, so later layers see members
            // that earlier layers' results introduced.
            Map<String, Set<String>> changedRange = rangeOf(changed);
            List<BGCell> computed = new ArrayList<>(16);
            for (GraphNode node : zeroNodes) {
                RuleDto rule = ruleMap.get(node.getNodeId());
                Map<String, Set<String>> scope = calcScope(modelCache, viewMap, changedRange, rule);
                // A rule is skipped when some changed dimension keeps no leaf member in its scope,
                // or when filterRuleByScope with LEAF returns nothing for it.
                if (scope == null || AlgoCalcUtils.filterRuleByScope(scope, Collections.singletonList(rule), LeafFeature.LEAF).isEmpty()) {
                    continue;
                }
                CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                // Saving the results lets the next layer's rules read them.
                calcBizTemplate.setSaveData(true);
                computed.addAll(calcBizTemplate.doService(new AlgoCalcRequest(event.getModelId(), event.getDatasetId(), viewMap, scope,
                        Collections.singletonList(rule), new Options())));
            }
            changed.addAll(computed);
            // Removing the finished layer leaves the next layer's rules free of predecessors.
            zeroNodes.forEach(execution::removeNode);
        }
    }

    /**
     * Collects, per dimension, the members of all cells. Example: cells {Entity:A, Account:X} and
     * {Entity:B, Account:X} give Entity {A, B} and Account {X}.
     */
    private static Map<String, Set<String>> rangeOf(List<BGCell> cells) {
        Map<String, Set<String>> range = new LinkedHashMap<>(16);
        for (BGCell cell : cells) {
            cell.getMemberMap().forEach((dim, member) -> range.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member));
        }
        return range;
    }

    /**
     * The leaf members the rule computes: in a dimension its right side names, the members of its
     * left side; in the others the changed members within its left side. Null when a dimension
     * keeps none.
     */
    private static Map<String, Set<String>> calcScope(IModelCacheHelper modelCache, Map<String, Long> viewMap,
                                                      Map<String, Set<String>> changedRange, RuleDto rule) {
        // Only dimensions of the changed range appear in the scope. Example: changed Entity {A, B}
        // and left Entity {B, C} give {B}, or {B, C} when Entity is on the right side; non-leaf or
        // unknown members then drop out.
        Map<String, Set<String>> scope = new LinkedHashMap<>(changedRange.size());
        Map<String, Set<String>> rightMembers = rule.getUnionPageRightMembers();
        for (Map.Entry<String, Set<String>> entry : changedRange.entrySet()) {
            String dim = entry.getKey();
            // A dimension the left side does not name keeps all changed members.
            Set<String> left = rule.getLeftMembers() == null ? null : rule.getLeftMembers().get(dim);
            Set<String> members = new LinkedHashSet<>(entry.getValue());
            if (left != null && rightMembers != null && rightMembers.containsKey(dim)) {
                members = new LinkedHashSet<>(left);
            } else if (left != null) {
                members.retainAll(left);
            }
            // Members are looked up in the dimension's view from the dataset's view map, or with a
            // null view when there is none.
            members.removeIf(number -> {
                Member member = modelCache.getMember(dim, viewMap == null ? null : viewMap.get(dim), number);
                return member == null || !member.isLeaf();
            });
            if (members.isEmpty()) {
                return null;
            }
            scope.put(dim, members);
        }
        return scope;
    }
}
