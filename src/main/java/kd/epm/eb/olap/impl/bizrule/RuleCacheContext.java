package kd.epm.eb.olap.impl.bizrule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The enabled rules of each business model (business control range), loaded once and kept until
 * the rules of that range change.
 */
public class RuleCacheContext {

	private static final Map<Long, List<RuleDto>> RULES = new ConcurrentHashMap<>(16);

	private RuleCacheContext() {
	}

	public static List<RuleDto> getByBizCtrlRangeId(Long bizCtrlRangeId) {
		return RULES.computeIfAbsent(bizCtrlRangeId, id -> RuleService.getInstance().listRule(id, true, null));
	}

	/** The rules of the range changed: the next read loads them again. */
	public static void clearVersionCache(Long bizCtrlRangeId) {
		RULES.remove(bizCtrlRangeId);
	}

	public static void clearCache(Long bizCtrlRangeId) {
		clearVersionCache(bizCtrlRangeId);
	}
}
