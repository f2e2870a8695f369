/*
 * Rebuilds and queries the dependency graph of business rules within one rule set (bizctrlrange):
 * updateGraphByRuleGroupId, updateGraphByModel and the updateGraphByBizCtrlRange overloads load
 * the rules, rebuild right-side members, optionally limit the pairs tested by account relation,
 * compute each enabled rule's successors and offset successors in parallel, write them to
 * t_eb_bizruleset, drop the cached graph and log the graph asynchronously. Offset successors are
 * moved into successors only where doing so closes no cycle. The other public methods work on
 * Guava graphs built from these stored relations: building the execution graph from cached rules,
 * extracting reachable or template-scoped subgraphs, and detecting and describing cycles. The
 * service is a single instance reached through getInstance.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description : 构造DAG图
 */
public class RuleGraphService {

    private static final Log log = LogFactory.getLog(RuleGraphService.class);

    /**
     * Holder class: its static field is initialised the first time getInstance touches InnerClass,
     * which creates the single RuleGraphService.
     */
    private static class InnerClass {
        private static RuleGraphService instance = new RuleGraphService();
    }

    public static RuleGraphService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so the holder is the only place an instance is created.
     */
    private RuleGraphService() {
    }

    /**
     * @description 当更新规则组时，重新构造组对应的业务规则集的 DAG 图
     */
    public void updateGraphByRuleGroupId(long modelId, long groupId) {

        // Matches rules of this group and model whose ruletype is not "1"; a single row is enough,
        // since only its bizctrlrange.id is read to find the rule set to rebuild.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("groupid", "=", groupId);
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("ruletype", "!=", "1");
        DynamicObject ruleOne = QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange.id", qfBuilder.toArrays());
        // No matching row means there is no rule set to rebuild, so nothing is written and the
        // cache is left alone.
        if (ruleOne == null) {
            log.info("查询不到启用中的业务规则");
            return;
        }

        long bizctrlrangeid = ruleOne.getLong("bizctrlrange.id");

        // 当前业务模型下所有的规则
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizctrlrangeid, null, null);

        // 当前规则组下的所有规则
        Set<Long> currRuleIds = allRules.stream().filter(e -> e.getGroupId().equals(groupId)).map(RuleDto::getId)
                .collect(Collectors.toSet());

