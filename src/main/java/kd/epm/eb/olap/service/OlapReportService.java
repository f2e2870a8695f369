/*
 * Answers report requests against the OLAP store through one shared instance: float-row member
 * lookup, report queries, saves and exports. A report query filters requests by read permission
 * and fixes their view maps. It then splits each request into numeric and non-numeric metrics. For
 * numeric metrics, leaf-scoped rules run layer by layer in dependency order, and their changed
 * cells are posted as one cell-change event. The non-leaf calculation supplies the returned cells,
 * while non-numeric metrics are plainly queried. Saves post a cell-change event as well, which the
 * listener registered by the constructor picks up.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.CellChangeRuleListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.event.CellChangeEvent;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报告调用olap服务
 *
 */
public class OlapReportService {

    private static final Log log = LogFactory.getLog(OlapReportService.class);

    /**
     * Holder idiom: the instance is built when this nested class is first loaded, which happens on
     * the first getInstance call, and JVM class initialization makes that creation happen once.
     */
    private static class InnerClass{
        private static OlapReportService instance = new OlapReportService();
    }

    public static OlapReportService getInstance(){
        return OlapReportService.InnerClass.instance;
    }

    /**
     * Runs once, through the holder class, so the listener is registered a single time for the
     * singleton.
     */
    private OlapReportService() {
        // the business rules run on the cells that a save or a leaf calculation changed
        EventBusUtil.register(new CellChangeRuleListener());
    }

    /**
     * Gives one FloatRows per request whose float dimensions are non-empty; requests without float
     * dimensions are validated and then skipped, so the result can be shorter than the request
     * list. Each row lists the float-dimension members of a non-empty cell whose fixed-dimension
     * members match one of the requested combinations.
     */
    public List<FloatRows> getFloatMember(long reportId, List<FloatQueryRequest> requests, String floatCalculate){
        log.info(StrUtils.format("getFloatMember,reportId: {},requests: {}",reportId,requests.toString()));
        Stats stats = new Stats("getFloatMember");
        stats.appendMessage(StrUtils.format("reportId: {},request size: {}", reportId, requests.size()));
        List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());
        // Rules are loaded once for the template and then narrowed per request by scope.
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        List<RuleDto> rules = RuleService.getInstance().listRule(null, true, templateRuleIds);

