package kd.epm.eb.olap.impl.execute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * Finds where a rule spreads one value over many cells: a right-side member reference that fixes
 * one member of a dimension, while the left side covers several members of it (or leaves it
 * open), gives the same value to all of them.
 */
public class RuleEnlargeEvaluator {

	private final RuleDto rule;
	private final Set<String> dimNumbers;
	private final IModelCacheHelper modelCache;
	private final Map<String, RuleRightItemDto> items = new HashMap<>(16);

	public RuleEnlargeEvaluator(RuleDto rule, Set<String> dimNumbers, IModelCacheHelper modelCache) {
		this.rule = rule;
		this.dimNumbers = dimNumbers;
		this.modelCache = modelCache;
		if (rule.getRuleRightItemDto() != null) {
			for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
				items.put(item.getMemberKey(), item);
			}
		}
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	/** The dataset dimensions the reference fixes while the left side covers more than one member; null for none. */
	public Set<String> getEnlargeDims(String memberKey) {
		RuleRightItemDto item = items.get(memberKey);
		if (item == null || item.getRefMemberMap() == null) {
			return null;
		}
		Map<String, Set<String>> leftMembers = rule.getLeftMembers() == null ? new HashMap<>(0) : rule.getLeftMembers();
		Set<String> dims = new HashSet<>(4);
		item.getRefMemberMap().forEach((dim, members) -> {
			Set<String> left = leftMembers.get(dim);
			if (dimNumbers.contains(dim) && members != null && members.size() == 1 && (left == null || left.size() > 1)) {
				dims.add(dim);
			}
		});
		return dims.isEmpty() ? null : dims;
	}
}