        // The group's rule ids are passed on so that, when the part switch is on,
        // filterRelationRule limits relation testing around these rules.
        updateGraphByBizCtrlRange(bizctrlrangeid, allRules, currRuleIds, modelId);
    }

    //重新计算模型下各业务模型的规则图
    public void updateGraphByModel(long modelId) {
        // Each business model id of the model is used directly as the rule set id; its graph is
        // rebuilt first, then its rules are reassigned to templates.
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        // A null or empty list means the model has no business models, so nothing is rebuilt.
        if(CollectionUtils.isEmpty(bizmodelIds)){
            return;
        }
        for (Long bizmodelId : bizmodelIds) {
            // Null currRuleIds: no group is being changed, so filterRelationRule returns an
            // inactive tester and every pair of enabled rules is tested.
            updateGraphByBizCtrlRange(bizmodelId, null, modelId);
            //重新分配模板
            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId);
        }
    }

    /**
     * @param bizctrlrangeid 业务规则集id
     * @param currRuleIds    当前规则组下的所有的规则。可能为null。修改组别会传进来
     */
    public void updateGraphByBizCtrlRange(long bizctrlrangeid, Set<Long> currRuleIds, Long modelId) {

        // 当前业务模型下所有的规则
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizctrlrangeid, null, null);

        // With no rules at all, this returns before the four-argument overload runs, so neither
        // the stored columns nor the cache are touched.
        if (allRules.isEmpty()) {
            log.info("查询不到规则");
            return;
        }

        // allRules holds enabled and disabled rules; the overload filters them itself.
        updateGraphByBizCtrlRange(bizctrlrangeid, allRules, currRuleIds, modelId);
    }


    /**
     * 该方法不涉及模板的重新分配
     *
     * @param bizctrlrangeid 业务规则集id
     * @param allRules       该业务规则集所有的规则。（包含启用和未启用的）
     * @param currRuleIds    当前规则组下的所有的规则。可能为null。修改组别会传进来
     */
    public void updateGraphByBizCtrlRange(long bizctrlrangeid, List< RuleDto > allRules, Set< Long > currRuleIds, Long modelId) {
        // 过滤出来启用的规则
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        // When every rule is disabled, only the cached graph is dropped; the stored successor
        // columns of the disabled rules are not cleared.
        if (CollectionUtils.isEmpty(enableRules)) {
            log.info("enableRules 为空");
            //如果规则都禁用了,规则图仅是自身了,删除缓存
            RuleService.getInstance().deleteRuleFromCache(bizctrlrangeid);
            return;
        }

        // 重建右侧成员
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Later steps use the list returned here instead of allRules; it still holds disabled
        // rules, so the account relation test in filterRelationRule sees every rule of the set.
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);

        //检测属性前后继是否有变化
        AccountRelationTester accountRelationTester = filterRelationRule(copyRules, currRuleIds);

        // 当前启用的规则
        List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

        //根据启用的规则构建节点列表（节点只包含自身，和后继节点。无前驱节点）
        List<GraphNode> nodes = buildAdjNodeList(enableCopyRules, currRuleIds, modelCache, accountRelationTester);


        //构建DAG图
        MutableGraph<GraphNode> graph = buildDagGraph(nodes, enableRules, modelCache, true);
        log.info("构造DAG图:" + graph);

        //保存前后继关系
        List< Object[] > adjObjs = new ArrayList<>(10);
        // Each node yields one batch row: comma-joined successor ids, comma-joined offset
        // successor ids and the rule id, e.g. successors {12, 15} and no offsets give ("12,15",
        // "", id).
        for (GraphNode node : nodes) {
            Long ruleId = node.getNodeId();
            List<String> successors = node.getSuccessors().stream().map(e -> e + "").collect(Collectors.toList());
            List<String> offSuccessors = node.getOffsetSuccessors().stream().map(e -> e + "").collect(Collectors.toList());
            adjObjs.add(new Object[]{String.join(",", successors), String.join(",", offSuccessors), ruleId});
        }
        String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
        // Only enabled rules get a row, so disabled rules keep whatever successor columns they
        // had.
        DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        //除去内存的DAG图
        RuleService.getInstance().deleteRuleFromCache(bizctrlrangeid);

        //DAG图改动保存日志
        EpmThreadPools.CommPools.execute(() -> {
            // Runs on the common pool with the request context passed in, so the creator and trace
            // id come from the calling request; a failure while saving this log row happens on
            // another thread and does not undo the update above.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rule_graph_change_log");
            dynamicObject.set("model",modelId);
            dynamicObject.set("bizctrlrange", bizctrlrangeid);
            dynamicObject.set("creator",RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime",new Date());
            dynamicObject.set("traceid",RequestContext.get().getTraceId());
            dynamicObject.set("graph",graph.toString());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }, RequestContext.getOrCreate());

    }

    /**
     * In-degree zero means no edge points at the node; in a transposed graph these are rules with
     * no remaining successor in the original direction.
     */
    public Set< GraphNode > getZeroNodes(Graph< GraphNode > graph) {
        return graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
    }

    /**
     * 获取与模板范围相关的执行子图
     */
    public MutableGraph<GraphNode> getSyncGraph(Collection<GraphNode> templateNodes, MutableGraph<GraphNode> graph,
                                                RuleTemplateInfo ruleTemplateInfo, List<RuleDto> allEnableRule) {

        // No template nodes means nothing to run, so an empty graph is returned instead of a
        // subgraph.
        if (CollectionUtils.isEmpty(templateNodes)) {
            return initEmptyGraph();
        }

        //获取反转后的图
        Graph<GraphNode> transpose = Graphs.transpose(graph);
        log.info("反转图transposeGraph:"+transpose);
        // In the transpose, edges run from a rule to its predecessors, so this keeps the template
        // nodes plus every rule they transitively depend on.
        MutableGraph<GraphNode> subTransposeGraph = getSubGraphForStarNode(templateNodes, transpose);

        // Stays empty when there is no template scope, so the result below is then an empty graph.
        Set<GraphNode> filterNodes = Sets.newHashSet();

        if (ruleTemplateInfo != null && ruleTemplateInfo.getTemplateScope() != null) {

            // Collectors.toMap throws IllegalStateException if two rules share an id.
            Map<Long, RuleDto> ruleMap = allEnableRule.stream().collect(Collectors.toMap(RuleDto::getId, e -> e));

            Map<String, Set<String>> templateScope = ruleTemplateInfo.getTemplateScope();

            // A copy, because nodes are removed while peeling and subTransposeGraph is still
            // needed below.
            MutableGraph<GraphNode> tempGraph = Graphs.copyOf(subTransposeGraph);

            // Peels the graph from its zero in-degree nodes, one node per pass, until no node is
            // left. Each pass removes at least zNode, so the loop ends, but the subgraph must be
            // acyclic: if every remaining node has an incoming edge, zeroNodes is empty and next()
            // throws NoSuchElementException. Example: original edges A->B->C with template node C
            // give the transpose C->B->A; C is taken first, and if it touches the scope then C, B
            // and A are all kept.
            while (!tempGraph.nodes().isEmpty()) {

                Set<GraphNode> zeroNodes = getZeroNodes(tempGraph);

                //一次取一个
                GraphNode zNode = zeroNodes.iterator().next();

                RuleDto nodeRule = ruleMap.get(zNode.getNodeId());

                // Relation is decided only from the rule's left members against the template
                // scope.
                boolean relate = RuleRelationService.getInstance().checkRelate(nodeRule.getLeftMembers(), templateScope);

                if (relate) {
                    // Includes zNode itself, so zNode and every rule it depends on are kept and
                    // then removed from further peeling.
                    Set<GraphNode> reachableNodes = Graphs.reachableNodes(tempGraph, zNode);

                    filterNodes.addAll(reachableNodes);
                    tempGraph.removeNode(zNode);

                    //DAG图 删除星型节点，不影响其他到当前节点的星型
                    reachableNodes.forEach(tempGraph::removeNode);
                } else {
                    // An unrelated node is dropped alone, and its predecessors get their own
                    // chance to match in later passes.
                    tempGraph.removeNode(zNode);
                }
            }
        }

        // Re-expands the kept nodes inside subTransposeGraph so the edges among them are restored.
        MutableGraph<GraphNode> filterGraph = getSubGraphForStarNode(filterNodes, subTransposeGraph);

        // Transposed back to the original successor direction; Graphs.transpose returns a view, so
        // copyOf makes an independent mutable graph.
        return Graphs.copyOf(Graphs.transpose(filterGraph));
    }

    public MutableGraph<GraphNode> initEmptyGraph() {
        // Self loops are disallowed, so putEdge(n, n) on graphs from here throws
        // IllegalArgumentException.
        return GraphBuilder.directed().allowsSelfLoops(false).build();
    }


    public MutableGraph<GraphNode> getSubExecutionGraph(Collection<Long> ruleIds, MutableGraph<GraphNode> graph) {
        List<GraphNode> nodes = new ArrayList<>(ruleIds.size());
        for (Long ruleId : ruleIds) {
            // Nodes are built from the id alone and used only to look up matching nodes in graph;
            // Graphs.reachableNodes throws IllegalArgumentException for a node the graph does not
            // contain.
            GraphNode obj = new GraphNode(ruleId);
            nodes.add(obj);
        }
        return getSubGraphForStarNode(nodes, graph);
    }

    /**
     * 从节点出发到末尾以该节点为起始的最大规模的子图，也就是星型图
     */
    public MutableGraph<GraphNode> getSubGraphForStarNode(Collection<GraphNode> nodes, Graph<GraphNode> graph) {
        // Union of what every start node reaches; a node reached from several starts is kept once.
        Set<GraphNode> nodeSet = new HashSet<>(16);
        for (GraphNode node : nodes) {
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, node);
            //DAG图 这样也会包含当前节点
            nodeSet.addAll(reachableNodes);
        }
        // inducedSubgraph keeps exactly the edges between the collected nodes and returns a new
        // mutable graph.
        return Graphs.inducedSubgraph(graph, nodeSet);
    }


    /**
     * 根据业务规则集id构建DAG图
     *
     * @param bizmodelId
     * @return 生成的DAG图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizmodelId) {
        // Uses the cached rules, so the graph reflects the successors last stored, not a fresh
        // computation.
        List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(bizmodelId);
        return getDagGraphByBizmodel(ruleDtos);
    }

    /**
     * 根据规则列表构建DAG图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> ruleDtos) {

        if (CollectionUtils.isEmpty(ruleDtos)) {
            throw new KDBizException(ResManager.loadKDString("规则列表不能为空。", "RuleGraphService_0",
                    "epm-eb-business", new Object[0]));
        }

        // Only the stored successors column is read here; offset successors are not added as
        // edges.
        List<GraphNode> nodes = getAdjNodeList(ruleDtos);

        // The model is taken from the first rule, so all rules are expected to belong to one
        // model.
        Long modelId = ruleDtos.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 获取循环参数开关
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        // Defaults to false when the model has no eb_ruleparamconfig row.
        boolean batchswitch = false;
        if (dynamicObject != null) {
            batchswitch = dynamicObject.getBoolean("cyclicswitch");
        }

        MutableGraph<GraphNode> graph = buildDagGraph(nodes, ruleDtos, modelCache, batchswitch);
        return graph;
    }

    /**
     * 生成节点列表(自身节点,后继和偏移后继, 无前驱)
     *
     * @param ruleDtos  需要保存前后继的规则列表
     * @param currRules 当前规则组的规则id列表，可为null
     * @param modelCache
     * @param accountRelationTester
     * @return
     */
    public List< GraphNode > buildAdjNodeList(List< RuleDto > ruleDtos, Set< Long > currRules, IModelCacheHelper modelCache,
                                              AccountRelationTester accountRelationTester) {
        // Concurrent sets because the pool tasks add to them from several threads; errors are
        // gathered and reported together after all tasks finish.
        ConcurrentHashSet<GraphNode> nodes = new ConcurrentHashSet();
        ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet(16);
        Set<Long> enableSet = ruleDtos.stream().map(RuleDto::getId).collect(Collectors.toSet());
        // One count per rule; the countDown in finally runs whether the task succeeds or fails,
        // otherwise await below would block forever.
        CountDownLatch latch = new CountDownLatch(ruleDtos.size());
        for (RuleDto preNode : ruleDtos) {
            // Each rule is compared with every rule, including itself, so n rules cost n²
            // isRuleSuccessor calls spread over the pool.
            EpmThreadPools.RULE_POOL_MEMBER.execute(() -> {
                GraphNode preGraphNode = new GraphNode(preNode.getId(), preNode.getNumber(), preNode.getName());
                try {
                    for (RuleDto nextNode : ruleDtos) {
                        // 属性前后继检测过滤掉关系
                        if (accountRelationTester.isInit() && !accountRelationTester.testRelation(preNode.getId(), nextNode.getId())) {
                            continue;
                        }
                        int isSuccessor = RuleRelationService.getInstance().isRuleSuccessor(preNode, nextNode, modelCache);
                        // Integer.MAX_VALUE means no relation, 0 a direct successor, and any other
                        // value an offset successor.
                        if (isSuccessor == Integer.MAX_VALUE) {
                            continue;
                        }
                        if (isSuccessor == 0) {
                            //节点的后继
                            if (!preNode.getId().equals(nextNode.getId())) {
                                // DAG图 此处包含了偏移后继，之后还得从中剪枝 可以保证自身不是后继
                                preGraphNode.addSuccessor(nextNode.getId());
                            } else {
                                // A rule that feeds itself is allowed only when it skips itself;
                                // otherwise the task fails and the message is reported after the
                                // latch.
                                if (!preNode.isSkipSelf()) {
                                    //选择跳过自身时不构成环，否则自身形成环
                                    throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖",
                                            "RuleGraphService_4", "epm-eb-business", preNode.getNumber()));
                                }
                            }
                        } else {
                            // DAG图 此处包含了偏移后继，之后还得从中剪枝
                            preGraphNode.addOffsetSuccessor(nextNode.getId());
                        }
                    }
                    // 前后继关系检测
                    if (accountRelationTester.isInit() && !accountRelationTester.testCurrent(preGraphNode.getNodeId())
                            && StringUtils.isNotBlank(preNode.getSuccessors())) {
                        // When the tester is active and testCurrent is false for this rule, its
                        // stored successors are restored as long as they are among the passed
                        // rules. delPredecessor has already removed current-group ids from those
                        // strings. A non-numeric id makes parseLong throw, which the catch below
                        // records.
                        String[] split = StringUtils.split(preNode.getSuccessors(), ",");
                        for (String s : split) {
                            long successorId = Long.parseLong(s);
                            if (enableSet.contains(successorId)) {
                                preGraphNode.addSuccessor(successorId);
                            }
                        }
                    }
                    // Only reached when the loop succeeds, so a failing rule never gets a node.
                    nodes.add(preGraphNode);
                } catch (Exception e1) {
                    log.error("业务规则处理后继出错", e1);
                    errorMsg.add(e1.getMessage());
                    // The finally block still counts down after this return.
                    return;
                } finally {
                    latch.countDown();
                }
            }, RequestContext.getOrCreate());
        }

        try {
            // Blocks until every rule's task has counted down.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41",
                    "epm-eb-business", new Object[0]));
        }

        // Messages are joined with "!", e.g. errors "a" and "b" give "a!b!" (set order), and the
        // result is used as the exception text.
        if (!errorMsg.isEmpty()) {
            StringBuffer msgString = new StringBuffer();
            for (String msg : errorMsg) {
                msgString.append(msg).append("!");
            }
            throw new KDBizException(ResManager.loadResFormat(msgString.toString(),
                    "RuleGraphService_42", "epm-eb-business", new Object[0]));
        }

        //将偏移放入后继中
        resetOffsetSuccessor2Successor(nodes, ruleDtos, modelCache);
        // Returned as a list; its order follows the concurrent set, not the input rules.
        return new ArrayList<>(nodes);
    }

    /**
     * For each current-group id, removes it from every rule's stored successor string, e.g.
     * "3,5,7" with id 5 becomes "3,7"; passing through a Set drops duplicate ids and the original
     * order. A blank successor string makes split return null, and that rule is skipped.
     */
    private void delPredecessor(List< RuleDto > ruleDtos, Set< Long > currRules) {
        for (Long currRule : currRules) {
            ruleDtos.forEach(r -> {
                String[] split = StringUtils.split(r.getSuccessors(), ",");
                if (split != null) {
                    Set<String> exculde = Arrays.stream(split).filter(e -> !e.equals(currRule + "")).collect(Collectors.toSet());
                    r.setSuccessors(String.join(",", exculde));
                }
            });
        }
    }

    /**
     * 执行范围前后继检测:
     * 启用分开执行时,两个规则左右侧如果出现相同科目，则认为相依, 否则不相依
     *
     * @param ruleList
     * @param currRules
     * @return
     */
    private AccountRelationTester filterRelationRule(List< RuleDto > ruleList, Set< Long > currRules) {
        // Reads the rule parameters of the first rule's model, so ruleList must not be empty;
        // partswitch defaults to false when the map or the key is absent.
        Map paramMap = ControlParamsSettingUtil.getParamMap(ruleList.get(0).getModelId(), ParamTreeTypeEnum.BGMD_RULE.getCode());
        boolean partSwitch = false;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("partswitch"))) {
            partSwitch = (boolean) paramMap.get("partswitch");
        }
        if (!partSwitch) {
            //分开执行的开关开启才进行属性前后继检测
            return new AccountRelationTester(false);
        }

        // A null or empty currRules yields an inactive tester, the same as the switch being off.
        if (CollectionUtils.isNotEmpty(currRules)) {
            AccountRelationTester accountRelationTester = new AccountRelationTester(true);
            delPredecessor(ruleList, currRules);
            accountRelationTester.setCurrentRule(new HashSet<>(currRules));
            List<RuleDto> currRuleList = ruleList.stream().filter(e -> currRules.contains(e.getId()))
                    .collect(Collectors.toList());
            for (RuleDto currRule : currRuleList) {
                // Account members written on the left side of the current rule.
                Set<String> needTestLeftAccountMemberSet = currRule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
                Map<String, Map<String, Set<String>>> currRightRefMembers = currRule.getRightMembers();
                // Account members read on the right side, across all references; a reference
                // without an account entry falls back to the left accounts, e.g. left {A1} with
                // references {Account: {A2}} and {Entity: {E1}} gives {A2, A1}.
                Set<String> needTestRightAccountMemberSet = currRightRefMembers.values().stream().flatMap(e -> {
                    Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
                    return Optional.ofNullable(members).orElse(needTestLeftAccountMemberSet).stream();
                }).collect(Collectors.toSet());
                for (RuleDto rule : ruleList) {
                    Set<String> verifiedLeftAccountMemberSet = rule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
                    // A rule whose left accounts overlap the accounts the current rule reads is
                    // recorded as a precursor.
                    if (!Sets.intersection(needTestRightAccountMemberSet, verifiedLeftAccountMemberSet).isEmpty()) {
                        accountRelationTester.addPrecursor(rule.getId());
                    }
                    Set<String> rightMemberSet = rule.getRightMembers().values().stream().flatMap(e -> {
                        Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
                        return Optional.ofNullable(members).orElse(verifiedLeftAccountMemberSet).stream();
                    }).collect(Collectors.toSet());
                    // A rule that reads any account the current rule writes is recorded as a
                    // successor; the current rule is compared with itself too.
                    if (!Sets.intersection(rightMemberSet, needTestLeftAccountMemberSet).isEmpty()) {
                        accountRelationTester.addSuccessor(rule.getId());
                    }
                }
            }
            return accountRelationTester;
        }
        return new AccountRelationTester(false);
    }


    /**
     * 将不会形成环的偏移后继移入后继中，会形成环的仍保留在偏移后继中
     *
     * @param nodes
     * @param modelCache
     */
    private void resetOffsetSuccessor2Successor(Set< GraphNode > nodes, List< RuleDto > ruleDtos, IModelCacheHelper modelCache) {
        // Collectors.toMap throws IllegalStateException on duplicate rule ids.
        Map<Long, RuleDto> ruleDtoMap = ruleDtos.stream().collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
        // 构造DAG图以便于使用算法剪枝
        MutableGraph<GraphNode> graph = buildDagGraph(nodes, ruleDtos, modelCache, true);
        // Snapshot taken before any offset edge is added, so validCycle checks the direct
        // relations only.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);

        // 获取是否允许循环参数开关
        QFilter qFilter = new QFilter("modelid", "=", modelCache.getModelobj().getId());
        DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean allowCycle = false;
        if (obj != null) {
            allowCycle = obj.getBoolean("cyclicswitch");
        }
        // If cycles are not allowed, any cycle among direct successors throws here before offsets
        // are merged.
        if (!allowCycle) {
            // 不是允许循环执行需要先校验DAG图一次
            validCycle(originExeGraph);
        }

        // Greedy: each accepted offset edge is added to graph at once, so later checks see it, and
        // which offsets get moved can depend on the iteration order of nodes.
        for (GraphNode currNode : nodes) {
            Set<Long> offsetSuccessors = currNode.getOffsetSuccessors();
            if (CollectionUtils.isEmpty(offsetSuccessors)) {
                continue;
            }
            Iterator<Long> ite = offsetSuccessors.iterator();
            while (ite.hasNext()) {
                Long offsetSuccessor = ite.next();
                //刨除自身的
                if (offsetSuccessor.equals(currNode.getNodeId())) {
                    continue;
                }
                // 当前节点当走向偏移后继时会是否会形成环
                Set<GraphNode> reachNodes =
                        Graphs.reachableNodes(graph, new GraphNode(offsetSuccessor));
                //不能到达当前节点时才能剔除偏移表
                if (!reachNodes.contains(currNode)) {
                    currNode.getSuccessors().add(offsetSuccessor);
                    graph.putEdge(currNode, new GraphNode(offsetSuccessor));
                    // Removes the id from the set returned by getOffsetSuccessors, while the same
                    // id was just added to the successors.
                    ite.remove();
                }
            }
        }
    }

    /**
     * Builds nodes from each rule's stored comma-separated successors only; a non-numeric id
     * throws NumberFormatException.
     */
    private List< GraphNode > getAdjNodeList(List< RuleDto > ruleDtos) {
        List<GraphNode> nodes = new ArrayList<>(10);
        for (RuleDto currRule : ruleDtos) {
            GraphNode node = new GraphNode(currRule.getId(), currRule.getNumber(), currRule.getName());
            String successors = currRule.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                for (String su : StringUtils.split(successors, ",")) {
                    node.addSuccessor(Long.parseLong(su));
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 使用图的方式来存储规则依赖关系，并使用图的方式来生成执行顺序
     * 此处生成的图不会删除偏移后继，正常执行时需要
     *
     * @param nodes   节点列表, 是由自身节点和后继节点组成的链接list
     */
    public MutableGraph< GraphNode > buildDagGraph(Collection< GraphNode > nodes, List< RuleDto > enableRules,
                                                   IModelCacheHelper modelCache, Boolean allowCycle) {
        MutableGraph<GraphNode> graph = initEmptyGraph();
        if (CollectionUtils.isEmpty(nodes)) {
            return graph;
        }
        //以节点ID为key 构造节点映射
        Map<Long, GraphNode> ruleMap = nodes.stream().collect(Collectors.toMap(GraphNode::getNodeId, e -> e, (v1, v2) -> {
            throw new KDBizException(
                    ResManager.loadKDString("nodes节点列表里面有重复节点",
                            "RuleGraphService_1", "epm-eb-business", new Object[0]));
        }));

        for (GraphNode node : nodes) {
            // Added explicitly so rules without successors still appear as isolated nodes.
            if (!graph.nodes().contains(node)) {
                graph.addNode(node);
            }
            for (Long successorRuleId : node.getSuccessors()) {

                GraphNode n1 = ruleMap.get(successorRuleId);
                // A successor id outside the node list, such as a rule not passed in, is logged
                // and no edge is drawn.
                if (n1 == null) {
                    log.warn("规则后继节点不存异常。节点id:{}", successorRuleId);
                } else {
                    // Checked before putEdge, which on this graph would otherwise throw
                    // IllegalArgumentException for a self loop.
                    if (node.getNodeId().equals(n1.getNodeId())) {
                        //有后继自己,说明有环
                        throw new KDBizException(ResManager.loadResFormat("规则：%s存在自循环",
                                "RuleGraphService_2", "epm-eb-business", n1.getNodeNumber()));
                    }
                    graph.putEdge(node, n1);
                }
            }
        }

        // copyOf returns an independent graph, so callers can change it without touching graph.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
        log.info("graph创建成功:" + originExeGraph);
        return originExeGraph;
    }

    public boolean hasCycle(Collection< Long> ruleIds){
        if(CollectionUtils.isEmpty(ruleIds)){
            return false;
        }
        // The rule set is found from the first id only, so all ids are expected to belong to one
        // rule set.
        long bizmodelId = RuleRelationService.getInstance().getBusinessmodelId(ruleIds.iterator().next());
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizmodelId, null, null);
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        List<RuleDto> unEnableRules = RuleService.getInstance().listRule(bizmodelId, false, ruleIds);
        // Union of the enabled rules and those returned for ruleIds with the false argument;
        // ruleSet below filters by these ids.
        enableRules.addAll(unEnableRules);

        // Requires at least one rule in the union; an empty list makes get(0) throw before the try
        // block.
        Long modelId = enableRules.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Set<Long> ruleSet = enableRules.stream().map(RuleDto::getId).collect(Collectors.toSet());

        // Right members are rebuilt over all rules, then filtered to ruleSet, so only rules also
        // present in allRules take part in the test.
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);
        // Null current rules give an inactive tester, so every pair of the chosen rules is tested.
        AccountRelationTester accountRelationTester = filterRelationRule(copyRules, null);
        List<RuleDto> ruleDtos = copyRules.stream().filter(ruleDto -> ruleSet.contains(ruleDto.getId()))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean batchswitch = false;
        if (obj != null) {
            batchswitch = obj.getBoolean("cyclicswitch");
        }

        // Any failure of buildAdjNodeList or buildDagGraph, such as a duplicate node, a self loop
        // or, when cycles are not allowed, a dependency cycle, is reported as a cycle.
        try {
            // buildAdjNodeList itself runs validCycle when cyclicswitch is off, so a cycle can be
            // thrown from this call before buildDagGraph.
            List<GraphNode> nodes = buildAdjNodeList(ruleDtos, null, modelCache, accountRelationTester);
            buildDagGraph(nodes, enableRules, modelCache, batchswitch);
        }catch (Exception e){
            log.warn(e);
            return true;
        }
        return false;
    }

    /**
     * 验重前后继是否有环,有环该方法会报错
     *
     * @param graph 原生成的DAG不包含偏移后继的执行图
     */
    public void validCycle(MutableGraph<GraphNode> graph) {
        //检测是否有环
        for (GraphNode node : graph.nodes()) {
            // Each node's reachable set is computed, and again for every node it reaches, so the
            // check is roughly quadratic or worse in graph size.
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, node);
            for (GraphNode reachNode : reachNodes) {
                //自身不构成环
                if (reachNode.equals(node)) {
                    continue;
                }
                //例如:a               从a到b可以遍历到b。 从b又能遍历到a， 就算能成环
                //      `b
                Set<GraphNode> subReachNodes = Graphs.reachableNodes(graph, reachNode);
                // Mutual reachability between two distinct nodes means they lie on a cycle.
                if (subReachNodes.contains(node)) {
                    List<GraphNode> pathList = new ArrayList<>(10);
                    // 将环具体路径找出来
                    getCyclePath(graph, node, node, pathList);
                    // Rule numbers joined with "->", e.g. "R1->R2->R1".
                    String pathStr = pathList.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining("->"));
                    throw new KDBizException(ResManager.loadResFormat(
                            "规则：%1 存在循环依赖", "RuleGraphService_4", "epm-eb-business", pathStr));
                }
            }
        }
    }

    /**
     * 从originNode查找至其自身的路线
     *
     * @param graph         需要遍历的图
     * @param originNode    原始节点
     * @param nextStartNode 下一步需要查找的起点
     */
    public void getCyclePath(MutableGraph<GraphNode> graph, GraphNode originNode, GraphNode nextStartNode,
                             List< GraphNode > pathList) {
        // Depth-first: the current node is appended, and when one of its direct successors is the
        // origin, the origin is appended and the path is closed.
        pathList.add(nextStartNode);
        Set<GraphNode> successors = graph.successors(nextStartNode);
        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        }
        for (GraphNode successor : successors) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, successor);
            // Follows only the first successor that can still reach the origin and is not yet on
            // the path; the break stops trying other branches once that one returns.
            if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                getCyclePath(graph, originNode, successor, pathList);
                break;
            }
        }
    }

}
