/*
 * Holds the key names and defaults for a rule set's calculation settings, builds those settings
 * from a data model, and filters members of the entity dimension. An instance is either the shared
 * singleton, which has no model cache and model id 0, or is constructed with a cache and model id,
 * in which case a null cache is replaced by the model's cache from ModelCacheContext.
 */
package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class bizRuleCommon {

	public static final String EB_EXECUTERULEBYHAND = "eb_executerulebyhand";

	public static final String BIZMODEL_KEY = "bizModelId";

	/**
	 * These keys name both the entries of the map returned by getCalRefView and the fields it
	 * reads from the data model.
	 */
	public static final String CON_CALSET_MODELID = "modelid";//获取模型id
	public static final String CON_CALSET_CACHE = "calref";//获取最新的calref的map
	public static final String CON_CALSET_ISDEPEND = "isdepend";//获取isdepend
	public static final String CON_CALSET_ISDISTRIBUTE="isdistribute";//获取isdistribute
	public static final String CON_CALSET_ISDISTRIBUTESYNMIC="isdistributesynmic";//获取isdistributesynmic

	public static final String CON_CALSET_PERCOUNT_RULE = "ruleqtyper";
	public static final String CON_CALSET_PERCOUNT_TEMP = "tempqtyper";

	/**
	 * Defaults used by getCalRefView when no data model is passed.
	 */
	public static final Integer PERCOUNT_RULE_INTEGER = 30; //缺省每次计算规则的行列批次数目
	public static final Integer PERCOUNT_TEMP_INTEGER = 20; //缺省每次计算行列批次数目
	
	private IModelCacheHelper modelcache = null;
	private Long modelID = 0L;

	/**
	 * The singleton comes from the private constructor, so its modelID stays 0 and getCalRefView
	 * on it reports "0" as the model id.
	 */
	private final static bizRuleCommon instance = new bizRuleCommon();

	public static bizRuleCommon getInstance() {
		return instance;
	}

	private bizRuleCommon() {

	}

	public bizRuleCommon(IModelCacheHelper modelcache, Long modelID) {
		super();

		this.modelcache = modelcache;
		this.modelID = modelID;
		
		if(this.modelcache == null) 
			this.modelcache = ModelCacheContext.getOrCreate(modelID);
	}


	/**
	 * Returns the key unchanged; addToTempDimMap keys its dimension sets through this call, so the
	 * keys keep their original case.
	 */
	public String dimKeyTranslateLower(final String dimkey) {
		return dimkey;
	}

	/**
	 * 获取规则集附加设置
	 * 
	 * @param view
	 * @return
	 */
	public Map<String, String> getCalRefView(final IDataModel view) {
		// With a null view the result is modelid, isdepend "true", isdistribute "true",
		// isdistributesynmic "false", ruleqtyper "30", tempqtyper "20"; otherwise each value is
		// read from the model by the same key and turned into a string, so every field must hold a
		// non-null value.
		Map<String, String> returnmap = new HashMap<String, String>(16);

		returnmap.put(CON_CALSET_MODELID, this.modelID.toString());// modelID
		returnmap.put(CON_CALSET_ISDEPEND,
				view == null ? "true" : view.getValue(CON_CALSET_ISDEPEND).toString());// ISDEPEND
		returnmap.put(CON_CALSET_ISDISTRIBUTE,
				view == null ? "true" : view.getValue(CON_CALSET_ISDISTRIBUTE).toString());// ISDISTRIBUTE
		returnmap.put(CON_CALSET_ISDISTRIBUTESYNMIC,view == null ? "false" : view.getValue(CON_CALSET_ISDISTRIBUTESYNMIC).toString());//ISDISTRIBUTESYNMIC
		returnmap.put(CON_CALSET_PERCOUNT_RULE,
				view == null ? PERCOUNT_RULE_INTEGER.toString() : view.getValue(CON_CALSET_PERCOUNT_RULE).toString());// 每次计算行列批次数目
		returnmap.put(CON_CALSET_PERCOUNT_TEMP, view == null ? PERCOUNT_TEMP_INTEGER.toString()
				: view.getValue(CON_CALSET_PERCOUNT_TEMP).toString());// 每次计算行列批次数目模板

		return returnmap;
	}
	
	/**
	 * 去除组织维度无效成员
	 * @param members
	 * @param dimKey
	 * @return
	 */
	public List<Member> getValiadMembers(List<Member> members, String dimKey) {
		// A null or empty list is returned as given.
		if (members == null || members.size() == 0)
			return members;

		// Only for the entity dimension, matched without case, members whose number contains
		// "offsetentry" are removed in place, so the caller's list changes and the same instance
		// is returned.
		if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimKey)) {
			members.removeIf(p -> p.getNumber().contains("offsetentry")); // 删除组织维度的抵消节点
		}
		return members;
	
	}

}
