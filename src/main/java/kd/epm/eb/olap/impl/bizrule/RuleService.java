/*
 * Loads business rules of the eb_bizruleset entity and turns each row into a RuleDto that carries
 * its left-side member scope, its right-side member scopes, its attached rule functions and its
 * period offsets. The filter-based listRule is the core path: it reads the rule rows, loads
 * formula members through setFormulaMember and functions through queryFunctionByRuleId, then for
 * each rule resolves offsets, builds the left scope, drops rules that fail the emptiness or
 * aggregation checks, applies function references to the right items and expands the right scopes.
 * listRuleFromCache keeps the JSON of that result in a string cache keyed by business control
 * range, and deleteRuleFromCache clears it together with RuleCacheContext. One shared instance is
 * reached through getInstance.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleService {

	/**
	 * The private constructor leaves getInstance as the only way to obtain the object.
	 */
	private RuleService(){}
	
	private static final Log log = LogFactory.getLog(RuleService.class);
	
	/**
	 * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
	 * single instance is created lazily, and class initialization guards that creation across
	 * threads.
	 */
	private static class InnerClass {
		private static RuleService instance = new RuleService();
	}
	
	public static RuleService getInstance() {
		return InnerClass.instance;
	}
	
	/**
	 * 获取模板中直接选在上的所有业务规则
	 */
	public Set<Long> getDirectRuleByTempId(Long templateId) {
		// Collects the bizrule ids from eb_leafbizruletemplatedis rows whose template matches;
		// duplicates collapse in the set, and an empty mutable set comes back when there are no
		// rows.
		Set<Long> returnSet = new HashSet<Long>(16);
		QFilter qFilter = new QFilter("template.id", QCP.equals, templateId);
		 // try-with-resources closes the DataSet on every path, including the early return inside
		 // the block.
		 try (DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempId",
					"eb_leafbizruletemplatedis", "bizrule.id as id", qFilter.toArray(), null)) {
			 if (dataset == null) {
		            return returnSet;
		        }
				 for (Row row : dataset) {
					   returnSet.add(row.getLong("id"));
				 }
			 }
		return returnSet;
	}
	
	/**
	 * Rules of ruletype "1" are always excluded; a null status matches both enabled and disabled
	 * rules, and a null or empty id collection adds no id clause.
	 */
	public List<RuleDto> listRule(Long bizctrlrangeid, Boolean status, Collection<Long> ids) {
		QFilter qFilter = new QFilter("ruletype", QCP.not_equals, "1");
		if(status !=null) {
			qFilter.and("status", QCP.equals, status);
		}
		if (IDUtils.isNotNull(bizctrlrangeid)) {
			qFilter.and("bizctrlrange", QCP.equals, bizctrlrangeid);
		}
		if(CollectionUtils.isNotEmpty(ids)) {
			qFilter.and("id", QCP.in, ids);
		}
		
		// With neither a control range nor ids the filter would match too broadly, so an empty
		// list is returned instead; for example listRule(null, true, emptyList) never queries.
		if(IDUtils.isEmptyLong(bizctrlrangeid) && CollectionUtils.isEmpty(ids)) {
			return Collections.emptyList();
		}

		// needCheckEmpty is true here, so rules with an empty left dimension scope are dropped
		// from the result.
		return listRule(qFilter, true,null);
	}

	/**
	 * varValues may be null or empty, in which case rule variable values are loaded for the model;
	 * needCheckEmpty controls whether rules with an empty left dimension are removed. The list
	 * returned is mutable unless no row matched.
	 */
	public List<RuleDto> listRule(QFilter qFilter, Boolean needCheckEmpty,
								  Map<String, Map<String, Set<String>>> varValues) {
		final String field = "id,model.id,number,name,usescope,index,groupid,status,executerange,applicationscenario,formulastring,formulastringforparse,mdxleft,mdxright,periodoffset,successors,offsetsuccessors,bizctrlrange.id,leftmember,maindimension.id,bizmodels";
		List<RuleDto> dtos = new ArrayList<RuleDto>(16);
		try (  DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_bizruleset", field, qFilter.toArray(), null)){
			 for (Row row : ds) {
                    RuleDto obj = new RuleDto();
                    obj.setId(row.getLong("id"));
                    obj.setModelId(row.getLong("model.id"));
					obj.setNumber(row.getString("number"));
					obj.setName(row.getString("name"));
					obj.setGroupId(row.getLong("groupid"));
					obj.setUseScope(row.getString("usescope"));
					obj.setStatus(row.getBoolean("status"));
					// The parse-ready formula text is preferred; the display formula is used only
					// when the former is blank.
					String formulaString = row.getString("formulastringforparse");
					if(StringUtils.isBlank(formulaString)){
						formulaString = row.getString("formulastring");
					}
					obj.setFormulaString(formulaString);
					obj.setMdxLeft(row.getString("mdxleft"));
					obj.setMdxRight(row.getString("mdxright"));
					// A blank executerange means ALL; both the algo LeafFeature and the service
					// LeafFeature are filled from the same string so either check sees the same
					// setting.
					obj.setLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? LeafFeature.ALL :
							LeafFeature.of(row.getString("executerange")));
					obj.setNewLeafFeature(StringUtils.isEmpty( row.getString("executerange") ) ? kd.epm.eb.olap.service.LeafFeature.ALL :
							kd.epm.eb.olap.service.LeafFeature.of(row.getString("executerange")));
					obj.setPeriodOffset(row.getString("periodoffset"));
					obj.setSuccessors(row.getString("successors"));
					obj.setOffSuccessors(row.getString("offsetsuccessors"));
					obj.setGroupId(row.getLong("groupid"));
					obj.setBizCtrlRangeId(row.getLong("bizctrlrange.id"));
					obj.setLeftMemberId(row.getLong("leftmember"));
					obj.setMainDimensionId(row.getLong("maindimension.id"));
                    dtos.add(obj);
                }
		 }
		 // The early return keeps the dtos.get(0) calls below from failing on an empty result.
		 if(dtos.isEmpty()) {
			 return Collections.emptyList();
		 }
		// The model and control range of the first row are used for every rule, so results are
		// consistent only when the filter selects rules of one model and one range.
		Long modelId = dtos.get(0).getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		// viewMap maps a dimension number to the view id used when expanding members by range in
		// both the left and right scopes.
		Map<String, Long> viewMap = modelCache.getViewsByBusModel(dtos.get(0).getBizCtrlRangeId());

        Map<Long, List<FormulaMemberDto>> leftMembers = new HashMap<>(16);
		Map<Long, List<RuleRightItemDto>> rightMembers = new HashMap<>(16);
		// Fills both maps keyed by rule id: left fixed members from left rows, right items from
		// the other rows.
		setFormulaMember(dtos, leftMembers, rightMembers,modelCache);
		
		//查找业务规则对应的函数，设置到规则里
		List<RuleFunction> functions = queryFunctionByRuleId(dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
		// Groups functions by owning rule id, so each rule later picks only its own functions.
		Map<Long, List<RuleFunction>> functionGroup = functions.stream().collect(Collectors.groupingBy(RuleFunction::getBizRuleId));
		// Variable values are loaded only when the caller supplies none.
		if (varValues == null || varValues.isEmpty()) {
			varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelId);
		}
		//查询所有预算期间变量
		DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable",
				"offset,number",
				new QFilter("model", "=", modelId)
						.and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()).toArray());
		//设置范围
		for (Iterator<RuleDto> car = dtos.iterator(); car.hasNext(); ) {
			// An explicit iterator is used because rules are removed from dtos while walking it.
			RuleDto obj = car.next();
			
			// 设置周期偏移map
			setOffsetMap(obj);
			
			// A rule with no left formula row gets an empty list, which makes getLeftMemberScope
			// throw because no main-dimension member is found.
			Map<String, Set<String>> leftMemberScope = getLeftMemberScope(leftMembers.getOrDefault(obj.getId(), Collections.emptyList()), obj, viewMap,
																			modelCache, memberPropCache, varValues, varList);
			// When any dimension in the left scope resolves to no members, the rule would touch no
			// cells, so it is removed.
			if (needCheckEmpty && leftMemberScope.values().stream().anyMatch(CollectionUtils::isEmpty)) {
				car.remove();
				continue;
			}

			// NOTLEAF rules are dropped when the left metric aggregates; leftMetricIsAgg also
			// answers true when the scope has no metric, so those rules are dropped as well.
			if (obj.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.NOTLEAF  && leftMetricIsAgg(modelCache, leftMemberScope)) {
				car.remove();
				continue;
			}

			obj.setLeftMembers(leftMemberScope);
			// The dataset id comes from the first account in the left scope, e.g. scope
			// {Account:[A1,A2]} takes A1's dataset; right items without their own account inherit
			// it further down.
			Set<String> accountNumbers = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
			String tryOneAccountNumber = accountNumbers.iterator().next();
			Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), tryOneAccountNumber);
			obj.setDataSetId(accountMember.getDatasetId());
			
			// Rules with no right rows get an immutable empty list, which leads to the
			// disabled/no-right-side branch below.
			List<RuleRightItemDto> ruleRightItemDtos = rightMembers.get(obj.getId());
			if(ruleRightItemDtos == null){
				ruleRightItemDtos = Collections.emptyList();
			}
			List<RuleFunction> ruleDtoFunctions = functionGroup.get(obj.getId());
			// A fresh mutable list is stored rather than a shared empty one.
			if(ruleDtoFunctions == null) {
				ruleDtoFunctions =  new ArrayList<>(0);
			}
			obj.setFunctions(ruleDtoFunctions);

			// Both maps are attached before setFunctionMemberToRightMember fills them, so its
			// additions show up on the dto without another setter call.
			Map<String, Set<String>> dimRefProp = Maps.newHashMapWithExpectedSize(1);
			obj.setDimRefProp(dimRefProp);
			Map<String, Set<String>> calcRefMember = Maps.newHashMapWithExpectedSize(1);
			obj.setCalcRefMember(calcRefMember);

			// 设置函数多引用成员到右侧成员中
			setFunctionMemberToRightMember(leftMemberScope, ruleRightItemDtos, modelCache, viewMap, ruleDtoFunctions, dimRefProp, calcRefMember);

			// Disabled rules and rules with no right items keep their left scope but carry empty
			// right-side data; dimRefProp is replaced after the functions have run, so their
			// property references are discarded for these rules.
			if(ruleRightItemDtos.isEmpty() || Boolean.FALSE.equals(obj.getStatus())){
				obj.setRuleRightItemDto(Collections.emptyList());
				obj.setRightMembers(Collections.emptyMap());
				obj.setRightPageMembers(Collections.emptyMap());
				obj.setUnionPageRightMembers(Collections.emptyMap());
				obj.setDimRefProp(Collections.emptyMap());
				continue;
			}

			for(RuleRightItemDto ruleRightItemDto : ruleRightItemDtos){
				if(ruleRightItemDto.getDataSetId() == null) {
					ruleRightItemDto.setDataSetId(accountMember.getDatasetId());
				}
			}

			// offsetMap keys are right-side member keys; each offset is copied to the first right
			// item whose memberKey matches, and keys with no matching item are ignored.
			Map<String, Integer> offsetMap = obj.getOffsetMap();
			if (MapUtils.isNotEmpty(offsetMap)) {
				for (Entry<String, Integer> offsetEntry : offsetMap.entrySet()) {
					String offsetKey = offsetEntry.getKey();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
						if (offsetKey.equals(ruleRightItemDto.getMemberKey())) {
							ruleRightItemDto.setPeriodOffset(offsetEntry.getValue());
							break;
						}
					}
				}
			}
			

			obj.setRuleRightItemDto(ruleRightItemDtos);
			// The right scope uses the first left metric as the fallback metric for items that
			// name none.
			Map<String, Map<String, Set<String>>> rightMemberScope = getRightMemberScope(obj, ruleRightItemDtos, viewMap
					, modelCache, leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next() );
			obj.setRightMembers(rightMemberScope);


			// unionPageRightMembers merges each dimension's referenced members across all right
			// items, while rightPageMembers keeps a separate copy per member key; e.g. items k1
			// {Entity:[E1]} and k2 {Entity:[E2]} give union {Entity:[E1,E2]}.
			Map<String, Set<String>> unionPageRightMembers = new HashMap<>(16);
			Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(16);

			for(RuleRightItemDto itemDto : ruleRightItemDtos){
				Map<String, Set<String>> members = new HashMap<>(10);
				rightPageMembers.put(itemDto.getMemberKey(), members);
			    Map<String, Set<String>> refMemberMap = itemDto.getRefMemberMap();
				for(Entry<String, Set<String>> entry : refMemberMap.entrySet()){
					String dimNumber = entry.getKey();
					Set<String> refMember = entry.getValue();
					unionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
					members.put(dimNumber,Sets.newHashSet(refMember));
				}
				// One right item that skips dimensions without looping marks the whole rule as
				// skipSelf; later items cannot clear it.
				if (CollectionUtils.isNotEmpty(itemDto.getSkipDimList()) && !itemDto.isLoop() ) {
					obj.setSkipSelf(true);
				}
			}

			obj.setUnionPageRightMembers(unionPageRightMembers);
			obj.setRightPageMembers(rightPageMembers);
		}
		return dtos;
	}

	/**
	 * Only the first metric in the scope is checked; an empty or absent metric set counts as
	 * aggregated.
	 */
	private boolean leftMetricIsAgg(IModelCacheHelper modelCache, Map<String, Set<String>> leftMemberScope) {
		Set<String> metricNumbers = leftMemberScope.get(SysDimensionEnum.Metric.getNumber());
		if (CollectionUtils.isEmpty(metricNumbers)) {
			return true;
		}
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumbers.iterator().next());
		return metricMember.hasAgg();
	}

	/**
	 * For each function, genRefMemberFirst yields the dimension and members it references. When it
	 * skips or names a dimension and carries a refMemKey, those members are written onto the right
	 * item with that key; without a refMemKey they are collected in calcRefMember. Any property it
	 * references is recorded in dimRefProp under its dimension.
	 */
	private void setFunctionMemberToRightMember(Map<String, Set<String>> leftMemberScope, List<RuleRightItemDto> ruleRightItemDtos, IModelCacheHelper modelCache, Map<String, Long> viewMap
			, List<RuleFunction> functions, Map<String, Set<String>> dimRefProp, Map<String, Set<String> > calcRefMember) {
		if (CollectionUtils.isEmpty(functions)) {
			return;
		}
		for (RuleFunction function : functions) {
			RuleRightItemDto currentRightDto = null;
			FunctionRefMember functionRefMember = function.genRefMemberFirst(leftMemberScope, modelCache,
					viewMap);
			if (functionRefMember.isSkip() || functionRefMember.getDimNumber() != null) {
				String refMemKey = (String) function.getValue("refMemKey");
				if (StringUtils.isNotEmpty(refMemKey)) {
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
						if (refMemKey.equals(ruleRightItemDto.getMemberKey())) {
							currentRightDto = ruleRightItemDto;
							break;
						}
					}
					// A refMemKey matching no right item skips the whole function, including its
					// refProp entry further down.
					if (currentRightDto == null) {
						continue;
					}
					currentRightDto.setRefFunctionKey(function.getFunctionKey());
					// The function's dimension is recorded as referenced; it also becomes a skip
					// dimension only when the function skips.
					currentRightDto.setFunctionRefDimList(Lists.newArrayList(functionRefMember.getDimNumber()));
					if (functionRefMember.isSkip()) {
						currentRightDto.setSkipDimList(Lists.newArrayList(functionRefMember.getDimNumber()));
					}
					if (functionRefMember.isLoop()) {
						currentRightDto.setLoop(functionRefMember.isLoop());
					}
					Map<String, Set<String>> refMemberMap = currentRightDto.getRefMemberMap();
					if (refMemberMap == null) {
						refMemberMap = Maps.newLinkedHashMap();
						currentRightDto.setRefMemberMap(refMemberMap);
					}
					// The filter map is created once per item as a copy of refMemberMap taken
					// before this function's dimension is added, so it holds the original members
					// plus, for function dimensions, the filter members.
					Map<String, Set<String>> filterRefMemberMap = currentRightDto.getFilterRefMemberMap();
					if (filterRefMemberMap == null) {
						filterRefMemberMap = Maps.newLinkedHashMap();
						for (Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
							filterRefMemberMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
						}
						currentRightDto.setFilterRefMemberMap(filterRefMemberMap);
					}
					Set<String> refMembers = refMemberMap.computeIfAbsent(functionRefMember.getDimNumber(),
							v -> new LinkedHashSet<>());

					// A dimension that already has members is only logged; the function's members
					// are still added to the same set.
					if (!refMembers.isEmpty()) {
						// 有问题
						log.error("memberKey=" + currentRightDto.getMemberKey() + "'s right member is wrong");
					}

					// Without explicit filter members the function's full member set serves as the
					// filter.
					if (functionRefMember.getFilterMembers() == null) {
						filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getMembers());
					} else {
						filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getFilterMembers());
					}
					refMembers.addAll(functionRefMember.getMembers());	
				} else {
					// Functions without a refMemKey only contribute to calcRefMember, and only
					// when both a dimension and members are present.
					if (StringUtils.isNotEmpty(functionRefMember.getDimNumber())
							&& functionRefMember.getMembers() != null) {
						calcRefMember.computeIfAbsent(functionRefMember.getDimNumber(), v -> new HashSet<>(16))
								.addAll(functionRefMember.getMembers());
					}
				}
			}
			// refProp is recorded for every function that reaches this point, whether or not the
			// branch above ran.
			String refProp = functionRefMember.getRefProp();
			if(StringUtils.isNotEmpty(refProp)){
				dimRefProp.computeIfAbsent(functionRefMember.getDimNumber(), v -> new HashSet<>(1)).add(refProp);
			}
		}
	}

	/**
	 * Delegates to RuleCacheContext for the rules of one control range.
	 */
	public List<RuleDto> listRuleFromCache2(Long bizctrlrangeid) {
		return RuleCacheContext.getByBizCtrlRangeId(bizctrlrangeid);
	}
	/**
	 * Cache keys are this prefix, the control range id and "v2"; e.g. range 100 gives
	 * "epm:cacheRule:100v2".
	 */
	public static final String CACHE_RULE_GRAPHNODE_KEY = "epm:cacheRule:";

	/**
	 * On a miss, enabled rules are loaded and cached as JSON only when non-empty, so an empty
	 * result is queried again on the next call. A cached value that fails to parse is reloaded
	 * from the database without rewriting the cache.
	 */
	public List<RuleDto> listRuleFromCache(Long bizctrlrangeid) {
		String ruleJson = CacheServiceHelper.get(getCacheKey(bizctrlrangeid), String.class);
		List<RuleDto> rules;
		if (StringUtils.isBlank(ruleJson)) {
			rules = listRule(bizctrlrangeid, true,null);
			if (CollectionUtils.isNotEmpty(rules)) {
				CacheServiceHelper.put(getCacheKey(bizctrlrangeid), JSON.toJSONString(rules));
			}
		} else {
            log.info("规则命中缓存");
            try {
                rules = JSON.parseArray(ruleJson, RuleDto.class);
            } catch (Exception e) {
                log.warn("序列化失败，从DB里再取一次", e);
                rules = listRule(bizctrlrangeid, true,null);
            }
		}
		return rules;
	}

	private String getCacheKey(Long bizctrlrangeid) {
		return CACHE_RULE_GRAPHNODE_KEY +bizctrlrangeid+"v2";
	}

	/**
	 * Removes the JSON entry and the RuleCacheContext data for the same control range, so neither
	 * path serves stale rules.
	 */
	public void deleteRuleFromCache(Long bizctrlrangeid) {
		CacheServiceHelper.remove(getCacheKey(bizctrlrangeid));
		// 同时删除模型下的业务策略的模型数据缓存
		RuleCacheContext.clearVersionCache(bizctrlrangeid);
	}
	
	public void deleteRuleFromCacheByModel(Long modelId) {
		// Every business model of the model is loaded and its control range cache cleared one by
		// one.
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray());
		for (DynamicObject obj : load) {
			deleteRuleFromCache(obj.getLong("id"));
		}
	}

	/**
	 * For each right item, decides whether its metric aggregates: the item's own metric when it
	 * names one, otherwise the left metric. Aggregating items expand each member to the whole
	 * range (RangeEnum.ALL) in the dimension's view; others keep the member numbers as written.
	 */
	private Map<String, Map<String, Set<String>>> getRightMemberScope(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtos, Map<String, Long> viewMap
			, IModelCacheHelper modelCache,String metricNumber) {
		//公式左侧指标
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
		boolean leftMetricHasAgg = metricMember.hasAgg();
		Map<String, Map<String, Set<String>>> rightMemberScope = new HashMap<>(16);
		for(RuleRightItemDto rightItemDto : ruleRightItemDtos){
			//右侧指标的key，用MemberKey表示
			String memberKey = rightItemDto.getMemberKey();
			Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
			boolean metricAgg;

			Set<String> metricNumbers = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
			if(CollectionUtils.isNotEmpty(metricNumbers)){
				// A right item may name at most one metric; two or more abort the load for every
				// rule in the batch with a business exception.
				if(metricNumbers.size()>1){
					throw new KDBizException("rule " + obj.getNumber()+ "'s metric is more then one. please check");
				}
				String metricOne = metricNumbers.iterator().next();
				metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricOne);
				metricAgg = metricMember.hasAgg();
			}else{
				metricAgg = leftMetricHasAgg;
			}
			Map<String, Set<String>> rightItemScope = new HashMap<>(16);
			for (Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> memberNumbers = entry.getValue();
				Set<String> rightItemScopeItem = rightItemScope.computeIfAbsent(dimNumber, a -> new HashSet<>());
				if (memberNumbers.isEmpty()) {
				}
				for (String memberNumber : memberNumbers) {
					if (metricAgg) {
						// The view id may be absent from viewMap for a dimension; it is passed as
						// is to the member lookup.
						Long viewId = viewMap.get(dimNumber);
						List<Member> member = modelCache.getMember(dimNumber, viewId, memberNumber
								, RangeEnum.ALL.getIndex());
						Set<String> collect = member.stream().map(Member::getNumber).collect(Collectors.toSet());
						rightItemScopeItem.addAll(collect);
					} else {
						rightItemScopeItem.add(memberNumber);
					}
				}
			}
			Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
			// Dimensions are ordered by ascending member count, smallest set first; ties follow
			// the HashMap's iteration order.
			rightItemScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).forEachOrdered(e -> sortMap.put(e.getKey(), e.getValue()));
			rightMemberScope.put(memberKey, sortMap);
		}
		return rightMemberScope;
	}

	/**
     * 获取bizRule范围
     */
    private Map<String, Set<String>> getLeftMemberScope(List<FormulaMemberDto> formulaMemberDtos, RuleDto ruleDto, Map<String, Long> viewMap
    		, IModelCacheHelper modelCache, MemberPropCache memberPropCache
			, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {
        // Fixed members of the main dimension come first; each use-scope condition then fills its
        // own dimension, and the result is ordered by member count.
        Map<String, Set<String>> leftMemberScope = new LinkedHashMap<>(16);
       	/*
       	 * 此步骤获取指定维度的固定成员，只保留维度为该业务规则业务维度的成员，
       	 * 其余维度在后面的公式范围处理中去做。
       	 */
        for (FormulaMemberDto dto : formulaMemberDtos) {
        	//该规则的业务维度，业务维度不是固定的，一般是配置了那个维度，就是那个
        	Long mainDimensionId = ruleDto.getMainDimensionId();
			// The main dimension is looked up for each fixed member, and only members of that
			// dimension enter the scope.
			Dimension dimension = modelCache.getDimension(mainDimensionId);
        	//公式中该指定的成员的维度
        	String dimNumber = dto.getDimNumber();
        	if(dimension.getNumber().equals(dimNumber)){
        		leftMemberScope.computeIfAbsent(dto.getDimNumber(), a -> new HashSet<String>())
				.add(dto.getNumber());
        	}
        }
        // A rule whose left side has no main-dimension member cannot run, so loading fails with a
        // message naming the rule.
        if(MapUtils.isEmpty(leftMemberScope)) {
        	throw new KDBizException(ResManager.loadResFormat(
        			"公式：%1 左式无成员，请检查或者禁用该公式。", 
        			"BizruleServiceImpl_3", 
        			"epm-eb-olap", 
        			new Object[]{ruleDto.getNumber()}));
        }
      
        // Use-scope conditions come from the usescope JSON; no conditions means the scope holds
        // only the main dimension.
        List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditions2(ruleDto.getUseScope());
       
        LeafFeature leafFeature = ruleDto.getLeafFeature();
        if (CollectionUtils.isNotEmpty(formulaConditions)) {
            for (FormulaCondition formulaCondition : formulaConditions) {
                String dimNumber = formulaCondition.getDimensionNumber();
                Long viewId = viewMap.get(dimNumber);
                List<MemberCondition> memberList = formulaCondition.getMemberList();
                // Conditions split into direct members, expanded by range, and property values,
                // expanded by members carrying that property value.
                List<MemberCondition> realMemberList = memberList.stream().filter(e -> !e.isProp()).collect(Collectors.toList());
                List<MemberCondition> propValueList = memberList.stream().filter(MemberCondition::isProp).collect(Collectors.toList());
                Set<String> memberSet = leftMemberScope.computeIfAbsent(dimNumber, a -> new HashSet<>(10));
                List<Member> members=new ArrayList<>(10);
                for (MemberCondition memberCondition : realMemberList) {
                	String number = "";
                	// A variable is resolved to real member numbers through varValues and the
                	// budget period variables; the prepared message is passed for the case where
                	// the variable has no value.
                	if(TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                		String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleService_1", "epm-eb-olap", new Object[0]),
                				dimNumber, memberCondition.getNumber());
						Set<String> numbers = ReportVarUtil.getRealDimByVar(ruleDto.getModelId(), memberCondition.getNumber(),
								dimNumber, varValues, msg, varList);
						for(String memberNumber : numbers) {
							String range = memberCondition.getRange();
			                // range holds a numeric range code and is parsed as an int; a
			                // non-numeric value throws NumberFormatException.
			                List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, memberNumber, Integer.parseInt(range));
			                members.addAll(currentRangeMembers);
						}
                	}else {
                		number = memberCondition.getNumber();
                        String range = memberCondition.getRange();
                        List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, number, Integer.parseInt(range));
                        members.addAll(currentRangeMembers);
                	}
                }

                if (CollectionUtils.isNotEmpty(propValueList)) {
                    List<Member> propMembers = new ArrayList<>(10);
                    for (MemberCondition prop : propValueList) {
                        // The property value is looked up by "dimension!longnumber", then every
                        // member carrying that value is added.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache.getModelId(), String.join("!", dimNumber, prop.getLongnumber()));
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(memberPropCache.getModelId(), customPropertyValue);
                        propMembers.addAll(propMemberList);
                    }
                    members.addAll(propMembers);
                }
                // The LEAF filter applies after both direct and property members are merged, so
                // non-leaf members from either source are removed.
                if (leafFeature == LeafFeature.LEAF) {
                    members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
                }
                Set<String> collect = members.stream().map(Member::getNumber).collect(Collectors.toSet());
                memberSet.addAll(collect);
                // An empty dimension here only logs a warning; the caller decides whether to drop
                // the rule.
                if(memberSet.isEmpty()){
                	log.warn("公式范围无成员，请检查或者禁用该公式:" + ruleDto.getNumber());
                }
            }
        }
        // 成员范围按照成员数量进行排序
		Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
		// Same ascending-size ordering as the right scope, so the smallest dimension is iterated
		// first.
		leftMemberScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).forEachOrdered(e -> sortMap.put(e.getKey(), e.getValue()));
        return sortMap;
    }
    
	/**
	 * Reads eb_bizrulesetacc rows of all given rules in one query. Each left row replaces any
	 * earlier left list for its rule; each right row becomes one RuleRightItemDto appended to the
	 * rule's list. Rows with a blank fixed-member JSON are skipped.
	 */
	private void setFormulaMember(List<RuleDto> dtos, Map<Long, List<FormulaMemberDto>> leftMembers,
                                  Map<Long, List<RuleRightItemDto>> rightMembers,IModelCacheHelper modelCache) {
        QFilter qf = new QFilter("ruleid", QCP.in, dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
        String fieldFormula = "id,ruleid,isleft,memberkey,dimenstionjsonfix,dimenstionjsonvar";
        DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load("eb_bizrulesetacc", fieldFormula,
                qf.toArray());
        for (DynamicObject formulaDo : ruleDynamicObjectArray) {
            long ruleId = formulaDo.getLong("ruleid");
            String memberKey = formulaDo.getString("memberkey");
            String dimenstionJsonFix = formulaDo.getString("dimenstionjsonfix");
            if (StringUtils.isNotBlank(dimenstionJsonFix)) {
                List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix, FormulaMemberDto.class);
                if (formulaDo.getBoolean("isLeft")) {
                    leftMembers.put(ruleId, formulaMemberDtos);
                } else {
                    Map<String, Set<String>> refMemberMap = new LinkedHashMap<>();
	                // Budget period entries are kept only when they are real members: period
	                // variables, blank numbers and numbers starting with "@" are dropped, while
	                // other dimensions pass unchanged.
	                formulaMemberDtos = formulaMemberDtos.stream().filter(dto -> {
		                boolean isBP = SysDimensionEnum.BudgetPeriod.getNumber().equals(dto.getDimNumber());
		                boolean isPeriodVariable = dto.getVariable();
		                boolean emptyNumber = (StringUtils.isBlank(dto.getNumber()));
		                boolean isVar = dto.getNumber() != null ?dto.getNumber().startsWith("@") : false;
		                return !isBP || (!isPeriodVariable && !emptyNumber && !isVar);
	                }).collect(Collectors.toList());
                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtos) {
                        // Members are grouped by dimension in insertion order; e.g. [Entity:E1,
                        // Entity:E2, Account:A1] gives {Entity:[E1,E2], Account:[A1]}.
                        refMemberMap.computeIfAbsent(formulaMemberDto.getDimNumber(), v -> new LinkedHashSet<>()).add(formulaMemberDto.getNumber());
                    }


                    RuleRightItemDto ruleRightItemDto = new RuleRightItemDto(memberKey, formulaMemberDtos, refMemberMap);
                    // An item's dataset id comes from its first account member; items without an
                    // account get the left dataset in listRule.
                    Optional<FormulaMemberDto> accountMemberDto = formulaMemberDtos.stream()
							.filter(formulaMemberDto1 -> SysDimensionEnum.Account.getNumber().equals(formulaMemberDto1.getDimNumber()))
							.findFirst();
					accountMemberDto.ifPresent(formulaMemberDto1 ->
							ruleRightItemDto.setDataSetId(modelCache.getMember(SysDimensionEnum.Account.getNumber(),
									formulaMemberDto1.getNumber()).getDatasetId()));
                    rightMembers.computeIfAbsent(ruleId, e -> new ArrayList<>(10)).add(ruleRightItemDto);
                }
            }
        }
    }
	
	/**
	 * 设置周期map
	 */
	private void setOffsetMap(RuleDto obj) {
		// periodoffset is JSON mapping a right member key to a period variable id; each id is
		// replaced by that variable's offset, e.g. {"k1":5} with variable 5 at offset -1 becomes
		// {"k1":-1}. Ids whose variable is not found are dropped, and offsetMap is set only when
		// at least one resolved.
		if (StringUtils.isNotBlank(obj.getPeriodOffset())) {
			Map<String, Long> periodoffsetMap = JsonUtils.readValue(obj.getPeriodOffset(),
					new TypeReference<Map<String, Long>>() {
					});
			if (periodoffsetMap.isEmpty()) {
				return;
			}
			Collection<Long> varIds = periodoffsetMap.values();
			Map<Object, DynamicObject> varMap = BusinessDataServiceHelper.loadFromCache(varIds.toArray(),
					"eb_periodvariable");
			Map<String, Integer> offsetMap = new HashMap<>(16);
			periodoffsetMap.forEach((k, v) -> {
				DynamicObject varDo = varMap.get(v);
				if (varDo != null) {
					offsetMap.put(k, varDo.getInt("offset"));
				}
			});
			if (!offsetMap.isEmpty()) {
				obj.setOffsetMap(offsetMap);
			}
		}
	}

	/**
	 * Loads function rows for the given rule ids in one query and builds one RuleFunction per row
	 * through the factory, tagged with its owning rule id and display string.
	 */
	private List<RuleFunction> queryFunctionByRuleId(Collection<Long> ids) {
		List<RuleFunction> functions = new ArrayList<RuleFunction>(ids.size());

		DynamicObject[] functionArr = BusinessDataServiceHelper.load("eb_rulefunctionsentity",
			"ruleid,functionshowstr,functionkey,functioninfostr,functiontype", new QFilter("ruleid", QCP.in,
				ids).toArray());

		for (DynamicObject obj : functionArr) {
			RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey")
					, obj.getString("functionInfoStr"), obj.getString("functiontype"));
			ruleFunction.setBizRuleId(obj.getLong("ruleid"));
			ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
			functions.add(ruleFunction);
		}
		return functions;
	}
}
