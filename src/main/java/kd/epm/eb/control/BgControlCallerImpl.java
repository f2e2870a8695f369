/*
 * Acts as the entry point for budget requests, returns, closes, balance checks and balance
 * queries. Each public method validates its input, builds a ControlParameter and attaches a calc
 * parameter that says how to find the business data: by entity number and id, by a loaded object,
 * by field maps, by dimension members or by entry id. It then sets flags on the control or data
 * manager and hands the parameter to RequestBudgetImpl, ReturnBudgetImpl, CloseBudgetImpl,
 * QueryBalanceImpl or BeyondBalanceImpl. The map-based occupation, execute, return and close calls
 * first write a control log and pass the log id into ControlParameter. The member-based queries
 * return an empty list early when the model id is 0 or no members are given.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.BeyondBalanceImpl;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.CalcEntryIdParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.CloseBudgetImpl;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.control.impl.ReturnBudgetImpl;

/**
 * 预算控制工具包实现类
 */
public class BgControlCallerImpl extends AbstractBgControlCaller {
	
	/**
	 * Used by the member-balance query overloads to record their inputs and failures.
	 */
	private static final Log log = LogFactory.getLog(BgControlCallerImpl.class);
	
	/**
	 * 预算申请
	 * @title requestBudget
	 * @param entityNumber 业务实体标识
	 * @param bizId 业务实体ID
	 * @param operation 业务操作
	 * @return 
	 */
	@Override
	public IControlResult requestBudget(String entityNumber, String bizId, String operation) {
		// Validation runs before any parameter is built, so bad input fails with KDBizException
		// before the control engine is reached.
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// The calc parameter tells the impl where the business data comes from; in this overload
		// it is the entity number plus bill id.
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		return new RequestBudgetImpl(parameter).requestBudget();
	}
	
	/**
	 * 预算申请
	 * @title requestBudget
	 * @param bizObj 业务实体对象
	 * @param operation 业务操作
	 * @return 
	 */
	@Override
	public IControlResult requestBudget(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		return new RequestBudgetImpl(parameter).requestBudget();
	}
	
	/**
	 * 批量申请
	 * @title requestBudget
	 * @param bizObjects 业务实体对象集合
	 * @param operation 业务操作
	 * @return 
	 */
	@Override
	public IControlResult requestBudget(DynamicObject[] bizObjects, String operation) {
		checkBizParam(bizObjects);
		checkBizParam(operation);
		
		return null;
	}
	
