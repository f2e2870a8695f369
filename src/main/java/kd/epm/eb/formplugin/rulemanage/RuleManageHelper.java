/*
 * Static helpers that turn rule formula conditions into member number sets per dimension and
 * gather the left-side members of other enabled rules in a model. transCondition2NumberSet expands
 * each member condition through the model cache, either by member number and range or by a custom
 * property value. Its list overload merges these sets by dimension number into the caller's map.
 * getALLRuleConditions queries rules by model, status, control range, rule type and group, drops
 * excluded ids, and returns each remaining rule's left members keyed by rule number.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

public class RuleManageHelper {
	
	
	/**
     * 将各条件转换为成员编码集合，按维度编码合并到 outRef_memberMap
     * @param conditons
     * @param outRef_memberMap
     */
    public static void transCondition2NumberSet(List<FormulaCondition> conditons, Map<String, Set<String>> outRef_memberMap,
                                                IModelCacheHelper modelCache, Long bizModelId,
                                                Map<Long, Map<Long/*成员ID*/, Map<String/*属性编码*/, Set<String>/*属性值编码集合*/>>> allPropInfOnMemb) {
        // Null or empty conditions, a null output map or a null model cache leave the output map
        // untouched.
        if (conditons == null || conditons.isEmpty() ||
                outRef_memberMap == null) {
            return;
        }
        if (modelCache == null) {
            return;
        }
        // Conditions on the same dimension are unioned: two conditions giving {A1,A2} and {A2,A3}
        // leave {A1,A2,A3} under that dimension number. The first set returned is stored as is,
        // and later sets are added into it.
        for (FormulaCondition condition : conditons) {
            String dimensionNumber = condition.getDimensionNumber();
            Set<String> members = transCondition2NumberSet(condition,modelCache,bizModelId,allPropInfOnMemb);
            Set<String> oldVals = outRef_memberMap.get(dimensionNumber);
            if (oldVals != null) {
                oldVals.addAll(members);
            } else {
                outRef_memberMap.put(dimensionNumber, members);
            }
        }
    }

   

    public static Set<String> transCondition2NumberSet(FormulaCondition condition,
                                                        IModelCacheHelper modelCache, Long bizModelId,
                                                        Map<Long, Map<Long/*成员ID*/, Map<String/*属性编码*/, Set<String>/*属性值编码集合*/>>> allPropInfOnMemb) {
        // A condition without member entries yields an empty set, which the list overload still
        // stores under its dimension number.
        Set<String> members = new HashSet<>(16);
        if (condition.getMemberList() == null ||
                condition.getMemberList().isEmpty()) {
            return members;
        }
        String dimensionNumber = condition.getDimensionNumber();
        // The view id for this business model and dimension is used for every lookup of a
        // non-property entry.
        Long viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModelId, dimensionNumber, modelCache.getModelobj().getId());
        /*
         * 1、根据条件单元将相关成员取出
         * 2、遍历成员，查看是否满足给定的属性条件
         * */
        List<Member> membs = new ArrayList<>(16);
        // 需要给定选值属性
        Map<String, Set<String>> propValNums = new HashMap<>(16);
        for (MemberCondition memberCondition : condition.getMemberList()) {
            // A property entry is resolved by fetching the custom property value keyed by the
            // dimension number and the entry's long number joined with "!", then adding every
            // member that carries it; nothing is added when the value or its members are missing.
            if (memberCondition.isProp()) {
                // 属性集合
                LambdaUtils.run(() -> {
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(modelCache.getModelobj().getId(), String.join("!",dimensionNumber, memberCondition.getLongnumber()));
                    if (customPropertyValue == null) {
                        return;
                    }
                    List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCache.getModelobj().getId(), customPropertyValue);
                    if (CollectionUtils.isEmpty(memberList)) {
                        return;
                    }
                    membs.addAll(memberList);
                });
                continue;
            }
            String range = memberCondition.getRange();
            // The range string is parsed as an int and passed with the member number to the cache
            // lookup; a null or non-numeric range throws NumberFormatException.
            List<Member> member = modelCache.getMember(dimensionNumber,viewId,memberCondition.getNumber(),Integer.parseInt(range));
            membs.addAll(member);
        }
        // 需要先判定一下是否有属性集合
        if (!propValNums.isEmpty()) {
            Dimension dimension = modelCache.getDimension(dimensionNumber);
            Map<Long, Map<String, Set<String>>> membPropValInfo = allPropInfOnMemb.get(dimension.getId());
            membs.removeIf(membObj -> {
                Map<String, Set<String>> propValLongNums = membPropValInfo.get(membObj.getId());
                if (propValLongNums == null) {
                    return true;
                }
                for (Map.Entry<String, Set<String>> selectProp : propValNums.entrySet()) {
                    Set<String> hasPropVals = propValLongNums.get(selectProp.getKey());
                    if (hasPropVals == null || Collections.disjoint(hasPropVals, selectProp.getValue())) {
                        return true;
                    }
                }
                return false;
            });
        }
        // Collecting numbers into a set removes duplicates that arise when entries expand to
        // overlapping members.
        members = membs.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        return members;
    }
    
    
    /**
     * @param ruleAuditPojo
     * @param excludedRuleIdLongSet
     * @param modelCache
     * @param bizCtrlRangeId
     * @param allPropInfOnMemb
     * @return
     */
    public static Map<String/*规则编码*/, Map<String/*维度编码*/, Set<String>/*成员编码集合*/>> getALLRuleConditions(RuleAuditPojo ruleAuditPojo, Set<Long> excludedRuleIdLongSet,
                                                                                                        IModelCacheHelper modelCache, Long bizCtrlRangeId,
                                                                                                        Map<Long, Map<Long/*成员ID*/, Map<String/*属性编码*/, Set<String>/*属性值编码集合*/>>> allPropInfOnMemb
    ) {
        Map<String, Map<String, Set<String>>> allConditions = new HashMap<>(16);
        // Matching rules belong to the model, are enabled, sit in the given control range, have a
        // rule type other than "1", and have a group id different from the audited rule's group,
        // so that group is not checked against itself.
        QFilter qFilter = new QFilter("model.id", "=", ruleAuditPojo.getModelIdLong());
        qFilter.and("status", "=", true);//启用的
        qFilter.and("bizctrlrange", "=", bizCtrlRangeId);
        qFilter.and("ruletype", "!=", "1");
        // 自己不用校验自己
        Long groupIdLong = ObjUtils.getLong(ruleAuditPojo.getModelPojo().getGroupIdString());
        qFilter.and("groupid", "!=", groupIdLong);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
        // 判定那些需要排除的规则
        ruleDtoList = ruleDtoList.stream().filter(ruleDto1 -> {
            if (CollectionUtils.isNotEmpty(excludedRuleIdLongSet)) {
                if (excludedRuleIdLongSet.contains(ruleDto1.getId())) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        // Rules sharing a number overwrite one another, so the last one in list order wins.
        for (RuleDto ruleDto : ruleDtoList) {
            // 左边成员
            allConditions.put(ruleDto.getNumber(), ruleDto.getLeftMembers());
        }
        return allConditions;
    }
}
