/*
 * Supplies the Occupation and Execute change-type members used by budget control records, as maps
 * of id, number, name and dimension. Lookups go through a caller-owned cache keyed first by model
 * id and then by member number, so each member is read from the model cache once per cache map. A
 * missing member raises a business exception naming the model and the number. loadChangeType turns
 * such a map back into a Member bound to its dimension.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 预算控制记录使用的变动类型成员：占用（Occupation）、执行（Execute）
 */
public class ChangeTypeServiceHelper {

    public static final String OCCUPATION = "Occupation";
    public static final String EXECUTE = "Execute";

    /**
     * 模型的占用变动类型（按模型缓存在 changeTypes 中）
     */
    public static Map<String, Object> getOccupation(BizModel model, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        return getChangeType(model, OCCUPATION, changeTypes);
    }

    public static Map<String, Object> getExecuted(BizModel model, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        return getChangeType(model, EXECUTE, changeTypes);
    }

    private static Map<String, Object> getChangeType(BizModel model, String number, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        // The caller's map is filled in place, so it must be mutable. When the lookup throws,
        // computeIfAbsent stores nothing, so a later call tries again.
        Map<String, Map<String, Object>> modelTypes = changeTypes.computeIfAbsent(model.getId(), f -> new HashMap<>());
        return modelTypes.computeIfAbsent(number, f -> {
            kd.epm.eb.common.cache.impl.Member member = model.getModelCache().getMember(SysDimensionEnum.ChangeType.getNumber(), number);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("预算体系(%1)的变动类型维度缺少成员(%2)。", "ChangeTypeServiceHelper_0",
                        "epm-eb-common", model.getNumber(), number));
            }
            Map<String, Object> changeType = new HashMap<>();
            changeType.put("id", member.getId());
            changeType.put("number", member.getNumber());
            changeType.put("name", member.getName());
            // The dimension is taken from the model's dimension map by the change-type number.
            changeType.put("dimension", model.getDimensionMap().get(SysDimensionEnum.ChangeType.getNumber()));
            return changeType;
        });
    }

    public static Member loadChangeType(Map<String, Object> changeType) {
        // The casts expect a map built by getChangeType, where id is a Long and dimension is a
        // Dimension.
        Member member = new Member((Long) changeType.get("id"), (String) changeType.get("name"), (String) changeType.get("number"));
        member.setDimension((Dimension) changeType.get("dimension"));
        return member;
    }
}
