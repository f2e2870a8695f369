package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Narrows queries to the members the user may read, and rules to those that apply to a scope.
 */
public class AlgoCalcUtils {

	private AlgoCalcUtils() {
	}

	/** The requests narrowed to readable members; a request left without members in a dimension is dropped. */
	public static List<QueryRequest> filterPermRead(List<QueryRequest> requests, IModelCacheHelper modelCache) {
		List<QueryRequest> result = new ArrayList<>(requests.size());
		for (QueryRequest request : requests) {
			QueryRequest permRequest = filterPermRead(request, modelCache);
			if (permRequest != null) {
				result.add(permRequest);
			}
		}
		return result;
	}

	/**
	 * The request narrowed to the members the user may read (in the dataset's business model), or
	 * null when a dimension keeps none. The request itself is not changed.
	 */
	public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper modelCache) {
		Long modelId = modelCache.getModelobj().getId();
		Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(request.getDatasetId(), "eb_dataset"));
		Long bizModelId = dataset == null || dataset.getBusinessModelId() == null ? 0L : dataset.getBusinessModelId();
		Map<String, Set<String>> memberInfo = new HashMap<>(request.getMemberInfo().size());
		for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
			Set<String> members = new HashSet<>(entry.getValue());
			Set<String> permMembers = DimMembPermHelper.getPermMembNumbers(entry.getKey(), modelId, bizModelId, DimMembPermType.READ, true);
			if (permMembers != null) {
				members.retainAll(permMembers);
			}
			if (members.isEmpty()) {
				return null;
			}
			memberInfo.put(entry.getKey(), members);
		}
		QueryRequest permRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), memberInfo,
				request.getSelectDims());
		permRequest.setRules(request.getRules());
		return permRequest;
	}

	/**
	 * The rules whose left side meets the scope in every dimension both name, and that run on
	 * the given kind of members (a rule for all members runs on both kinds).
	 */
	public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> memberInfo, List<RuleDto> rules, LeafFeature leafFeature) {
		List<RuleDto> result = new ArrayList<>(8);
		if (rules == null) {
			return result;
		}
		for (RuleDto rule : rules) {
			LeafFeature ruleFeature = rule.getNewLeafFeature() == null ? LeafFeature.ALL : rule.getNewLeafFeature();
			if (ruleFeature != LeafFeature.ALL && ruleFeature != leafFeature) {
				continue;
			}
			if (meetsScope(memberInfo, rule.getLeftMembers())) {
				result.add(rule);
			}
		}
		return result;
	}

	private static boolean meetsScope(Map<String, Set<String>> memberInfo, Map<String, Set<String>> leftMembers) {
		if (leftMembers == null) {
			return false;
		}
		for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
			Set<String> scope = memberInfo.get(entry.getKey());
			if (scope != null && CollectionUtils.intersection(scope, entry.getValue()).isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
