/*
 * Deletes business rules together with their group assignment rows, account rows, function rows
 * and any groups left empty. deleteBizRule accepts assignment row ids, rule ids or both; helpers
 * query eb_bizrulegroupdis through bizRuleQueryUtil to resolve the other id set and gather the
 * group ids involved. deleteBizRuleAndGroupDisByIds performs the deletes in one transaction,
 * notifies the member quote service and then calls DoDeleteGroup, which drops groups no longer
 * referenced along with their template links.
 */
package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class bizRuleDeleteAndUpdate {
	/**
	 * groupID is shared by both passes, and DoDeleteGroup removes ids from it, so the second pass
	 * sees the set as the first pass left it.
	 */
	public void deleteBizRule(Set<Long> pkids, Set<Long> bizRules,Long modelid) {
		Set<Long> groupID = new HashSet<Long>(16);
		Map<Long, String> ruleMap = new HashMap<Long,String>(16);

		if (pkids != null) {
			// pkids are assignment row ids; the map returned is rule id to rule name, so its keys
			// are the rule ids to delete.
			ruleMap = getSelectedBizRuleInfoFromCache(pkids, groupID);
			deleteBizRuleAndGroupDisByIds(ruleMap.keySet(), pkids, groupID,modelid);
		}
		if (bizRules != null) {
			// bizRules are rule ids; the map returned is keyed by assignment row id, so its keys
			// are the rows to delete.
			ruleMap = getPkIdFromCache(bizRules, groupID);
			deleteBizRuleAndGroupDisByIds(bizRules, ruleMap.keySet(), groupID,modelid);
		}
	}
	
	/**
	 * 删除规则关联规则组
	 * @param ruleID
	 */
	public void delBizRuleGroupDis(Long ruleID) {
		QFilter qFilter = new QFilter("rule", QCP.equals, ruleID);
		DeleteServiceHelper.delete("eb_bizrulegroupdis", qFilter.toArray());
	}
	
	/**
	 * 删除规则关联规则组
	 * @param ruleIds
	 */
	public void delBizRuleGroupDis(Set<Long> ruleIds) {
		QFilter qFilter = new QFilter("rule", QCP.in, ruleIds);
		DeleteServiceHelper.delete("eb_bizrulegroupdis", qFilter.toArray());
	}
	
	/**
	 * 删除规则关联科目
	 * @param ruleID
	 */
	public void delBizRuleAcc(Long ruleID) {
		QFilter qFilter = new QFilter("ruleid", QCP.equals, ruleID);
		DeleteServiceHelper.delete("eb_bizrulesetacc", qFilter.toArray());
	}
	public void delBizRuleAcc(Set<Long> ruleIds) { 
		QFilter qFilter = new QFilter("ruleid", QCP.in, ruleIds); 
		DeleteServiceHelper.delete("eb_bizrulesetacc", qFilter.toArray());
	}
	
	public void delBizRuleFunction( Set<Long> ruleIds) {
		DeleteServiceHelper.delete("eb_rulefunctionsentity",
   			 new QFilter[] { new QFilter("ruleid", QCP.in, ruleIds) });
	}
	

	// 获取规则id和套组id
	public Map<Long, String> getSelectedBizRuleInfoFromCache(Set<Long> pkid, Set<Long> outRef_GroupID) {
		// Several assignment rows of one rule collapse into one map entry; group ids go into the
		// caller's set when it is non-null.
		Map<Long, String> ruleInfoMap = new HashMap<>(16);
		bizRuleQueryUtil bizUtil = new bizRuleQueryUtil();
		QFBuilder qf = new QFBuilder();
		qf.add("id", "in", pkid);

		Map<Object, DynamicObject> dy = bizUtil.loadFromCache("eb_bizrulegroupdis", null, qf.toArray());
		for (Entry<Object, DynamicObject> entry : dy.entrySet()) {
			ruleInfoMap.put(entry.getValue().getLong("rule.id"), entry.getValue().getString("rule.name"));
			if (outRef_GroupID != null)
				outRef_GroupID.add(entry.getValue().getLong("group.id"));
		}
		return ruleInfoMap;
	}
	
	public Map<Long, String> getSelectedBizRuleNumberInfoFromCache(Set<Long> ruleId) {
		Map<Long, String> ruleInfoMap = new HashMap<>(16);
		bizRuleQueryUtil bizUtil = new bizRuleQueryUtil();
		QFBuilder qf = new QFBuilder();
		qf.add("id", "in", ruleId);

		// Only the number field is selected; the map is rule id to rule number.
		Map<Object, DynamicObject> dy = bizUtil.loadFromCache("eb_bizruleset", "number", qf.toArray());
		for (Entry<Object, DynamicObject> entry : dy.entrySet()) {
			ruleInfoMap.put(entry.getValue().getLong("id"), entry.getValue().getString("number"));
		}
		return ruleInfoMap;
	}

	// 获取套组id
	private Map<Long, String> getPkIdFromCache(Set<Long> ruleid, Set<Long> outRef_GroupID) {
		Map<Long, String> ruleInfoMap = new HashMap<>(16);
		bizRuleQueryUtil bizUtil = new bizRuleQueryUtil();
		QFBuilder qf = new QFBuilder();
		// Matches every assignment row of the given rules, in any group.
		qf.add("rule.id", "in", ruleid);

		Map<Object, DynamicObject> dy = bizUtil.loadFromCache("eb_bizrulegroupdis", null, qf.toArray());
		for (Entry<Object, DynamicObject> entry : dy.entrySet()) {
			ruleInfoMap.put(entry.getValue().getLong("id"), entry.getValue().getString("id"));
			if (outRef_GroupID != null)
				outRef_GroupID.add(entry.getValue().getLong("group.id"));
		}
		return ruleInfoMap;
	}

	private void deleteBizRuleAndGroupDisByIds(Set<Long> ruleId, Set<Long> disPkId, Set<Long> groupID,Long modelid) {
		// The filter on ruleid serves both the account table and the function table.
		QFilter idRuleQfilter = new QFilter("id", "in", ruleId.toArray());
		QFilter idDisQfilter = new QFilter("id", "in", disPkId.toArray());
		QFilter idAccQfilter = new QFilter("ruleid", "in", ruleId.toArray());

		Map<Long, String> numbers =this.getSelectedBizRuleNumberInfoFromCache(ruleId);
		// All deletes run in one transaction handle; any exception marks it for rollback and is
		// rethrown as KDBizException carrying only the message.
		try (TXHandle tx = TX.required()) {
			try {
				/*删除规则组规则，删除规则，删除规则科目*/
				DeleteServiceHelper.delete("eb_bizrulegroupdis", new QFilter[] { idDisQfilter });
				DeleteServiceHelper.delete("eb_bizruleset", new QFilter[] { idRuleQfilter });
				DeleteServiceHelper.delete("eb_bizrulesetacc", new QFilter[] { idAccQfilter });
				// 删除分析方法关联
				DeleteServiceHelper.delete("eb_rulefunctionsentity",
		       			 new QFilter[] { idAccQfilter });
				ModelCacheContext.getOrCreate(modelid);
				//通知修改引用字段
				if(!ruleId.isEmpty()){
					// The quote service is called only when there are rule ids, passing the rule
					// resource type and the id set.
					DispatchServiceHelper.invokeBizService("epm", "eb",
	    					"MemberQuoteService", "delete",  new Object[] {MemberQuoteResourceEnum.BizRule.getType(),ruleId});
				}
				/*删除空套组*/
				DoDeleteGroup(groupID,modelid);

			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * Mutates the given set: every group that still has an assignment row is removed, as is the id
	 * equal to modelid. Example: groups {5, 7}, modelid 7, group 5 still used, so the set ends
	 * empty and nothing is deleted.
	 */
	public void DoDeleteGroup(Set<Long> groupIDSet,Long modelid) {
		/*判断套组是否仍被其他规则使用，如果有，就不再删除*/
		bizRuleQueryUtil bizUtil = new bizRuleQueryUtil();
		QFilter groupQfilter = new QFilter("group.id", "in", groupIDSet);
		Map<Object, DynamicObject> dy = bizUtil.loadFromCache("eb_bizrulegroupdis", null,
				groupQfilter.toArray());
		for (Entry<Object, DynamicObject> entry : dy.entrySet()) {
			Long dyGroupid = entry.getValue().getLong("group.id");
			groupIDSet.remove(dyGroupid);
		}

		//剔除模型组的删除
		groupIDSet.remove(modelid);
		// Returning here also keeps DeleteTempRuleGroup from receiving an empty set, which would
		// leave its filter matching every row.
		if(groupIDSet.size()==0) {
			return;
		}
		// 删除组
		QFilter delGroupQfilter = new QFilter("id", "in", groupIDSet.toArray());
		DeleteServiceHelper.delete("eb_bizrulegroup", new QFilter[] { delGroupQfilter });

		// 删除模板关联规则组
		DeleteTempRuleGroup(null, groupIDSet);
	}

	public void DeleteTempRuleGroup(Set<Long> tempset, Set<Long> groupset) {
		
		// Starts from an always-true filter and ANDs in each non-empty set; with both sets null or
		// empty the delete applies to every row of eb_bizruletemplatedis.
		QFilter delGroupInTempQfilter = new QFilter("1", "=", 1);
		
		if(groupset != null && groupset.size() > 0) {
			delGroupInTempQfilter.and(new QFilter("group.id", "in", groupset));
		}
		if(tempset!=null&& tempset.size()>0) {
			delGroupInTempQfilter.and(new QFilter("template.id", "in", tempset));
		}
		
		DeleteServiceHelper.delete("eb_bizruletemplatedis",
				new QFilter[] { delGroupInTempQfilter });
	}


	/**
	 * 修改规则状态
	 * @param ruleid
	 * @return
	 */
	private Collection<DynamicObject> getUpdateRuleStatusObj(Set<Long> ruleid) {
		Collection<DynamicObject> needUpdateTemp = new ArrayList<>(16);
		for (Long entry : ruleid) {
			DynamicObject tempobj = BusinessDataServiceHelper.loadSingle(entry, "eb_bizruleset");

			tempobj.set("id", entry);
			tempobj.set("status", false);
			needUpdateTemp.add(tempobj);
		}
		return needUpdateTemp;
	}
}
