/*
 * Finds the rules of a dataset's business model that compute non-leaf members within a scope. The
 * business model is found through the model cache, the rules are listed with the TRUE flag, and
 * the result is filtered with AlgoCalcUtils using NOTLEAF.
 */
package kd.epm.eb.business.bizrule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * 查找业务规则
 */
public class RuleFindService {

    /**
     * A single stateless instance serves every caller.
     */
    private static final RuleFindService INSTANCE = new RuleFindService();

    public static RuleFindService getInstance() {
        return INSTANCE;
    }

    /**
     * 数据集所属业务模型下启用的、计算非明细成员且左边成员落在范围内的规则
     */
    public List<RuleDto> findNotLeafRuleByScope(Long modelId, Long datasetId, Map<String, Set<String>> scope) {
        Long busModelId = ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(datasetId);
        List<RuleDto> rules = RuleService.getInstance().listRule(busModelId, Boolean.TRUE, null);
        return AlgoCalcUtils.filterRuleByScope(scope, rules, LeafFeature.NOTLEAF);
    }
}