	/**
	 * 预算申请(自定义)
	 * @title requestBudget
	 * @param bizObj 业务实体对象
	 * @param operation 业务操作
	 * @param upstreamId 上游ID
	 * @return 
	 */
	@Override
	public IControlResult requestBudget(DynamicObject bizObj, String operation, String upstreamId) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// A null or empty upstream id leaves the data manager untouched.
		if(StringUtils.isNotEmpty(upstreamId))
			parameter.getDataManager().setUpstreamId(upstreamId);
		return new RequestBudgetImpl(parameter).requestBudget();
	}
	
	/**
	 * 预占申请（批量）
	 * @param bizObjMaps 业务单据字段集合
	 * @return
	 */
	@Override
	public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps) {
		// Delegates to the private map-based requestBudget, where this operation string sets the
		// occupation flag.
		return requestBudget(bizObjMaps, "occupationBudget", null);
	}
	
	/**
	 * 预占申请（批量）
	 * @param bizObjMaps 业务单据字段集合
	 * @return
	 */
	@Override
	public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId) {
		return requestBudget(bizObjMaps, "occupationBudget", upstreamId);
	}
	
	/**
	 * 预占执行（批量）
	 * @param bizObjMaps 业务单据字段集合
	 * @return
	 */
	@Override
	public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps) {
		// With the executeBudget string, the private requestBudget sets the execute flag instead
		// of the occupation flag.
		return requestBudget(bizObjMaps, "executeBudget", null);
	}
	
	/**
	 * 预占执行（批量）
	 * @param bizObjMaps 业务单据字段集合
	 * @return
	 */
	@Override
	public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId) {
		return requestBudget(bizObjMaps, "executeBudget", upstreamId);
	}
	
	@Override
	public IControlResult specialBudget(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// Otherwise the same as the object form of requestBudget, but balance calculation is
		// switched off before the request runs.
		parameter.getControlManager().setCalcBalance(false);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 预算返还
	 * @title returnBudget
	 * @param entityNumber 业务实体标识
	 * @param bizId 业务实体ID
	 * @param operation 业务操作
	 */
	@Override
	public void returnBudget(String entityNumber, String bizId, String operation) {
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		new ReturnBudgetImpl(parameter).returnBudget();
	}
	
	/**
	 * 预算返还（批量），先写入控制操作日志
	 * 
	 * @param bizObjMaps 业务单据字段集合
	 */
	@Override
	public void returnBudget(List<Map<String, Object>> bizObjMaps) {
		this.checkBizParam(bizObjMaps);
		// The log row is written first and committed in its own transaction, apart from the return
		// that follows; its id seeds ControlParameter.
		long globalId = writeControlLog(bizObjMaps, "returnBudget");
		IControlParameter parameter = new ControlParameter(globalId);
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		// The engine operation is fixed to delete here, while the log row records returnBudget.
		parameter.setOperation("delete");
		new ReturnBudgetImpl(parameter).returnBudget();
	}

	/**
	 * 预算关闭
	 * @title closeBudget
	 * @param entityNumber 业务实体标识
	 * @param bizId 业务实体ID
	 * @param operation 业务操作
	 */
	@Override
	public void closeBudget(String entityNumber, String bizId, String operation) {
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		new CloseBudgetImpl(parameter).closeBudget();
	}
	
	/**
	 * 预算关闭（批量），先写入控制操作日志
	 *   
	 * @param bizObjMaps 业务单据字段集合
	 */
	@Override
	public void closeBudget(List<Map<String, Object>> bizObjMaps) {
		this.checkBizParam(bizObjMaps);
		long globalId = writeControlLog(bizObjMaps, "closeBudget");
		IControlParameter parameter = new ControlParameter(globalId);
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		// The engine operation is fixed to close here, while the log row records closeBudget.
		parameter.setOperation("close");
		new CloseBudgetImpl(parameter).closeBudget();
	}
	
	/**
	 * 通过标识和ID查询预算余额
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
		checkBizParam(entityNumber, bizId);
		IControlParameter parameter = new ControlParameter();
		// The operation is null because a query performs no budget action; the query flag tells
		// the impl to read balances.
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
		parameter.getControlManager().setQueryBalance(true);
		return new QueryBalanceImpl(parameter).queryBalance();
	}
	
	/**
	 * 通过对象查询预算余额
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {
		// Applies the same rule as checkBizParam(DynamicObject); no operation is needed for a
		// query.
		if (bizObj == null || bizObj.getDataEntityType() == null) 
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);
		return new QueryBalanceImpl(parameter).queryBalance();
	}

	/**
	 * 通过对象查询维度成员
	 */
	public Collection<IControlParam> queryDimensionMember(DynamicObject bizObj) {
		if (bizObj == null || bizObj.getDataEntityType() == null)
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);
		// Uses the same setup as queryBalance(DynamicObject) but asks the impl for the resolved
		// dimension members instead of balances.
		return new QueryBalanceImpl(parameter).queryDimenMember();
	}



	/**
	 * 通过对象查询维度成员
	 */
	public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj, Set<String> appilyValue) {
		if (bizObj == null || bizObj.getDataEntityType() == null)
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		// addAll appends the given field names to the apply fields the data manager already holds,
		// so they are added to that set rather than replacing it.
		parameter.getDataManager().getApplyFields().addAll(appilyValue);
		parameter.getControlManager().setQueryBalance(true);
		return new QueryBalanceImpl(parameter).queryDimenMember();
	}


	/**
	 * 通过对象查询组织标识Map
	 */
	public Map<String, String> queryOrgNumber(DynamicObject bizObj) {
		if (bizObj == null || bizObj.getDataEntityType() == null)
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);
		// Uses the same query setup again; this time the impl returns a map of organization
		// numbers.
		return new QueryBalanceImpl(parameter).queryOrgNumber();
	}


	/**
	 * 通过字段查询预算余额（DB）
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps) {
		// Checked inline instead of through checkBizParam(List), so these maps need not carry id,
		// number or bostype, and no control log is written.
		if (bizObjMaps == null || bizObjMaps.isEmpty()) 
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		IControlParameter parameter = new ControlParameter();
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		parameter.getControlManager().setQueryBalance(true);
		return new QueryBalanceImpl(parameter).queryBalance();
	}
	
	/**
	 * 通过多维度成员+场景查询预算余额（EB）
	 * @param modelId 预算模型
	 * @param members 成员集合
	 * @param types 场景成员集合
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, 
			Collection<String> types) {
		// hasQuerySetRule defaults to false.
		return queryBalance(modelId, members, types, false);
	}

	/**
	 * 通过多维度成员+场景查询预算余额（EB）
	 * @param modelId 预算模型
	 * @param members 成员集合
	 * @param types 场景成员集合
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId,
			List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
		Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		// Returns a new empty list, never null, when modelId is 0 or no members are given, and the
		// impl is not called.
		if (modelId == 0 || members == null || members.isEmpty()) return balances;
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
		return new QueryBalanceImpl(parameter).queryMemberBalance();
	}
	/**
	 * 通过多维度成员+场景查询预算余额（EB）
	 * @param modelId 预算模型
	 * @param members 成员集合
	 * @param types 场景成员集合
	 * @param hasQuerySetRule
	 * @param businessModelId 业务模型id
	 *
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId,
												   List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule,Long businessModelId) {
		Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		if (modelId == 0 || members == null || members.isEmpty()) return balances;
		IControlParameter parameter = new ControlParameter();
		// Identical to the four-argument overload except that businessModelId is forwarded to
		// CalcMemberParameter.
		parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule,businessModelId));
		return new QueryBalanceImpl(parameter).queryMemberBalance();
	}
	
	/**
	 * 是否超预算申请
	 * @title isBeyond
	 * @param bizObj
	 * @param operation 预算处理类型
	 * @return 
	 */
	@Override
	public IControlResult isBeyond(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// Builds the same object parameter as requestBudget but sets the valid-balance flag and
		// hands it to BeyondBalanceImpl.
		parameter.getControlManager().setValidBalance(true);
		return new BeyondBalanceImpl(parameter).isBeyond();
	}

	/**
	 * Runs the adjustment-check query: it sorts the members in place, then attaches the adjust and
	 * submit value maps with the adjust-check flag before querying member balances.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long businessModelId, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
		Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		// This overload logs any failure and rethrows a KDBizException, as the overloads below do.
		try {
			// The early empty return sits inside the try, so it returns without logging anything.
			if (modelId == 0 || members == null || members.isEmpty()) return balances;
			log.info("adjustCheck adjustValueMap " + JSONUtils.toString(adjustValueMap) + " submitValueMap " + JSONUtils.toString(submitValueMap));
			// 排序
			sortMembersByPeriod(modelId, members);
			IControlParameter parameter = new ControlParameter();
			//调整校验
			parameter.setHasAdjustCheck(true);
			parameter.setAdjustValueMap(adjustValueMap);
			parameter.setSubmitValueMap(submitValueMap);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule,businessModelId));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (Exception e) {
			log.error("adjustment check error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * 按单据编号排序，同一单据内EB模型按年度、期间，业务模型按预算期间排序
	 */
	private void sortMembersByPeriod(Long modelId, List<Map<String, String>> members) {
		// The model is looked up once per sort, not once per comparison, to decide which period
		// members the comparator reads.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
		// Collections.sort is stable, so members the comparator treats as equal keep their
		// incoming order.
		Collections.sort(members, (map1, map2) -> {
			int result = 0;
			String billNumber1 = map1.get("billNumber");
			String billNumber2 = map2.get("billNumber");
			// Members are grouped by billNumber first; the period ordering applies only inside a
			// single bill.
			if (StringUtils.equals(billNumber1, billNumber2)) {
				if (modelByEB) {
					String year1 = map1.get(SysDimensionEnum.Year.getNumber());
					String year2 = map2.get(SysDimensionEnum.Year.getNumber());
					String period1 = map1.get(SysDimensionEnum.Period.getNumber());
					String period2 = map2.get(SysDimensionEnum.Period.getNumber());
					// For example, in an EB model with the same bill, years 2023 and 2024 give a
					// negative result, so 2023 sorts first. Equal years fall through to the
					// period. If either year is empty, the periods alone decide, and if those are
					// empty too, the result stays 0.
					if (StringUtils.isNotEmpty(year1) && StringUtils.isNotEmpty(year2)) {
						// These are plain lexicographic string comparisons, not numeric ones.
						result = year1.compareTo(year2);
						if (result == 0 && StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
							result = period1.compareTo(period2);
						}
					} else if (StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
						result = period1.compareTo(period2);
					}
				} else {
					// Non-EB models compare only the budget-period member; a missing value on
					// either side leaves the pair equal.
					String budgetPeriod1 = map1.get(SysDimensionEnum.BudgetPeriod.getNumber());
					String budgetPeriod2 = map2.get(SysDimensionEnum.BudgetPeriod.getNumber());
					if (StringUtils.isNotEmpty(budgetPeriod1) && StringUtils.isNotEmpty(budgetPeriod2)) {
						result = budgetPeriod1.compareTo(budgetPeriod2);
					}
				}
			} else {
				result = billNumber1.compareTo(billNumber2);
			}
			return result;
		});
	}

	/**
	 * Sets the act-control-rule flag before the calc parameter; any failure is logged and rethrown
	 * as KDBizException with a localized message.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule) {
		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) return balances;
			IControlParameter parameter = new ControlParameter();
			parameter.setHasQueryActControlRule(hasQueryActControlRule);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (Exception e) {
			log.error("query members balance by control rule error",e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * Same as the previous overload, with businessModelId forwarded to CalcMemberParameter.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId) {
		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) return balances;
			IControlParameter parameter = new ControlParameter();
			parameter.setHasQueryActControlRule(hasQueryActControlRule);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule,businessModelId));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (Exception e) {
			log.error("query members balance by control rule error",e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * Like the act-control-rule overload, but it also turns on the budget-occupation variant and
	 * attaches submitValueMap, which is logged as JSON first.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Map<String, BigDecimal> submitValueMap) {
		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) return balances;
			log.info("query members balance by control rule and budget occupation submitValueMap "+JSONUtils.toString(submitValueMap));
			IControlParameter parameter = new ControlParameter();
			//按预算占用查余额
			parameter.setHasQueryActControlRule(hasQueryActControlRule);
			// The by-occupation flag is set to true here regardless of hasQueryActControlRule.
			parameter.setHasQueryActControlRuleByBudOcc(true);
			parameter.setSubmitValueMap(submitValueMap);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (Exception e){
			log.error("query members balance by control rule and budget occupation error",e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * Counterpart of the previous overload for a business model, with businessModelId forwarded.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId, Map<String, BigDecimal> submitValueMap) {
		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) return balances;
			log.info("query members balance by control rule and budget occupation submitValueMap "+JSONUtils.toString(submitValueMap));
			IControlParameter parameter = new ControlParameter();
			//按预算占用查余额
			parameter.setHasQueryActControlRule(hasQueryActControlRule);
			parameter.setHasQueryActControlRuleByBudOcc(true);
			parameter.setSubmitValueMap(submitValueMap);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule,businessModelId));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (Exception e){
			log.error("query members balance by control rule and budget occupation error",e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	@Override
	public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {
		// No argument checks run here; the entity, bill and entry ids go straight into
		// CalcEntryIdParameter, and the release reuses the close path at entry level.
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
		new CloseBudgetImpl(parameter).closeBudget();
	}

	/******************************************************************************************
	 *  
	 *  PRIVATE METHOD
	 *  
	 ******************************************************************************************/
	
	private IControlResult requestBudget(List<Map<String, Object>> bizObjMaps, String operation, String upstreamId) {
		// Shared by the occupation and execute batch calls: it validates the maps, writes the log,
		// then builds a non-standard parameter keyed by the log id.
		this.checkBizParam(bizObjMaps);
		long globalId = writeControlLog(bizObjMaps, operation);
		IControlParameter parameter = new ControlParameter(globalId);
		parameter.getControlManager().setStandard(false);
		// Any operation other than occupationBudget sets the execute flag; the callers here pass
		// only occupationBudget or executeBudget.
		if ("occupationBudget".equals(operation))
			parameter.getControlManager().setOccupation(true);
		else
			parameter.getControlManager().setExecute(true);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		// The operation string is passed through unchanged, unlike the return and close batches,
		// which substitute delete and close.
		parameter.setOperation(operation);
		// Only a null id is skipped here; an empty string is still set on the data manager.
		if(upstreamId != null){
			parameter.getDataManager().setUpstreamId(upstreamId);
		}
		return new RequestBudgetImpl(parameter).requestBudget();
		
	}



}
