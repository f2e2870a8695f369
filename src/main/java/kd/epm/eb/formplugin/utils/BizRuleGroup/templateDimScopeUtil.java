/*
 * Expands a template's page dimension member scopes into detail member numbers and collects them
 * per template id and dimension key in a map supplied by the caller. transPageDimScopeToDetail
 * walks the page dimension entries, getDetailDimFromScope resolves each member with its scope
 * through the model cache, and addToTempDimMap merges the numbers into the map.
 */
package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public class templateDimScopeUtil {

	private IModelCacheHelper modelcache = null;
	private Long modelid;

	public templateDimScopeUtil(IModelCacheHelper modelcache, Long modelID) {
		super();
		this.modelcache = modelcache;
		this.modelid = modelID;
		
		if(this.modelcache == null) 
			this.modelcache = ModelCacheContext.getOrCreate(modelID);
	} 

	/**
	 * Returns early when there are no page dimensions or the template id is 0; entries already in
	 * the map for other templates or dimensions are kept and merged into.
	 */
	public void transPageDimScopeToDetail(ITemplateModel templateModel,Map<Long, Map<String, Set<String>>> outRef_tempDimMap) {
		List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
		if (pageDims.size() == 0) {
			return;
		}

		Long tempID = templateModel.getTemplateBaseInfo().getId();
		if (tempID == 0)
			return;
		
		for (int i = 0; i < pageDims.size(); i++) {
			List<IDimensionMember> dimEntry = pageDims.get(i).getMembers();//获取成员
			String dimKey =pageDims.get(i).getDimension().getNumber();
			getDetailDimFromScope(tempID,dimKey,dimEntry,outRef_tempDimMap);
		}

	}
	
	private void getDetailDimFromScope(Long tempID,String dimKey,List<IDimensionMember> dDimMembers,Map<Long, Map<String, Set<String>>> outRef_tempDimMap) { 
		Set<String> members = new HashSet<String>(16);
		for (IDimensionMember dimensionMember : dDimMembers) {
			// Resolves the member number and its scope into the member list the model cache
			// returns for that dimension, and keeps their numbers.
			List<Member> member = this.modelcache.getMember(dimKey, dimensionMember.getNumber(), dimensionMember.getScope());  
			members.addAll(member.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));		
			
			// The first call for a new template or dimension stores this very set in the map, so
			// later additions show up there too; when a set already exists, the numbers are copied
			// into it.
			addToTempDimMap(tempID, dimKey, outRef_tempDimMap, members);
		}
	}

	private void addToTempDimMap(Long tempID, String dimKey, Map<Long, Map<String, Set<String>>> outRef_tempDimMap,
			Set<String> members) {
		Map<String, Set<String>> entryMap = outRef_tempDimMap.get(tempID);
		if(entryMap!=null) {
			Set<String> entrySet = entryMap.get(dimKey);
			if(entrySet!=null) {
				entrySet.addAll(members);
			}else {
				outRef_tempDimMap.get(tempID).put(dimKey, members);
			}
		}else {
			Map<String,Set<String>> subtempDimMap = new HashMap<String,Set<String>>(16);

			// The model cache passed here is non-null, so the constructor does no lookup; the key
			// translation leaves dimKey as is.
			bizRuleCommon bzCommon = new bizRuleCommon(this.modelcache, this.modelid);
			subtempDimMap.put(bzCommon.dimKeyTranslateLower(dimKey),members);
			outRef_tempDimMap.put(tempID, subtempDimMap);
		}
	}
}
