/*
 * Handles business rule set fields in data model import and export, with member references stored
 * as a DynamicInfoCollection. Import methods rewrite the current line's value in place by
 * remapping ids through DataModelImportGetNewValue and then re-serialising. On export, the rule's
 * usescope conditions are expanded through the model cache into member numbers grouped by
 * dimension key. getFormulaAcc then adds its results to the same map. The transCondition2NumberSet
 * overloads form a chain: the four-argument form fixes LeafFeature.ALL, and the string form parses
 * the JSON and calls the list form with includeLeaf false.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.utils.BizRuleGroup.bizRuleCommon;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

public class DMSpecialFeildBizruleSetOld {
    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

    /**
     * Holder class: it is initialised once, on the first getInstance call, so only one instance
     * exists.
     */
    private static class InnerClass {
        private static DMSpecialFeildBizruleSetOld instance = new DMSpecialFeildBizruleSetOld();
    }

    public static DMSpecialFeildBizruleSetOld getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so the holder's instance stays the only one.
     */
    private DMSpecialFeildBizruleSetOld() {
    }

    // 获取对应特殊字段值并转化，导入
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // A null or empty condition list leaves the value unchanged; otherwise only dimension ids
        // are remapped, and member numbers stay as they are.
        List<FormulaCondition> list =  RuleManageJsonUtil.getConditions2(value.toString());
        if (list == null || list.size() == 0) {
            return;
        }
        // 确认有数据后做处理
        for (FormulaCondition formula : list) {
            // The returned string must be numeric, or Long.valueOf throws NumberFormatException.
            formula.setDimension(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(formula.getDimension().toString() , "t_eb_dimension" ,globlaParams,innerParam)));
        }
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeValueAsString(list));
    }

    // 获取对应特殊字段值2并转化，导入
    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        /**{"eb_rptdisclosure":6,"eb_variable":69}**/
        Map<String, Long> periodoffsetMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        // An empty map passes and is written back without changes.
        if (periodoffsetMap == null) {
            return;
        }
        // 确认有数据后做处理
        for (Map.Entry<String,Long>  entry : periodoffsetMap.entrySet()) {
            // Keys are kept; each value is a period variable id, so in {"eb_variable":69} the 69
            // is replaced by the id returned for t_eb_periodvariable.
            entry.setValue(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),"t_eb_periodvariable",globlaParams,innerParam)));
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(periodoffsetMap));


    }

    // 获取对应特殊字段值3并转化，导入
    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        String strings = value.toString();
        // String.split drops trailing empty strings, so a value of only commas gives a zero-length
        // array and is left unchanged.
        String[] split = strings.split(",");
        if (split == null || split.length == 0) {
            return;
        }
        // 确认有数据后做处理
        for (int i = 0; i < split.length; i++) {
            // Each rule set id is replaced in place, so the joined result keeps the original
            // order.
            split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i],"t_eb_bizruleset",globlaParams,innerParam);
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));
    }

    // 获取对应特殊字段值4并转化，导入
    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Parses the value into a DynamicInfoCollection whose InfoObjects carry dimNum and id
        // properties.
        DynamicInfoCollection dynamicInfo = RuleManageJsonUtil.getDyInfoCollection(value.toString());
        if (dynamicInfo == null) {
            return;
        }
        // 确认有数据后做处理
        for (DynamicInfoCollection.InfoObject memb : dynamicInfo.getValues()){
            String memberTableName = "";
            // An unknown dimension number falls back to t_eb_structofdefined; no period variable
            // case is handled in this method.
            if (null == DataModelTransEnum.getEnumByNumber((String) memb.getValueByPropName("dimNum"))) {
                memberTableName = "t_eb_structofdefined";
            }else {
                memberTableName = DataModelTransEnum.getEnumByNumber((String) memb.getValueByPropName("dimNum")).getTableName();
            }
            // The new id is stored back as the string that getTargetValue returns.
            memb.setValueByPropName("id",DataModelImportGetNewValue.getInstance().getTargetValue((String) memb.getValueByPropName("id"),memberTableName,globlaParams,innerParam));
        }
        // Re-serialises the whole collection, with the edited ids, through RuleManageJsonUtil.
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeInfoAsString(dynamicInfo));
    }

    /// 获取对应特殊字段值并转化，导出
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {
        // Expands usescope into member numbers per dimension key, then lets getFormulaAcc add into
        // the same map.
        Map<String, Set<String>> dimMap = null;
        dimMap = new HashMap<>(16);
        String scopeString = obj.getString("usescope");
        // LeafFeature.ALL keeps every expanded member, whether leaf or not; the cache is the one
        // ModelCacheContext holds for this model.
        transCondition2NumberSet(scopeString, dimMap, modelId, ModelCacheContext.getOrCreate(modelId), LeafFeature.ALL);
        // 可能存在子业务规则，要处理
        DataModelExportService.getInstance().getFormulaAcc(dimMap, obj.getLong("id"), modelId);
        return null == dimMap ? new HashMap<>(16) : dimMap;
    }



    /**
     * 解析业务规则集条件,将单元规则公司映射,解析为条件集中对应的成员编码(Key:业务规则编码  Value:成员编码集合)</br>
     * 解析为条件集中对应的人员编码
     * @param conditonseri 业务规则json
     * @param outRef_memberMap 业务规则Key:业务规则编码  Value:成员编码集合
     * @return
     */
    public static void transCondition2NumberSet(String conditonseri, Map<String, Set<String>> outRef_memberMap, long modelid,
                                                IModelCacheHelper modelCache) {
        // Shortcut that keeps all members, leaf and non-leaf alike.
        transCondition2NumberSet(conditonseri, outRef_memberMap, modelid, modelCache, LeafFeature.ALL);
    }

    /**
     * 解析业务规则集条件,将单元规则公司映射,解析为条件集中对应的成员编码(Key:业务规则编码  Value:成员编码集合)</br>
     * 解析为条件集中对应的人员编码
     * @param conditonseri 业务规则json
     * @param outRef_memberMap 业务规则Key:业务规则编码  Value:成员编码集合
     * @param leafFeature 是否筛选底层，0-所有成员，1-底层-1非底层
     * @return
     */
    public static void transCondition2NumberSet(String conditonseri, Map<String, Set<String>> outRef_memberMap, long modelid,
                                                IModelCacheHelper modelCache, LeafFeature leafFeature) {
        // Null or empty JSON, a null output map or a model id of 0 leave the map untouched.
        if (conditonseri == null || conditonseri.isEmpty())
            return;

        if (outRef_memberMap == null || modelid == 0)
            return;

        // includeLeaf is passed as false, so each member condition keeps its own range.
        List<FormulaCondition> lists = RuleManageJsonUtil.getConditions2(conditonseri);
        transCondition2NumberSet(lists, outRef_memberMap, modelid, modelCache, leafFeature, false);
    }

    /**
     * 解析业务规则集条件,将单元规则公司映射,解析为条件集中对应的成员编码(Key:业务规则编码  Value:成员编码集合)</br>
     * 解析为条件集中对应的人员编码
     * @param conditons 业务规则FormulaCondition集合
     * @param outRef_memberMap 业务规则Key:业务规则编码  Value:成员编码集合
     * @param leafFeature 是否筛选底层，0-所有成员，1-底层-1非底层
     * @return
     */
    public static void transCondition2NumberSet(List<FormulaCondition> conditons, Map<String, Set<String>> outRef_memberMap, long modelid,
                                                IModelCacheHelper modelCache, LeafFeature leafFeature, boolean includeLeaf) {
        if (conditons == null || conditons.isEmpty())
            return;

        if (outRef_memberMap == null)
            return;
        // A null cache is replaced by the model's cache from ModelCacheContext; if that is still
        // null, nothing is collected.
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(modelid);
        }
        if (modelCache == null)
            return;
        // Supplies dimKeyTranslateLower, whose result is the key used in the output map.
        bizRuleCommon bzCommon = new bizRuleCommon(modelCache, modelid);
        for (FormulaCondition condition : conditons) {
            String dimensionNumber = condition.getDimensionNumber();
            // A condition without members adds nothing, not even an empty set for its dimension.
            if (condition.getMemberList() == null || condition.getMemberList().isEmpty())
                continue;
            // computeIfAbsent merges the members of several conditions on the same dimension key
            // into one set, which also drops duplicate numbers.
            Set<String> members = outRef_memberMap.computeIfAbsent(bzCommon.dimKeyTranslateLower(dimensionNumber), k -> new HashSet<>(16));
            for (MemberCondition memberCondition : condition.getMemberList()) {
                // includeLeaf forces the range "50" for every member condition; otherwise the
                // condition's own range string is used, and Integer.parseInt throws
                // NumberFormatException if that string is not numeric.
                String range = includeLeaf ? "50" : memberCondition.getRange();
                // The cache resolves the member number under this dimension and range into a list
                // of Member objects.
                List<Member> member = modelCache.getMember(dimensionNumber, memberCondition.getNumber(),
                        Integer.parseInt(range));
                Set<String> collect;
                // Only LeafFeature.LEAF filters to leaf members; any other value keeps all of
                // them.
                if (leafFeature == LeafFeature.LEAF)
                    collect = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                else
                    collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

                // Numbers from every member condition accumulate in the shared set for this
                // dimension.
                members.addAll(collect);
            }
        }
    }
}
