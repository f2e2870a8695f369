/*
 * Calculation parameter for balance queries made by explicit member combinations instead of a
 * bill. It carries the model id, a list of dimension-number to member-number maps, the actual
 * change types, whether to apply control rules, and an optional business model id. All fields are
 * final and set only in the constructors; the short constructor passes null as the business model
 * id.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * 按维度成员查询余额：每个成员组合为 维度编码 -> 成员编码，types 为实际数的变动类型
 */
public class CalcMemberParameter implements ICalcParameter {

    private final Long modelId;
    private final List<Map<String, String>> members;
    private final Collection<String> types;
    private final boolean hasQuerySetRule;
    private final Long bussinessModelId;

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
        this(modelId, members, types, hasQuerySetRule, null);
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule,
                               Long bussinessModelId) {
        this.modelId = modelId;
        this.members = members;
        this.types = types;
        this.hasQuerySetRule = hasQuerySetRule;
        this.bussinessModelId = bussinessModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public Collection<String> getTypes() {
        return types;
    }

    /**
     * 是否按控制规则（含其控制期间范围）查询
     */
    public boolean isHasQuerySetRule() {
        return hasQuerySetRule;
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    @Override
    public boolean check() {
        // check throws for a missing or zero model id. For a null or empty member list it returns
        // false without throwing, so callers must test the returned value.
        if (modelId == null || modelId == 0L) {
            throw new KDBizException(ResourceUtils.errorBizModel());
        }
        return members != null && !members.isEmpty();
    }
}
