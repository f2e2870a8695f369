/*
 * Works out which entity ids and template ids a user may see in the report preparation list, and
 * builds the root nodes for the entity and template trees. getEntityTreeIdSet intersects the
 * scheme's entity permissions with the user's organization permissions, unless the user is a model
 * manager. getTemplateTreeIdSet filters templates the same way, then keeps a template if the quote
 * service lists it for the entity root member, or if the entities it quotes meet the dispatched
 * entities or their ALL-range members. Quoted entities come from entityIdQuoteInTemplate, which
 * expands direct and variable-based quotes through model-cache range lookups. Callers may pass an
 * empty map to have that result filled and reused.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListHelper {

	/**
	 * Returns null for an empty model id; otherwise the shared cache for the model.
	 */
	public IModelCacheHelper getModelCacheHelper(Long modelId) {
		if(IDUtils.isEmptyLong(modelId)) {
			return null;
		}
		
		return ModelCacheContext.getOrCreate(modelId);
	}
	
	/**
	 * Returns an empty set when the model, scheme or data set id is empty; entityViewId is not
	 * checked. Model managers get the scheme's entity permissions unfiltered. Other users get the
	 * intersection with the orgs they hold permission on for the data set: scheme {1,2,3} and user
	 * {2,3,4} gives {2,3}.
	 */
	public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {
		Set<Long> result = new HashSet<>(16);
		if(IDUtils.isEmptyLong(modelId)
				|| IDUtils.isEmptyLong(schemeId)
				|| IDUtils.isEmptyLong(dataSetId)) {
			return result;
		}
		
		TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
		EntityDimPermHelper entityDimPermHelper = new EntityDimPermHelper();
		Set<Long> entityPermInScheme = templateEntityPermHelper.getEntityPermInScheme(schemeId, getModelCacheHelper(modelId), entityViewId);
		boolean modelManager = ModelServiceHelper.isModelManager(modelId);
		if (!modelManager) {
			Set<Long> hasPermOrgIdSet = entityDimPermHelper.getHasPermOrgIdSet(modelId,dataSetId);
			entityPermInScheme.retainAll(hasPermOrgIdSet);
		}
		
		return entityPermInScheme;
	}

	/**
	 * Returns an empty set unless the model id, scheme id and dispatched entity set are all
	 * present. templateQuoteEntityMap is both an input and an output: template id to the entity
	 * ids it quotes.
	 */
	public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId, Long entityViewId, Set<Long> dispatchEntityIdSet,
										  Map<Long, Set<Long>> templateQuoteEntityMap) {
		Set<Long> result = new HashSet<>(16);
		if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId) || CollectionUtils.isEmpty(dispatchEntityIdSet)) {
			return result;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
		TemplateUserPermHelper templateUserPermHelper = new TemplateUserPermHelper();
		Set<Long> templatePermInScheme = templateEntityPermHelper.getTemplatePermInScheme(schemeId);
		boolean modelManager = ModelServiceHelper.isModelManager(modelId);
		if (!modelManager) {
			Set<Long> hasPermTemplateIdSet = templateUserPermHelper.getHasPermTemplateIdSet(modelId);
			templatePermInScheme.retainAll(hasPermTemplateIdSet);
		}

		// Templates the quote service lists for the entity root are kept whatever entities were
		// dispatched, but only if they passed the permission filter above.
		Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);
		if (CollectionUtils.isNotEmpty(quoteTemplateIdSetInPageDim)) {
			for (Long templateId : templatePermInScheme) {
				if (quoteTemplateIdSetInPageDim.contains(templateId)) {
					result.add(templateId);
				}
			}
		}
		// Filled only when empty, so a caller reusing one map across calls pays for
		// entityIdQuoteInTemplate once. A non-empty map is used as given, and a null map skips
		// this step.
		if (templateQuoteEntityMap != null && templateQuoteEntityMap.size() == 0) {
			templateQuoteEntityMap.putAll(
					entityIdQuoteInTemplate(templatePermInScheme, modelCacheHelper, schemeId, entityViewId,modelId));
		}

		// Maps every member in the RangeEnum.ALL range of a dispatched entity back to the
		// dispatched entities that produced it. If dispatched entity 10 has range {10,11,12}, the
		// map becomes {10:{10}, 11:{10}, 12:{10}}. Entities not found in the view are skipped.
		Map<Long, Set<Long>> entityMap = new HashMap<>(16);
		for (Long entityId : dispatchEntityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
			if (member == null) {
				continue;
			}
			List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
					entityViewId, member.getNumber(), RangeEnum.ALL.getIndex());
			for (Member member1 : members) {
				Set<Long> longs = entityMap.computeIfAbsent(member1.getId(), t -> new HashSet<>(16));
				longs.add(entityId);
			}
		}

		// Without a quote map, only the templates found through the entity-root quote are
		// returned.
		if (templateQuoteEntityMap == null) {
			return result;
		}
		Date now = TimeServiceHelper.now();

		// A template is kept if it quotes a dispatched entity directly; failing that, it is kept
		// if any entity it quotes is a key of entityMap. For example, a template quoting {12} with
		// dispatched {10} has an empty intersection, but 12 is in entityMap, so the template is
		// kept.
		for (Map.Entry<Long, Set<Long>> entry : templateQuoteEntityMap.entrySet()) {
			Set<Long> temp = new HashSet<>(16);
			temp.addAll(dispatchEntityIdSet);
			Set<Long> entityInTemplateSet = entry.getValue();
			Long templateId = entry.getKey();
			temp.retainAll(entityInTemplateSet);
			if (CollectionUtils.isNotEmpty(temp)) {
				result.add(templateId);
			} else {
				for (Long aLong : entityInTemplateSet) {
					Set<Long> longs = entityMap.get(aLong);
					if (CollectionUtils.isNotEmpty(longs)) {
						result.add(templateId);
						break;
					}
				}
			}
		}
		System.out.println("---耗费："+(TimeServiceHelper.now().getTime()-now.getTime()));
		return result;
	}

	/**
	 * The entity root is the member whose number equals the entity dimension number. The quote
	 * service is asked, for that single root id, which templates quote it, and its untyped result
	 * is cast to Set<Long>.
	 */
	public Set<Long> getQuoteTemplateIdSetInPageDim(IModelCacheHelper modelCacheHelper, Long modelId) {
		Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
		Dimension entityDim = entityMember.getDimension();
		Set<Long> rootEntityId = new HashSet<>(16);
		rootEntityId.add(entityMember.getId());
		return (Set<Long>) DispatchServiceHelper.invokeBizService(
				"epm", "eb", "MemberQuoteService", "queryQuote",
				new Object[] { modelId, entityDim.getId(), rootEntityId, MemberQuoteResourceEnum.Template.getType() });
	}

	/**
	 * Returns an empty set when there is no cache or the entity is not in the view. Otherwise
	 * returns the ids of the members the range lookup yields for entityRange, which must be
	 * non-null because it is unboxed.
	 */
	public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId,
			Integer entityRange) {
		Set<Long> result = new HashSet<>(16);
		if(modelCacheHelper == null) {
			return result;
		}
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
		if (member == null) {
			return result;
		}

		List<Member> member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
				member.getNumber(), entityRange.intValue());

		return member1.stream().map(BaseCache::getId).collect(Collectors.toSet());
	}
	
	/**
	 * Every template id gets a key, with an empty set if nothing is quoted. The quote map is
	 * shaped as template id to dimension id (or 0 for variables) to member or variable id to range
	 * index.
	 */
	public Map<Long, Set<Long>> entityIdQuoteInTemplate(Set<Long> templateIdSet, IModelCacheHelper modelCacheHelper, Long schemeId, Long entityViewId,Long modelId) {
		Map<Long, Set<Long>> result = new HashMap<>(16);

		Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
				SysDimensionEnum.Entity.getNumber());
		Dimension entityDim = entityMember.getDimension();
		Map<Long, Map<Long, Map<Long, Integer>>> memberTemplateQuoteMap = (Map<Long, Map<Long, Map<Long, Integer>>>) DispatchServiceHelper
				.invokeBizService("epm", "eb", "MemberQuoteService", "queryTemplateQuote", new Object[] {templateIdSet });
		
		Set<Long> varIdSet = getVarIdSet(memberTemplateQuoteMap);
		Map<String, String> entityVarMap = getSchemeEntityVarMap(modelId, entityDim, schemeId);

		// Resolves the ids of every variable quoted by any template in one query rather than one
		// query per template.
		Map<Long,String> varIdNumMap = getVarIdNumMap(varIdSet);
		for (Long templateId : templateIdSet) {
			Set<Long> entityQuoteIdSet = result.computeIfAbsent(templateId, t -> new HashSet<>(16));
			Map<Long, Map<Long, Integer>> memberQuoteMap = memberTemplateQuoteMap.get(templateId);
			if (memberQuoteMap == null || memberQuoteMap.size() == 0) {
				continue;
			}
			// Direct quotes sit under the entity dimension's id; each quoted member is expanded
			// with its own range index.
			Map<Long, Integer> directQuoteMember = memberQuoteMap.get(entityDim.getId());
			if (directQuoteMember != null) {
				for (Map.Entry<Long, Integer> entry : directQuoteMember.entrySet()) {
					Long org = entry.getKey();
					Integer orgrange = entry.getValue();
					entityQuoteIdSet.addAll(parseEntityRangeIdSet(modelCacheHelper, entityViewId, org, orgrange));
				}
			}
			if (memberQuoteMap.size() > 0) {
				// key 0 holds the variable-based quotes
				Map<Long, Integer> varQuoteMember = memberQuoteMap.get(0L);
				if (varQuoteMember != null) {
					for (Map.Entry<Long, Integer> entry : varQuoteMember.entrySet()) {
						Long varId = entry.getKey();
						Integer orgrange = entry.getValue();
						// A variable quote needs two lookups: variable id to variable number, then
						// number to the entity number set for the scheme. If either is missing,
						// the quote is skipped. The entity is then expanded by number with the
						// quoted range.
						String varNumber = varIdNumMap.get(varId);
						if (StringUtils.isBlank(varNumber)) {
							continue;
						}
						String org = entityVarMap.get(varNumber);
						if (StringUtils.isBlank(org)) {
							continue;
						}
						List<Member> member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, org,
								orgrange.intValue());
						for (Member member2 : member) {
							entityQuoteIdSet.add(member2.getId());
						}
					}
				}
			}

		}

		return result;
	}

	/**
	 * Reads the scheme's variable values for the REPORT process type and keeps those under the
	 * entity dimension number. Each key is cut at the first "!", so "abc!x" becomes "abc". If two
	 * keys share that prefix, the later entry overwrites the earlier one.
	 */
	private Map<String, String> getSchemeEntityVarMap(Long modelId, Dimension entityDim, Long schemeId) {
		Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex() + "",
				modelId, schemeId);
		Map<String, String> entityVarMapWithName = varValues.get(entityDim.getNumber());
		Map<String, String> entityVarMap= Maps.newLinkedHashMap();
		if (entityVarMapWithName != null) {
			for (Map.Entry<String, String> entry : entityVarMapWithName.entrySet()) {
				String key = entry.getKey();
				entityVarMap.put(key.split("!")[0], entry.getValue());
			}
		}
		return entityVarMap;
	}

	
	/**
	 * Collects the inner keys of every key-0 (variable) map across all templates.
	 */
	private Set<Long> getVarIdSet(Map<Long, Map<Long, Map<Long, Integer>>> memberTemplateQuoteMap){
		Set<Long> varIds= Sets.newHashSet();
		for(Map.Entry<Long, Map<Long, Map<Long, Integer>>> entry:memberTemplateQuoteMap.entrySet()) {
			Map<Long, Map<Long, Integer>> value = entry.getValue();
			for(Map.Entry<Long, Map<Long, Integer>> longMapEntry:value.entrySet()) {
				Long key = longMapEntry.getKey();
				// A Long compared with a long literal is unboxed, so this compares values, not
				// references.
				if(key==0L) {
					varIds.addAll(longMapEntry.getValue().keySet());
				}
			}
		}
		return varIds;
	}
	
	/**
	 * Looks up number by id in eb_periodvariable. An empty result gives an empty map, and null
	 * rows are skipped.
	 */
	private Map<Long,String> getVarIdNumMap(Set<Long> varIds){
		DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable",
		    "id, number", new QFilter[]{new QFilter("id","in",varIds)});
		Map<Long,String> varIdNumberMap =new LinkedHashMap<>(16);
		if(CollectionUtils.isEmpty(query)) {
			return varIdNumberMap;
		}
		for(DynamicObject value : query) {
			if(value==null) {
				continue;
			}
			varIdNumberMap.put(value.getLong("id"), value.getString("number"));
		}
		return varIdNumberMap;
	}

	/**
	 * With no model cache, returns a placeholder node with a localized label and an empty id.
	 * Otherwise uses the entity root member's name and id.
	 */
	public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper) {
		TreeNode rootNode = new TreeNode();
		if(modelCacheHelper == null) {
			rootNode.setText(ResManager.loadKDString("组织", "ReportPreparationListPlugin_38", "epm-eb-formplugin", new Object[0]));
			rootNode.setId("");
			rootNode.setParentid("");
			return rootNode;
		}
		
		Member rootEntityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
		rootNode.setText(rootEntityMember.getName());
		rootNode.setParentid("");
		rootNode.setId(rootEntityMember.getId() + "");
		return rootNode;
	}

	/**
	 * Starts with a localized default label. If the model has a top-level catalog (parent id 0),
	 * the first one returned supplies the label, while the id stays "".
	 */
	public TreeNode getTemplateRootNode(Long modelId) {
		TreeNode rootNode = new TreeNode();
		rootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
		rootNode.setId("");
		rootNode.setParentid("");
		if(IDUtils.isEmptyLong(modelId)) {
			return rootNode;
		}
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("parent.id", "=", Integer.valueOf(0));
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id, parent.id, name", filter.toArray());
		if(CollectionUtils.isEmpty(query)) {
			return rootNode;
		}
		
		DynamicObject dynamicObject = query.get(0);
		rootNode.setText(dynamicObject.getString("name"));
		rootNode.setId("");
		rootNode.setParentid("");
		return rootNode;
	}
	
}