        // Shared by all requests in this call, so once analysis view is switched on it stays on
        // for later requests.
        Options options = new Options();
        for (FloatQueryRequest request:requests){
            Stats.StatItem statItem = stats.createStatItem(StrUtils.format("do Float: float number{}", request.getNumber()));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            Long bizModelId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(bizModelId);
            OlapManager.getInstance().checkDimension(dimensionList,request.getMemberInfo());
            if(CollectionUtils.isEmpty(request.getFloatDims())){
                continue;
            }
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
            FloatRows floatRows = new FloatRows(request.getNumber(),request.getSeq(),request.getFloatDims());
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            // Each fixed member combination becomes one key, e.g. ["E1","P1"] gives "E1!P1",
            // matching the key built from a cell's members in the same dimension order.
            Set<String> sections = Sets.newHashSetWithExpectedSize(fixedDim.getMemberNumbers().size());
            for(List<String> memberNumber:fixedDim.getMemberNumbers()){
                String join = StringUtils.join(memberNumber,"!");
                sections.add(join);
            }
            // 构建查询数据请求
            Map<String, Set<String>> query = Maps.newLinkedHashMap();
            // Copies the members into new sets, so the query map is separate from the request's
            // own member info, which the rule scope filter below still reads.
            request.getMemberInfo().forEach((dim,mem)->query.computeIfAbsent(dim,v->Sets.newLinkedHashSet()).addAll(mem));
            List<String> floatDims = request.getFloatDims();
            // Fixed dimensions come first, then the float dimensions.
            List<String> selectDims = Lists.newArrayList(fixedDim.getDimNumbers());
            selectDims.addAll(floatDims);
            QueryRequest req = new QueryRequest(request.getModelId(),request.getDatasetId(),query,selectDims);
            Stats.StatItem filterPermStat = stats.createStatItem(StrUtils.format("filterPermRead", new Object[0]));
            // May return null; the check below then gives this request an empty row list.
            req = AlgoCalcUtils.filterPermRead(req,modelCache);
            filterPermStat.close();

            // The query runs only when the filtered request exists and checkDimensionNoError
            // returns false; otherwise the else branch adds empty rows.
            if(req != null && !OlapManager.getInstance().checkDimensionNoError(dimensionList,req.getMemberInfo())){
                // Only for range type 1 with top-item filtering asked for, and only for users
                // without root permission on the model; it narrows the float dimensions of the
                // filtered query in place.
                if(request.getRangeType() == 1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())){
                    filterTopItems(modelCache, request.getFloatDims(),req.getMemberInfo());
                }

                List<BGCell> cells = OlapCommService.getInstance().queryList(req);

                if (!MapUtils.isEmpty(viewMap)) {
                    options.setAnalysisView(true);
                }
                // Scope matching uses the request's unfiltered member info, not the
                // permission-filtered query.
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(),rules, LeafFeature.NOTLEAF);
                // Calculated cells are appended to the queried ones only when floatCalculate is
                // "1", some non-leaf rule is in scope and the range type is 1, so calculated
                // values can also yield rows.
                if ("1".equals(floatCalculate) && !ruleDtos.isEmpty()) {
                    if(request.getRangeType() == 1){
                        AlgoCalcRequest calcRequest = new AlgoCalcRequest(req.getModelId(),req.getDatasetId(),req.getViewMap(),req.getMemberInfo(),ruleDtos,options);
                        List<BGCell> cells1 = OlapManager.getInstance().algoCalc(calcRequest);
                        if(cells1!= null && !cells1.isEmpty()){
                            cells.addAll(cells1);
                        }
                    }

                }
                statItem.append("cell Size:"+cells.size());
                // 正式开始进行数据的转化
                List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(cells.size());
                StringBuilder fixedDimSb = new StringBuilder();
                StringBuilder floatDimSb = new StringBuilder();
                Set<String> contains = new HashSet<>(16);
                // Null, blank-string and numeric-zero values are skipped, so only cells with
                // content produce rows.
                for(BGCell cell : cells){
                    Object value = cell.getValue();
                    if(value == null || (value instanceof String && StringUtils.isBlank((String)value))
                            || (value instanceof Number && ConvertUtils.equalValue(BigDecimal.ZERO,value))){
                        continue;
                    }

                    Map<String, String> memberMap = cell.getMemberMap();
                    fixedDimSb.setLength(0);
                    for(String dimNumber : fixedDim.getDimNumbers()){
                        fixedDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    // Drops the trailing "!" left by the loop.
                    fixedDimSb.setLength(fixedDimSb.length() -1);
                    // Cells outside every requested fixed combination give no row.
                    if(!sections.contains(fixedDimSb.toString())){
                        continue;
                    }

                    floatDimSb.setLength(0);
                    for(String dimNumber : floatDims){
                        floatDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    floatDimSb.setLength(floatDimSb.length() -1);
                    String uniqueKey = floatDimSb.toString();
                    // The first cell with a given float combination wins; e.g. two metrics on the
                    // same float members yield one row.
                    if(!contains.add(uniqueKey)){
                        continue;
                    }

                    FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                    // Items follow the float-dimension order of the request.
                    List<String> items = Lists.newArrayListWithExpectedSize(floatDims.size());
                    for(String floatDim : floatDims){
                        items.add(memberMap.get(floatDim));
                    }
                    floatRow.setColItems(items);
                    rows.add(floatRow);
                }

                floatRows.setFloatRows(rows);
                floatRowsList.add(floatRows);
                statItem.close();
            } else{
                statItem.close();
                // 返回空
                floatRows.setFloatRows(Collections.emptyList());
                floatRowsList.add(floatRows);
            }
        }
        stats.close();
        log.info(stats.toString("budget-olap-query:"));
        return floatRowsList;
    }

    /**
     * 按数据范围取根节点
     *
     * @param modelCacheHelper
     * @param floatDims
     * @param memberInfo
     */
    private void filterTopItems(IModelCacheHelper modelCacheHelper, List<String> floatDims,Map<String, Set<String>> memberInfo) {
        // Any null argument leaves the member info unchanged.
        if (modelCacheHelper == null || floatDims == null || memberInfo == null) {
            return;
        }
        Set<String> memNumbers = null;
        Set<String> memLongNumbers = null;
        List<Member> members = null;
        for (String dimNumber : floatDims) {
            memNumbers = memberInfo.get(dimNumber);
            // A dimension with zero or one member has nothing to collapse.
            if (memNumbers == null || memNumbers.size() <= 1) {
                continue;
            }
            Set<String> topMemNumbers = new HashSet<>(16);
            members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber, memNumbers));
            // Sorting by long number puts each ancestor right before its descendants, since a
            // prefix sorts first.
            members.sort(Comparator.comparing(Member::getLongNumber));
            String prevLongNum = "";
            for (Member member : members) {
                // Skipped members do not move prevLongNum, so every descendant of the last kept
                // member is dropped. Example: A, A!B, A!B!C, D keeps A and D.
                if (member.getLongNumber().startsWith(prevLongNum + "!")) {
                    continue;
                }
                topMemNumbers.add(member.getNumber());
                prevLongNum = member.getLongNumber();
            }
            // Replaces the dimension's set in the caller's map, so the query that follows uses
            // only the topmost members.
            memberInfo.put(dimNumber, topMemNumbers);
        }
    }

    /**
     * 判断是否都是叶子节点或者都是非叶子节点,如果不一致的话,返回true
     *
     * @param modelCache
     * @param floatDims
     * @param viewMap
     * @param items
     * @return
     */
    private boolean checkItems(IModelCacheHelper modelCache,List<String> floatDims,Map<String,Long> viewMap,List<String> items){
        // Takes the first member's leaf flag as the reference and returns true at the first member
        // that differs; with no float dimensions it returns false. items must line up by index
        // with floatDims.
        Boolean isAllEquals = null;
        for(int i=0;i<floatDims.size();i++){
            String dimNumber = floatDims.get(i);
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, items.get(i));
            if(isAllEquals == null){
                isAllEquals = member.isLeaf();
            } else{
                if(!isAllEquals.equals(member.isLeaf())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the given rule ids instead of template rules; the report id passed on is null, so an
     * event posted from the query carries no template id.
     */
    public List<BGCell> reportQuery(Set<Long> bizruleIds,List<QueryRequest> requests){
        log.info(StrUtils.format("reportQuery,bizruleIds: {},requests: {}",bizruleIds,requests.toString()));
        List<RuleDto> rules = RuleService.getInstance().listRule(null, true, bizruleIds);
        return reportQuery(null, rules, requests);
    }

    /**
     * Uses only the rules linked directly to the template.
     */
    public List<BGCell> reportQuery(long reportId,List<QueryRequest> requests){
        log.info(StrUtils.format("reportQuery,reportId: {},requests: {}",reportId,requests.toString()));
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        List<RuleDto> rules = RuleService.getInstance().listRule(null, true, templateRuleIds);
        return reportQuery(reportId,rules,requests);
    }

    /**
     * 《报告查询》方法：<br><ul>
     * <li>(1)分离查询的指标，分别交由查询接口和算法接口。</li>
     * <li>(2)拆分“叶子层次”和“非叶子层次”。先执行“叶子层”，再执行“非叶子层”，同时，将“叶子层”中的业务规则做成DAG依赖图，以支持多层叠加执行。</li>
     * <li>(3)执行“叶子层”后，触发的规则事件改出去处理。</li>
     * <li>(4)最终合并结果后，返回给客户端。</li></ul>
     *
     * @param rules
     * @param requests
     * @return
     */
    private List<BGCell> reportQuery(Long reportId,List<RuleDto> rules,List<QueryRequest> requests){
        // The list must be non-empty; every request is served from the cache of the first
        // request's model.
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Stats stats = new Stats("reportQuery");
        List<Long> ruleIds = rules.stream().map(RuleDto::getId).collect(Collectors.toList());
        stats.appendMessage(StrUtils.format("bizruleIds: {},request size: {}", ruleIds, requests.size()));
        Stats.StatItem statItem = stats.createStatItem(StrUtils.format("filterPermRead,request size: {}", requests.size()));
        // 按数据权限过滤查询请求
        requests = AlgoCalcUtils.filterPermRead(requests,modelCache);
        statItem.close();
        if(requests.isEmpty()){
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }
        Options options = new Options();
        // Turns off rule filtering in the shared options used by every calculation below.
        options.setNeedFilterRule(false);
        // 处理视图映射（含公式分析的特殊key）
        dealSpecialViewMap(requests,modelCache,options);

        // Every request is validated before any calculation starts.
        for (QueryRequest request : requests) {
            // 校验维度成员
            Long bizModelId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(bizModelId);
            OlapManager.getInstance().checkDimension(request.getMemberInfo(),dimensionList);
        }
        List<BGCell> calcCells = Lists.newLinkedList();
        // The calculations below run under a save-data context tagged as a report event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
        for (QueryRequest request : requests) {
            // 分离查询的指标，分别交由查询接口和算法接口
            QueryRequest queryRequestMoney = copyMoneyRequest(modelCache, request, true);
            if (queryRequestMoney != null) {
                // 获取当前维度-成员的叶子节点
                Stats.StatItem calcLeaf = stats.createStatItem("calc Leaf");
                // The execrulewhenopen parameter defaults to true when the parameter map or the
                // key is absent.
                Map paramMap = ControlParamsSettingUtil.getParamMap(request.getModelId(), ParamTreeTypeEnum.BGMD_RULE.getCode());
                boolean execRuleWhenOpen = true;
                if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("execrulewhenopen"))) {
                    execRuleWhenOpen = (Boolean) paramMap.get("execrulewhenopen");
                }
                if (execRuleWhenOpen) {
                    // Null when some dimension has no leaf member, which skips the leaf rules
                    // entirely.
                    Map<String, Set<String>> leafMap = getLeafMap(queryRequestMoney,modelCache);
                    List<BGCell> changedCells = Lists.newArrayList();
                    // 叶子节点事件处理
                    if (MapUtils.isNotEmpty(leafMap)) {
                        List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(leafMap,rules, LeafFeature.LEAF);
                        calcLeaf.append("rule size:"+ruleDtos.size());
                        if (!ruleDtos.isEmpty()) {
                            Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
                            //DAG将业务规则排序
                            MutableGraph<Long> graph = buildDagGraph(ruleDtos);
                            // 按层次处理依赖图，直到图为空
                            while (!graph.nodes().isEmpty()) {
                                // 找出图中 入度为0 的节点，表示当前没有前置依赖，可以直接计算的节点，这里按层次处理
                                Set<Long> zeroNodes = graph.nodes().stream()
                                        .filter(node -> graph.inDegree(node) == 0)
                                        .collect(Collectors.toSet());
                                //没有规则可以计算了，说明存在相互依赖的情况
                                if (zeroNodes.isEmpty()) {
                                    // Rules left in a cycle are not run.
                                    break;
                                }
                                // 查询入度为0的节点id的规则
                                if (CollectionUtils.isNotEmpty(zeroNodes)) {
                                    List<RuleDto> ruleDtoList = ruleDtos.stream()
                                            .filter(ruleDto -> zeroNodes.contains(ruleDto.getId()))
                                            .collect(Collectors.toList());
                                    // Rules in the same layer are calculated together in one call.
                                    changedCells.addAll(calcRule(ruleDtoList,leafMap, viewMap,queryRequestMoney,options));
                                    //移除剩余入度为0的节点
                                    zeroNodes.forEach(graph::removeNode);
                                }
                            }
                        }
                        //统一发布一个结果集
                        if (!changedCells.isEmpty()) {
                            // Cells changed by all layers go out in one event rather than one per
                            // layer.
                            Long datasetId = request.getDatasetId();
                            Set<String> entitysNumber = request.getMemberInfo().get(SysDimensionEnum.Entity.getNumber());
                            // The request must carry at least one Entity member; the first one in
                            // the set is taken.
                            Long currentEntityId = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entitysNumber.iterator().next()).getId();
                            Map<String, Set<String>> templateScope = Maps.newHashMap();
                            kd.epm.eb.common.utils.MapUtils.mergeMap(request.getMemberInfo(), templateScope);
                            RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId, currentEntityId, templateScope);
                            // The event gets a copy, so clearing changedCells next does not empty
                            // the posted list; the "2" flag differs from the "1" that reportSave
                            // posts.
                            EventBusUtil.post(new CellChangeEvent(modelId, datasetId, new ArrayList<>(changedCells), ruleTemplateInfo,"2"));
                            changedCells.clear();
                        }
                    }
                } else {
                    calcLeaf.append("param execrulewhenopen is false,don't need to execute leaf");
                }
                calcLeaf.close();
                // 非叶子节点算法计算
                Stats.StatItem calcNotLeaf = stats.createStatItem("calc NoLeaf");
                // Only the non-leaf calculation's cells are returned; cells changed by leaf rules
                // leave only through the event.
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(queryRequestMoney.getMemberInfo(), rules, LeafFeature.NOTLEAF);
                calcNotLeaf.append("rule size:"+ruleDtos.size());
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(queryRequestMoney.getModelId(),queryRequestMoney.getDatasetId(),queryRequestMoney.getViewMap(),queryRequestMoney.getMemberInfo(),ruleDtos,options);
                List<BGCell> cells = OlapManager.getInstance().algoCalc(calcRequest);
                calcNotLeaf.close();
                stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", cells.size(), cells.isEmpty()?"null":cells.get(0).toString()));
                calcCells.addAll(cells);
            }
            //查询文本
            QueryRequest queryRequestNoMoney = copyMoneyRequest(modelCache, request, false);
            if (queryRequestNoMoney != null) {
                List<BGCell> bgCells = OlapManager.getInstance().queryList(queryRequestNoMoney);
                calcCells.addAll(bgCells);
            }
        }
        log.info(stats.toString("budget-olap-log:"));
        return calcCells;
    }


    /**
     * 计算指定的业务规则
     *
     * @param ruleDtoList
     * @param leafMap
     * @param viewMap
     * @param queryRequestMoney
     * @return
     */
    private List<BGCell> calcRule(List<RuleDto> ruleDtoList,
                                  Map<String, Set<String>> leafMap,Map<String, Long> viewMap,
                                  QueryRequest queryRequestMoney,Options options) {

        // Calculated values are saved, without a save log.
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setSaveData(true);
        calcBizTemplate.setSaveLog(false);
        Map<String, Set<String>> calcMap = leafMap;
        // 单个公式作用域与点击叶子节点求交集
        // 支持多个公式依赖 不做处理 仍然取叶子点作为计算范围
        if (ruleDtoList.size() == 1) {
            calcMap = new HashMap<>(leafMap.size());
            Map<String, Set<String>> leftMembers = ruleDtoList.get(0).getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leafMap.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> ruleScope = leftMembers.get(dimNumber);
                if (CollectionUtils.isEmpty(ruleScope)) {
                    calcMap.put(dimNumber,entry.getValue());
                } else {
                    Sets.SetView<String> intersection = Sets.intersection(ruleScope, entry.getValue());
                    // Copied, because Sets.intersection returns a live view over both sets.
                    calcMap.put(dimNumber,new HashSet<>(intersection));
                }
            }
        }

        AlgoCalcRequest calcRequest = new AlgoCalcRequest(queryRequestMoney.getModelId(),
                queryRequestMoney.getDatasetId(), viewMap, calcMap,
                ruleDtoList,options);


        List<BGCell> cells = calcBizTemplate.doService(calcRequest);
        return cells;
    }


    /**
     * 建立业务规则的‘先后’执行关系，为DAG依赖图，方便推拉相应的业务规则执行
     *
     * @param ruleDtoList
     * @return
     */
    public MutableGraph<Long> buildDagGraph(List<RuleDto> ruleDtoList) {
        // Edges run from a rule to each of its successors, so a rule's in-degree counts the rules
        // that must finish first; self loops are not allowed in this graph.
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        // 先添加所有的规则节点
        for (RuleDto ruleDto : ruleDtoList) {
            // 如果不存在该规则的id则加入
            if (!graph.nodes().contains(ruleDto.getId())) {
                graph.addNode(ruleDto.getId());
            }
        }
        for (RuleDto ruleDto : ruleDtoList) {
            String successors = ruleDto.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                // Successors are comma-separated ids, and each entry must parse as a long.
                for (String su : StringUtils.split(successors, ",")) {
                    long nodeId = Long.parseLong(su);
                    // Example: rule 5 with successors "7,9" and only 7 in the list gets just the
                    // edge 5→7.
                    if (graph.nodes().contains(nodeId)) {//下游的规则在当前查询公式中才会设置
                        graph.putEdge(ruleDto.getId(),nodeId);
                    }
                }
            }
        }
        return graph;
    }

    /**
     * 处理视图映射：为空时取数据集的视图；否则 key 含下划线的取下划线前的部分作为维度编码，并开启分析视图
     *
     * @param requests
     * @param modelCache
     * @param options
     */
    private void dealSpecialViewMap(List<QueryRequest> requests, IModelCacheHelper modelCache, Options options) {
        for (QueryRequest request : requests) {
            Map<String, Long> viewMap = request.getViewMap();
            // With no view map the dataset's own views are used, and analysis view stays as it
            // was.
            if (MapUtils.isEmpty(viewMap)) {
                request.setViewMap(modelCache.getViewsByDataSet(request.getDatasetId()));
            } else {
                Map<String, Long> newViewMap = new HashMap<>(16);
                for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                    String key = entry.getKey();
                    if (key.contains("_")) {
                        // Example: key "Account_2" maps to "Account"; when two keys share that
                        // prefix, the one iterated later wins.
                        String[] s = key.split("_");
                        newViewMap.put(s[0],entry.getValue());
                    } else {
                        newViewMap.put(key,entry.getValue());
                    }
                }
                request.setViewMap(newViewMap);
                // Any request with its own view map turns analysis view on for every request.
                options.setAnalysisView(true);
            }
        }
    }

    /**
     * 按指标是否为数值类型复制查询请求，保证原来的QueryRequest不变性
     *
     * @param request
     * @param isMoney
     * @return
     */
    private QueryRequest copyMoneyRequest(IModelCacheHelper modelCache,QueryRequest request, boolean isMoney) {
        // The request must hold Metric members, and each must exist in the Metric dimension.
        // Example: metrics {M1 numeric, M2 text} give {M1} for true and {M2} for false.
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> filterSet;
        if (isMoney) {
            filterSet = metricNumbers.stream().filter(metricNumber -> MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype())).collect(Collectors.toSet());
        } else {
            filterSet = metricNumbers.stream().filter(metricNumber -> !MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype())).collect(Collectors.toSet());
        }
        // No metric of the wanted kind means no request for it.
        if (CollectionUtils.isEmpty(filterSet)) {
            return null;
        }
        QueryRequest queryRequest = new QueryRequest();
        try {
            // Copies bean properties from the request into the new one; the member map is replaced
            // below, so the caller's map is never changed.
            BeanUtils.copyProperties(queryRequest, request);
        } catch (Exception e) {
            // A reflection failure is logged and rethrown as a business exception.
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("copy error.","","",new Object[0]));
        }
        Map<String, Set<String>> newMemberInfo = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
        request.getMemberInfo().forEach(newMemberInfo::put);
        newMemberInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);
        queryRequest.setMemberInfo(newMemberInfo);
        return queryRequest;
    }

    /**
     * 报告保存：<br><ul>
     * <li>(1)调用数据保存接口。</li>
     * <li>(2)发布单元格变更事件，触发业务规则计算。</li></ul>
     *
     * @param request
     * @return
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo, SaveRequest request) {
        // Saves the cells and posts one change event with flag "1" when anything changed; the
        // changed cells are returned either way.
        log.info(StrUtils.format("reportSave,reportId: {},requests: {}", ruleTemplateInfo.getTemplateId(), request.toString()));
        Stats stats = new Stats("reportSave");
        Stats.StatItem doSave = stats.createStatItem("do Save");
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        List<BGCell> changedCells = saveBizTemplate.doService(request);
        doSave.close();

        Stats.StatItem executeRuleChain = stats.createStatItem("do executeRuleChain");
        if (!changedCells.isEmpty()) {
            //发布变更事件
            EventBusUtil.post(new CellChangeEvent(ruleTemplateInfo.getModelId(), request.getDatasetId(), changedCells,ruleTemplateInfo,"1"));
        }
        executeRuleChain.close();
        log.info(stats.toString("budget-olap-query:"));
        return changedCells;
    }


    /**
     * Like a report query but with no leaf rules, no numeric or text split and no view map or
     * options. Each permission-filtered request goes straight to the non-leaf calculation under a
     * report-import save context.
     */
    public List<BGCell> export(long reportId,List<QueryRequest> requests){
        log.info(StrUtils.format("export,reportId: {},requests: {}",reportId,requests.toString()));
        // The list must be non-empty; the first request's model cache serves all requests.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        Stats stats = new Stats("export");
        stats.appendMessage(StrUtils.format("reportId: {},request size: {}", reportId, requests.size()));
        Stats.StatItem statItem = stats.createStatItem(StrUtils.format("filterPermRead,request size: {}", requests.size()));
        requests = AlgoCalcUtils.filterPermRead(requests,modelCache);
        statItem.close();
        if(requests.isEmpty()){
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }
        Stats.StatItem queryRule = stats.createStatItem("query rule by template");
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        List<RuleDto> rules = RuleService.getInstance().listRule(null, true, templateRuleIds);
        queryRule.append("rule size:"+rules.size());
        queryRule.close();

        List<BGCell> calcCells = Lists.newLinkedList();
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
        for (QueryRequest request : requests) {
            Stats.StatItem calc = stats.createStatItem("doCalc");
            // Scope matching uses each request's full member info.
            List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(),rules, LeafFeature.NOTLEAF);
            calc.append("rule size:"+ruleDtos.size());
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(request.getModelId(),request.getDatasetId(),request.getMemberInfo(),ruleDtos);
            List<BGCell> leafCalCells = OlapManager.getInstance().algoCalc(calcRequest);
            calc.close();
            stats.appendMessage(StrUtils.format("result size:{},results sampling:{}",leafCalCells.size(),leafCalCells.isEmpty()?"null":leafCalCells.get(0).toString()));
            calcCells.addAll(leafCalCells);
        }
      log.info(stats.toString("budget-olap-log:"));
        return calcCells;
    }



    /**
     * Keeps, per dimension, the members that are leaves in the dimension's view, which may be null
     * when the view map lacks the dimension. Example: Entity {E1 leaf, E2 parent} gives {E1}.
     */
    private Map<String, Set<String>> getLeafMap(QueryRequest request,IModelCacheHelper modelCache) {
        Map<String, Set<String>> leafMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> viewMap = request.getViewMap();
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> leafMemberNumbers = new LinkedHashSet<>();
            for(String memberNumber : entry.getValue()){
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber),
                        memberNumber);
                if (member == null) {

                    // Missing members go to memberNotExist, and then neither count as leaves nor
                    // stop the loop here.
                    MemberServiceHelper.memberNotExist(dimNumber, memberNumber, viewMap.get(dimNumber));
                }
                if (member != null && member.isLeaf()){
                    leafMemberNumbers.add(memberNumber);
                }
            }
            // One dimension without a leaf member makes the whole map null, so no leaf rule runs
            // for the request.
            if (leafMemberNumbers.isEmpty()) {
                return null;
            }
            leafMap.put(dimNumber,leafMemberNumbers);
        }
        return leafMap;
    }



}
