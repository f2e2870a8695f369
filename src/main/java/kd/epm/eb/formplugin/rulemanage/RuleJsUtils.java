/*
 * Builds and checks the data behind a rule-editing page, where each rule row holds a scope made of
 * dimension ranges, an execution range and a list of formula items. The factory methods create an
 * empty model or row, preselect the Metric "Money" member and choose which execution ranges are
 * enabled. invokeCustom bumps the model version, fills in missing formula UUIDs and pushes the
 * object to the client control. Converter classes, found by reflection, turn rule functions into
 * formula items and back, and the static helpers convert account formula items to member records
 * and back. The audit helpers take a RuleAuditPojo (model cache, view map, model pojo) and throw
 * KDBizException with 1-based row numbers when a rule's scope is invalid, overlaps another row or
 * leaves a needed dimension unset.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers and no instance state; the shared logger is the single static field.
 */
public class RuleJsUtils {

    /**
     * Used by the two reflective converters to record the cause before rethrowing it as a business
     * exception.
     */
    private  static final Log log = LogFactory.getLog(RuleJsUtils.class);

    /**
     * Starts a new editing session with one empty rule row, and makes that row's generated id the
     * focused row so the client opens on it.
     */
    public static ModelPojo getEmptyModelPojo(Long modelId, long bizCtrlRangeIdLong, String currentDimNumberString) {
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManagePojo(new RuleManagePojo());
        RuleManageRowPojo emptyRuleManageRowPojo = getEmptyRuleManageRowPojo(modelId, bizCtrlRangeIdLong, currentDimNumberString);
        modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());
        // Collections.singletonList cannot be changed, so code that adds rows later has to set a
        // new list rather than call add on this one.
        modelPojo.setRuleManageRowPojoList(Collections.singletonList(emptyRuleManageRowPojo));
        return modelPojo;
    }

    /**
     * Builds a new enabled row with a fresh global id, an empty formula list and a scope that
     * already lists the Account and Metric dimensions, except the one the page is currently
     * editing. The execution-range options and the default choice depend on whether the
     * preselected Metric member has aggregation.
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong, long bizCtrlRangeIdLong, String currentDimNumberString) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleManageRowPojo.setEnableBoolean(true);
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        // The dimension being edited is left out of the scope, so editing Account yields only a
        // Metric range and editing Metric yields only an Account range.
        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            Dimension accountDimension = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(accountDimension.getId().toString());
            ruleRangePojo.setNameString(accountDimension.getName());
            ruleRangePojo.setNumberString(accountDimension.getNumber());
            // Marked necessary so the client treats these two dimensions as required scope
            // entries.
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
        }
        if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(metricDimension.getId().toString());
            ruleRangePojo.setNameString(metricDimension.getName());
            ruleRangePojo.setNumberString(metricDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);

            // 指标维度默认初始选择“金额”成员
            RuleRangMemberPojo monkeyRuleRangMemberPojo = getMetricMonkeyRuleRangMemberPojo(modelCache, bizCtrlRangeIdLong);
            if (monkeyRuleRangMemberPojo != null) {
                ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
                // 当该成员有汇总时，“执行范围”只可选“叶子成员”，置灰“（全部）”和“非叶子成员”
                if (Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())) {
                    ruleManageRowPojo.setExecuterangePojoList(getAggExecuterangePojoList());
                }
            }
        }

        // Fills in the default list only when the aggregation branch did not already set the
        // restricted one, so the restricted list is never overwritten.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())) {
            ruleManageRowPojo.setExecuterangePojoList(getExecuterangePojoList());
        }
        // 执行范围默认取第一个可用项
        ruleManageRowPojo.setExecuterangeString(defaultExecuterangeString(ruleManageRowPojo));

        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
        return ruleManageRowPojo;
    }

    /**
     * Looks up the Metric member named by PreMetricEnum.Money in the view that the business model
     * (bizCtrlRangeIdLong) uses for the Metric dimension, and wraps it as a scope member limited
     * to that member alone.
     */
    public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper iModelCacheHelper, Long bizCtrlRangeIdLong) {
        // A missing cache, a null range id or a range id of 0 all mean no view can be resolved, so
        // no default member is offered.
        if (iModelCacheHelper == null
            || bizCtrlRangeIdLong == null
            || bizCtrlRangeIdLong == 0L) {
            return null;
        }
        Dimension dimension = iModelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        if (dimension == null) {
            return null;
        }
        // The view id comes from the dataset mapping of the business model, so the same member
        // number can resolve differently in different business models.
        Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());
        Member member = iModelCacheHelper.getMember(dimension.getNumber(), viewIdLong, PreMetricEnum.Money.name());
        if (member == null) {
            return null;
        }

        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        // ONLY means the member itself, without descendants; the scope string stores the enum
        // index as text, which later code parses with Integer.parseInt.
        RangeEnum onlyRangeEnum = RangeEnum.ONLY;
        ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
        // This flag is what getEmptyRuleManageRowPojo checks to decide whether only LEAF may be
        // chosen.
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        return ruleRangMemberPojo;
    }

    /**
     * Every call builds new pojos in the fixed order ALL, LEAF, NOTLEAF, all enabled, keyed by the
     * LeafFeature name; callers may therefore change the entries without affecting other callers.
     */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        // 执行范围项 全部、叶子成员、非叶子成员,有序
        // 全部→LeafFeature.ALL.name()
        // 叶子成员→LeafFeature.LEAF.name()
        // 非叶子成员→LeafFeature.NOTLEAF.name()
        Map<String, ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>(3);

        ExecuterangePojo allExecuterangePojo = new ExecuterangePojo();
        allExecuterangePojo.setValueString(LeafFeature.ALL.name());
        allExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(allExecuterangePojo.getValueString(), allExecuterangePojo);

        ExecuterangePojo leafExecuterangePojo = new ExecuterangePojo();
        leafExecuterangePojo.setValueString(LeafFeature.LEAF.name());
        leafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(leafExecuterangePojo.getValueString(), leafExecuterangePojo);

        ExecuterangePojo noleafExecuterangePojo = new ExecuterangePojo();
        noleafExecuterangePojo.setValueString(LeafFeature.NOTLEAF.name());
        noleafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(noleafExecuterangePojo.getValueString(), noleafExecuterangePojo);
        return executerangePojoMap;
    }

    /**
     * Keeps the row's current execution range if it is still among the enabled options, otherwise
     * picks the first enabled option in list order, and returns null when the row, its options or
     * every enabled option is missing. Example: current "ALL" with the aggregated list (ALL and
     * NOTLEAF disabled) gives "LEAF"; current "NOTLEAF" with the full list stays "NOTLEAF".
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return null;
        }
        List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        // Disabled entries are removed before the check; if two entries share a value the first
        // one is kept, and LinkedHashMap keeps list order so "first" below means first in the
        // list.
        Map<String, ExecuterangePojo> executerangePojoMap = executerangePojoList.stream().filter(executerangePojo -> !Boolean.TRUE.equals(executerangePojo.getDisabledBoolean())).collect(Collectors.toMap(ExecuterangePojo::getValueString, executerangePojo -> executerangePojo, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        if (executerangePojoMap.containsKey(ruleManageRowPojo.getExecuterangeString())) {
            return ruleManageRowPojo.getExecuterangeString();
        }
        if (MapUtils.isEmpty(executerangePojoMap)) {
            return null;
        }
        Optional<Map.Entry<String, ExecuterangePojo>> firstEntryOptional = executerangePojoMap.entrySet().stream().findFirst();
        return firstEntryOptional.map(stringExecuterangePojoEntry -> stringExecuterangePojoEntry.getValue().getValueString()).orElse(null);
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * Relies on getExecuterangePojoMap returning new objects, so disabling ALL and NOTLEAF here
     * cannot affect lists handed out elsewhere.
     */
    public static List<ExecuterangePojo> getAggExecuterangePojoList() {
        Map<String, ExecuterangePojo> executerangePojoMap = getExecuterangePojoMap();
        executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
        executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
        return new ArrayList<>(executerangePojoMap.values());
    }

    /**
     * Makes the literal "=" text item that formula lists use as the separator between sides.
     */
    public static FormulaPojo getEqualsFormulaPojo() {
        FormulaPojo equalFormulaPojo = new FormulaPojo();
        equalFormulaPojo.setTypeString("text");
        equalFormulaPojo.setValueString("=");
        return equalFormulaPojo;
    }


    /**
     * Same as the keyed overload with a null key.
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString, Object endToFrontObject, String callbackEndMethodNameString) {
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, callbackEndMethodNameString);
    }

    /**
     * Wraps a call to a client-side method in an InvokePojo with a new UUID and sets it as the
     * control's data, which sends it to the client. When the call is "updateModelPojo" the model
     * is prepared first, so every update sent carries a higher version and every formula item
     * carries a UUID.
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String keyString, String frontMethodNameString, Object endToFrontObject, String callbackEndMethodNameString) {
        if ("updateModelPojo".equals(frontMethodNameString) && endToFrontObject instanceof ModelPojo) {
            ModelPojo modelPojo = (ModelPojo)endToFrontObject;
            // The version is kept as text; when it does not yield a Long the count starts from 0,
            // so the first update sends "1" and a model at "4" is sent as "5".
            Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
            if (versionLong == null) {
                versionLong = 0L;
            }
            modelPojo.setVersionString(ObjUtils.getString(versionLong + 1));

            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                    // Each row's formula tree gets UUIDs here, so items added on the server
                    // without one can still be told apart by the client.
                    setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
                }
            }
        }

        InvokePojo invokePojo = new InvokePojo();
        invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
        invokePojo.setKeyString(keyString);
        invokePojo.setFrontMethodNameString(frontMethodNameString);
        invokePojo.setEndToFrontObject(endToFrontObject);
        invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
        customControl.setData(invokePojo);
        return invokePojo;
    }

    /**
     * Gives a simple UUID to every formula item that has a blank one and descends into its
     * sub-formulas. An item that already has a UUID is skipped together with its whole subtree, so
     * children under an item with a UUID are not visited.
     */
    public static void setFormulaPojoUuidString(Collection<FormulaPojo> formulaPojoCollection) {
        if (CollectionUtils.isEmpty(formulaPojoCollection)) {
            return;
        }

        for (FormulaPojo formulaPojo : formulaPojoCollection) {
            if (StringUtils.isNotBlank(formulaPojo.getUuidString())) {
                continue;
            }
            formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            setFormulaPojoUuidString(formulaPojo.getSubFormulaPojoList());
        }
    }

    /**
     * Delegates to BusinessModelServiceHelper; its argument order is range id, dimension number,
     * model id, which is not the order of this method's parameters.
     */
    public static Long getViewId(Long modelId, Long bizCtrlRangeId, String dimNumber) {
        return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
    }

    /**
     * Turns a string into one text formula item per character; String.split("") yields single
     * characters, so "A+1" gives three items "A", "+", "1". Blank or null input gives an empty
     * list.
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(valueString)) {
            return formulaPojoList;
        }
        for (String itemString : valueString.split("")) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(itemString);
            formulaPojoList.add(formulaPojo);
        }
        return formulaPojoList;
    }

    /**
     * Makes a single text item holding the name as its value and carrying the number; a blank name
     * gives an empty list even when a number is given.
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String name, String number) {
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(name)) {
            return formulaPojoList;
        }

        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("text");
        formulaPojo.setValueString(name);
        formulaPojo.setNumberString(number);
        formulaPojoList.add(formulaPojo);
        return formulaPojoList;
    }

    /**
     * Chooses options from the row's Metric member alone, with no current selection taken into
     * account.
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, RuleCachePojo ruleCachePojo) {
        return getExecuterangePojoList(ruleManageRowPojo, ruleCachePojo, null);
    }

    /**
     * When a current selection is given, any value other than LEAF returns the full list, and LEAF
     * falls back to the Metric check through the two-argument overload, whose null selection leads
     * to the lookup below. With no selection the Metric member's aggregation decides: aggregated
     * gives the list with only LEAF enabled, anything else (no member number, member not found)
     * gives the full list.
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, RuleCachePojo ruleCachePojo, String executerangeString) {
        // 指标成员有汇总时只可选“叶子成员”，否则三项均可选
        if (StringUtils.isNotBlank(executerangeString)) {
            if (!LeafFeature.LEAF.name().equals(executerangeString)) {
                return getExecuterangePojoList();
            }
            return getExecuterangePojoList(ruleManageRowPojo, ruleCachePojo);
        }
        // Reads the member from the formula when the page edits the Metric dimension and from the
        // row's Metric scope range otherwise.
        String metricDimMemberNumberString = getMetricDimMemberNumberString(ruleManageRowPojo, ruleCachePojo.getDimNumberString());
        if (StringUtils.isBlank(metricDimMemberNumberString)) {
            return getExecuterangePojoList();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCachePojo.getModelIdLong());
        // The Metric member is looked up in the view the business model uses for Metric; a model
        // with no Metric entry in this map passes a null view id to the lookup.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCachePojo.getBizCtrlRangeIdLong());
        String metricDimnumber = SysDimensionEnum.Metric.getNumber();
        Member member = modelCache.getMember(metricDimnumber, viewMap.get(metricDimnumber), metricDimMemberNumberString);
        if (member != null && member.hasAgg()) {
            return getAggExecuterangePojoList();
        } else {
            return getExecuterangePojoList();
        }
    }

    /**
     * 获取指标维度成员编码
     * @param ruleManageRowPojo
     * @param currentDimNumberString
     * @return
     */
    public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo, String currentDimNumberString) {
        if (SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return null;
            }
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            if (formulaPojo != null && "member".equals(formulaPojo.getTypeString())) {
                return formulaPojo.getNumberString();
            }
            return null;
        }
        // For other dimensions the first range whose number is Metric is used, and then the first
        // member listed in it; later Metric members are ignored.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        if (CollectionUtils.isEmpty(ruleRangePojoList)) {
            return null;
        }
        Optional<RuleRangePojo> metricRuleRangePojoOptional = ruleRangePojoList.stream().filter(ruleRangePojo -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())).findFirst();
        if (!metricRuleRangePojoOptional.isPresent()) {
            return null;
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = metricRuleRangePojoOptional.get().getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }
        return ruleRangMemberPojoList.get(0).getNumberString();
    }


    /**
     * Converts a rule function into its formula item through a class found by name,
     * kd.epm.eb.formplugin.rulemanage.functionEdit.convert.<shortName>FunctionConvert, where
     * shortName comes from the RuleFunctionEnum entry matching the function name. That class needs
     * a public no-argument constructor and a public convertToFormulaPojo(IModelCacheHelper,
     * IRuleFunction) method.
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {

        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object returnz = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo) returnz;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Reverse of ruleFunctionToFunctionFormulaPojo: the formula item's tool enum key names the
     * function, and the same converter class must offer convertToFunction(IModelCacheHelper,
     * FormulaPojo).
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {

        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class, FormulaPojo.class);
            Object returnz = method.invoke(instance, modelCache, formulaPojo);
            return (IRuleFunction) returnz;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 科目成员及对应维度成员转换为对应的函数公式pojo
     * 科目成员为主成员,每个FormulaPojo仅存放一条主成员主记录
     * memberKey映射为FormulaPojo的keyString
     * @param accountMemberPojo 科目成员
     * @return
     */
    public static FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        // Each call gets a new simple UUID, so converting the same member record twice gives two
        // distinct items.
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        // The client calls this method when the item is clicked, and that opens the member-range
        // view.
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        // Members are looked up by dimension number and member number, so every referenced member
        // has to exist in the cache.
        for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
            Member member = modelCacheHelper.getMember(refDimMember.getDimNumber(), refDimMember.getNumber());
            // The Account member becomes the item's main member and sets its id, display value and
            // number; if several Account entries are present, the last one decides these fields.
            if(SysDimensionEnum.Account.getNumber().equals(refDimMember.getDimNumber())){
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setValueString(member.getName());
                accountFormulaPojo.setNumberString(member.getNumber());
            } else {
                // Each non-Account member is kept only as id, dimension and number; names are not
                // stored and are looked up again in toFormulaMemberPojo.
                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setMemberIdString(member.getId().toString());
                formulaMembPojo.setDimNumber(refDimMember.getDimNumber());
                formulaMembPojo.setNumberString(member.getNumber());
                notMainMemberList.add(formulaMembPojo);
            }
        }
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * 函数公式pojo转换为科目成员及对应维度成员
     * @param accountFormulaPojo 函数公式pojo
     * @return
     */
    public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper,FormulaPojo accountFormulaPojo) {
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);
        String mainMemberNumber = accountFormulaPojo.getNumberString();

        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), mainMemberNumber);
        // The main member id is taken from the Account member, so the item's number has to name an
        // existing Account member.
        accountMemberPojo.setMainDimMemberId(accountMember.getId());


        DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
        accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
        accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
        accountDimMemberPojo.setId(accountMember.getId());
        accountDimMemberPojo.setNumber(accountMember.getNumber());
        accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
        accountDimMemberPojo.setName(accountMember.getName());
        refDimMembers.add(accountDimMemberPojo);

        // The non-main list is looped over without a null check, so items passed here need a list,
        // even an empty one.
        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), Convert.toLong(formulaMembPojo.getMemberIdString()));
            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(formulaMembPojo.getDimNumber());
            dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            refDimMembers.add(dimMemberPojo);
        }
        return accountMemberPojo;
    }

    /**
     * 探测适用范围中是否包含非叶子节点
     * @param ruleRangePojoList 规则范围
     * @return 是否包含非叶子节点
     */
    public static boolean getIncludeNotLeafMemberBoolean(List<RuleRangePojo> ruleRangePojoList, RuleAuditPojo ruleAuditPojo) {
        for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            // 找出自定义属性成员
            List<RuleRangMemberPojo> propRangeMemberPojoList = ruleRangMemberPojoList.stream().filter(ruleRangMemberPojo -> Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())).collect(Collectors.toList());
            for (RuleRangMemberPojo parentPropRuleRangMemberPojo : propRangeMemberPojoList) {
                // A property with no values adds nothing and lets the scan go on.
                List<RuleRangMemberPojo> propRuleRangMemberPojoList = parentPropRuleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                if (CollectionUtils.isNotEmpty(propRuleRangMemberPojoList)) {
                    for (RuleRangMemberPojo propRuleRangMemberPojo : propRuleRangMemberPojoList) {
                        if (Boolean.FALSE.equals(propRuleRangMemberPojo.getLeafBoolean())) {
                            return true;
                        }
                    }
                }
            }

            // 剔除自定义属性的普通成员列表才是真正的根成员
            Collection<RuleRangMemberPojo> realRuleRangMemberPojoList = CollectionUtils.removeAll(ruleRangMemberPojoList, propRangeMemberPojoList);
            for (RuleRangMemberPojo ruleRangMemberPojo : realRuleRangMemberPojoList) {

                // The scope string is the RangeEnum index stored as text, for example the ONLY
                // index set by getMetricMonkeyRuleRangMemberPojo; text that is not a number makes
                // parseInt throw NumberFormatException.
                List<Member> memberList = ruleAuditPojo.getiModelCacheHelper().getMember(ruleRangePojo.getNumberString(), ruleAuditPojo.getViewMap().get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString(), Integer.parseInt(ruleRangMemberPojo.getScopeString()));
                for (Member member : memberList) {
                    if (member != null && Boolean.FALSE.equals(member.isLeaf())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 范围中必须包含叶子节点
     */
    public static void includeLeafMemberBoolean(List<RuleRangePojo> ruleRangePojoList, int ruleManageRowPojoIndexInt, RuleAuditPojo ruleAuditPojo) {
        // Every scope range must contain at least one leaf; the first range that does not stops
        // the check with an error naming it and the 1-based row number (index 0 is row 1).
        for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            if(!includeLeafMemberBoolean(ruleRangePojo,ruleAuditPojo)){
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时适用范围需包含明细成员，错误项：%2", "RuleErrorInfo_12", "epm-eb-formplugin",
                        ruleManageRowPojoIndexInt + 1,
                        StrUtils.format("{}", ruleRangePojo.getNameString())));
            }
        }

    }
    /**
     * Returns true as soon as a leaf is found: a property value whose leaf flag is exactly TRUE,
     * or a plain member whose expansion by scope contains a leaf. Variable members are first
     * resolved to real member numbers through ReportVarUtil and then each is expanded.
     */
    public static boolean includeLeafMemberBoolean(RuleRangePojo ruleRangePojo, RuleAuditPojo ruleAuditPojo) {
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            // 找出自定义属性成员
            List<RuleRangMemberPojo> propRangeMemberPojoList = ruleRangMemberPojoList.stream().filter(ruleRangMemberPojo -> Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())).collect(Collectors.toList());
            for (RuleRangMemberPojo parentPropRuleRangMemberPojo : propRangeMemberPojoList) {
                List<RuleRangMemberPojo> propRuleRangMemberPojoList = parentPropRuleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                // Properties with no values are passed over here and are not reported as errors.
                if(CollectionUtils.isEmpty(propRuleRangMemberPojoList)){
                    continue;
                }
                for (RuleRangMemberPojo propRuleRangMemberPojo : propRuleRangMemberPojoList) {
                    if (Boolean.TRUE.equals(propRuleRangMemberPojo.getLeafBoolean())) {
                        return true;
                    }
                }
            }

            // 剔除自定义属性的普通成员列表才是真正的根成员
            Collection<RuleRangMemberPojo> realRuleRangMemberPojoList = CollectionUtils.removeAll(ruleRangMemberPojoList, propRangeMemberPojoList);
            for (RuleRangMemberPojo ruleRangMemberPojo : realRuleRangMemberPojoList) {
                String dimMemberNumber = "";

                List<Member> memberList = new ArrayList<>(16);
                if(ruleRangMemberPojo.getVariable()) {
                    // Variable values are loaded again for each variable member; an unassigned
                    // variable makes the resolver use the prepared message naming the rule number,
                    // or an empty name if the audit has none.
                    Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), ruleAuditPojo.getModelIdLong());
                    String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", ruleAuditPojo.getNumber() == null ? "" : ruleAuditPojo.getNumber());
                    Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleAuditPojo.getModelIdLong(), ruleRangMemberPojo.getNumberString(), ruleRangePojo.getNumberString(), varValues, msg);
                    for (String member : memberNumbers) {
                        List<Member> member1 = ruleAuditPojo.getiModelCacheHelper().getMember(ruleRangePojo.getNumberString(), ruleAuditPojo.getViewMap().get(ruleRangePojo.getNumberString()), member, Integer.parseInt(ruleRangMemberPojo.getScopeString()));
                        memberList.addAll(member1);
                    }
                } else {
                    dimMemberNumber = ruleRangMemberPojo.getNumberString();
                    // Here the plain member's own number is expanded by its scope, the same as in
                    // getIncludeNotLeafMemberBoolean.
                    memberList = ruleAuditPojo.getiModelCacheHelper().getMember(ruleRangePojo.getNumberString(), ruleAuditPojo.getViewMap().get(ruleRangePojo.getNumberString()), dimMemberNumber, Integer.parseInt(ruleRangMemberPojo.getScopeString()));
                }
                for (Member member : memberList) {
                    if (member != null && member.isLeaf()) {
                        return true;
                    }
                }
            }

        return false;
    }

    /**
     *重新组织自定义属性成员
     * @param ruleRangePojoList 范围pojo
     */
    public static void reorganizePropValueRuleRangMemberPojoList(List<RuleRangePojo> ruleRangePojoList, int ruleManageRowPojoIndexInt) {
        reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, null, ruleManageRowPojoIndexInt);
    }

    /**
     *重新组织自定义属性成员
     * @param ruleRangePojoList 范围pojo
     * @param leafFeature 成员类型
     */
    public static void reorganizePropValueRuleRangMemberPojoList(List<RuleRangePojo> ruleRangePojoList, LeafFeature leafFeature, int ruleManageRowPojoIndexInt) {
        for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            // Null ranges and ranges with no members are left as they are.
            if (ruleRangePojo == null) {
                continue;
            }

            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                continue;
            }

            ruleRangMemberPojoList = ruleRangMemberPojoList.stream().filter(ruleRangMemberPojo -> {
                if (ruleRangMemberPojo == null) {
                    return false;
                }
                if (!Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                    return true;
                }

                List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = ruleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                    // An empty property is an error before any filtering; the message names the
                    // property's parent entry and the property as "parent.name", so
                    // getPropRuleRangMemberPojo must not be null here.
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性未包含任何成员，请检查", "RuleErrorInfo_20", "epm-eb-formplugin",
                        ruleManageRowPojoIndexInt + 1,
                        ruleRangePojo.getNameString(),
                        ruleRangMemberPojo.getPropRuleRangMemberPojo().getNameString() + "." + ruleRangMemberPojo.getNameString()));
                }

                propValueRuleRangMemberPojoList = propValueRuleRangMemberPojoList.stream().filter(propValueRuleRangMemberPojo -> {
                    if (propValueRuleRangMemberPojo == null) {
                        return false;
                    }
                    if (LeafFeature.LEAF.equals(leafFeature) && !Boolean.TRUE.equals(propValueRuleRangMemberPojo.getLeafBoolean())) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
                //如果为空，怎不展示
                if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                    return false;
                }
                // 只是取出自定义属性下满足筛选成员类别要求的成员列表
                ruleRangMemberPojo.setPropValueRuleRangMemberPojoList(propValueRuleRangMemberPojoList);
                return true;
            }).collect(Collectors.toList());

            // The range gets a new list; entries removed by the filter are no longer reachable
            // through this range.
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
        }
    }

    /**
     *
     * 判断适用范围是否有重复
     */
    public static void checkScopeOfApplication(RuleAuditPojo ruleAuditPojo) {
        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        List<Map<String, Set<String>>> ruleScopeOfApplicationDimensionAndMemberSetNumberMapList = new ArrayList<>(16);
        // The list is stored on the audit pojo before it is filled, so the pojo holds the same
        // list that the loop below adds to.
        ruleAuditPojo.setRuleScopeOfApplicationDimensionAndMemberSetNumberMapList(ruleScopeOfApplicationDimensionAndMemberSetNumberMapList);
        // Variable values for rule processing are loaded once and reused for every BudgetPeriod
        // variable below.
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), ruleAuditPojo.getModelIdLong());

        for (RuleManageRowPojo ruleManageRowPojo : modelPojo.getRuleManageRowPojoList()) {
            Map<String, Set<String>> ruleManageRowMap = new LinkedHashMap<>(16);
            // A map is added for every row, even skipped ones, so list index i always matches row
            // index i in the comparison; disabled rows and rows with no scope keep an empty map,
            // which the comparison skips.
            ruleScopeOfApplicationDimensionAndMemberSetNumberMapList.add(ruleManageRowMap);
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getRuleRangePojoList()) || !Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                continue;
            }


            /**
             * 1、值处理  组成规则适用范围的维度及成员集合Map
             */
            String executerangeString = ruleManageRowPojo.getExecuterangeString();
            // An execution range that is not a LeafFeature name gives null, and then no leaf
            // filtering is done.
            LeafFeature leafFeature = EnumUtils.getEnum(LeafFeature.class, executerangeString);
            for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                Set<String> memberNumberStringSet = new LinkedHashSet<>(16);
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // A custom property adds its value members' numbers without expanding them.
                    if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = ruleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                        if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                            continue;
                        }
                        for (RuleRangMemberPojo propValueRuleRangMemberPojo : propValueRuleRangMemberPojoList) {
                            memberNumberStringSet.add(propValueRuleRangMemberPojo.getNumberString());
                        }
                    } else {
                        // Variables are resolved only in the BudgetPeriod dimension; a variable
                        // member in another dimension is expanded by its stored number like a
                        // plain member.
                        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(ruleRangePojo.getNumberString()) && ruleRangMemberPojo.getVariable()) {
                            String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", ruleAuditPojo.getNumber() == null ? "" : ruleAuditPojo.getNumber());
                            Set<String> realDimByVar = ReportVarUtil.getRealDimByVar(ruleAuditPojo.getModelIdLong(), ruleRangMemberPojo.getNumberString(), ruleRangePojo.getNumberString(), varValues, msg);
                            for(String memberNumber : realDimByVar){
                                List<Member> memberList = ruleAuditPojo.getiModelCacheHelper().getMember(ruleRangePojo.getNumberString(), ruleAuditPojo.getViewMap().get(ruleRangePojo.getNumberString()), memberNumber, Integer.parseInt(ruleRangMemberPojo.getScopeString()));
                                if (CollectionUtils.isEmpty(memberList)) {
                                    continue;
                                }
                                memberNumberStringSet.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            };
                        } else {
                            List<Member> memberList = ruleAuditPojo.getiModelCacheHelper().getMember(ruleRangePojo.getNumberString(), ruleAuditPojo.getViewMap().get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString(), Integer.parseInt(ruleRangMemberPojo.getScopeString()));
                            if (CollectionUtils.isEmpty(memberList)) {
                                continue;
                            }
                            memberNumberStringSet.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        }
                    }
                }

                // Dimensions that end up with no members are left out of the row's map, so they
                // never count as shared dimensions below.
                if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                    continue;
                }
                // Under LEAF every number is checked in the cache and only existing leaf members
                // remain; the result is an unordered set. NOTLEAF and ALL keep every member.
                if (LeafFeature.LEAF.equals(leafFeature)) {
                    memberNumberStringSet = memberNumberStringSet.stream().filter(memberNumberString -> {
                        Member member = ruleAuditPojo.getiModelCacheHelper().getMember(ruleRangePojo.getNumberString(), ruleAuditPojo.getViewMap().get(ruleRangePojo.getNumberString()), memberNumberString);
                        return member != null && member.isLeaf();
                    }).collect(Collectors.toSet());
                }

                if (CollectionUtils.isNotEmpty(memberNumberStringSet)) {
                    ruleManageRowMap.put(ruleRangePojo.getNumberString(), memberNumberStringSet);
                }
            }
        }

        // 所有的规则依次比较
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // Starts at the second row and compares each row with every row before it, so each pair is
        // checked once and the error names the earlier row first.
        for (int i = 1; i < ruleScopeOfApplicationDimensionAndMemberSetNumberMapList.size(); i++) {
            Map<String, Set<String>> ruleManageRowMap = ruleScopeOfApplicationDimensionAndMemberSetNumberMapList.get(i);
            if (MapUtils.isEmpty(ruleManageRowMap)) {
                continue;
            }

            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            Set<String> ruleAuditPojoNumberStringSet = ruleManageRowMap.keySet();
            for (int j = 0; j < i; j++) {
                Map<String, Set<String>> previousRuleManageRowMap = ruleScopeOfApplicationDimensionAndMemberSetNumberMapList.get(j);
                if (MapUtils.isEmpty(previousRuleManageRowMap)) {
                    continue;
                }
                // 检查值找出相同的维度
                //前面规则适用范围维度取交集，然后进行成员比较，交集后均有成员，表明判断属于范围重复
                Collection<String> ruleAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(ruleAuditPojoNumberStringSet, previousRuleManageRowMap.keySet());
                if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                    continue;
                }
                RuleManageRowPojo previousRuleManageRowPojo = ruleManageRowPojoList.get(j);
                // A LEAF row and a NOTLEAF row never overlap whatever their members are, because
                // one covers only leaves and the other only non-leaves. ALL paired with either
                // still gets compared.
                if (LeafFeature.LEAF.name().equals(ruleManageRowPojo.getExecuterangeString()) && LeafFeature.NOTLEAF.name().equals(previousRuleManageRowPojo.getExecuterangeString())
                    || LeafFeature.NOTLEAF.name().equals(ruleManageRowPojo.getExecuterangeString()) && LeafFeature.LEAF.name().equals(previousRuleManageRowPojo.getExecuterangeString())) {
                    continue;
                }

                // Two rows overlap unless some shared dimension has no member in common. Example:
                // row 1 Account {A1, A2}, Entity {E1} and row 2 Account {A2}, Entity {E1} share A2
                // and E1, so the check fails with rows 1 and 2; with row 2 Entity {E2} the Entity
                // intersection is empty and the pair passes.
                boolean existEmptyMemberNumberStringIntersectionSet = false;
                // 以前维度取交集，一个维度相交成员元素如为空，则适用范围不重复，校验通过
                for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                    Set<String> memberNumberStringSet = ruleManageRowMap.get(ruleAuditPojoNumberString);
                    Set<String> previosMemberNumberStringSet = previousRuleManageRowMap.get(ruleAuditPojoNumberString);
                    if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previosMemberNumberStringSet)) {
                        continue;
                    }
                    Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet, previosMemberNumberStringSet);
                    if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                        existEmptyMemberNumberStringIntersectionSet = true;
                        break;
                    }
                }
                if (!existEmptyMemberNumberStringIntersectionSet) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行与第%2行的适用范围重复，请检查。", "RuleErrorInfo_14", "epm-eb-formplugin",
                            j + 1,
                            i + 1));
                }
            }
        }
    }

    /**
     * Returns the id of the first Account member in the row's scope when every listed Account
     * member belongs to the same dataset; a missing Account range, an empty member list or a
     * second dataset gives null.
     */
    public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo, IModelCacheHelper iModelCacheHelper){
        List<RuleRangePojo> executerangePojoList = currentRowPojo.getRuleRangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        Optional<RuleRangePojo> accountRuleRangePojoOptional = executerangePojoList.stream()
                .filter(executerangePojo -> executerangePojo != null && SysDimensionEnum.Account.getNumber().equals(executerangePojo.getNumberString())).findFirst();
        if (!accountRuleRangePojoOptional.isPresent()) {
            return null;
        }
        RuleRangePojo ruleRangePojo = accountRuleRangePojoOptional.get();
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
            // Members are found by number, so a number the cache does not know leaves
            // accountMember null and the next line throws NullPointerException.
            Member accountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
            Long itemDatasetIdLong = accountMember.getDatasetId();
            // The first member fixes the dataset to compare against and the id to return; later
            // members are only compared against that dataset.
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
                continue;
            }
            if (!datasetIdLong.equals(itemDatasetIdLong)) {
                return null;
            }
        }
        return accountMemberIdLong;
    }

    /**
     * Strict form of getLeftAccountId: it throws a business error instead of returning null. It
     * returns null only when the given row is not in the model, matched by id string.
     */
    public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo,RuleManageRowPojo currentRowPojo,IModelCacheHelper iModelCacheHelper){

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        Integer ruleManageRowPojoIndexInteger = null;
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            // The row's position is needed only for the 1-based row number in the error messages.
            if (currentRowPojo.getIdString().equals(ruleManageRowPojoList.get(i).getIdString())) {
                ruleManageRowPojoIndexInteger = i;
                break;
            }
        }
        if (ruleManageRowPojoIndexInteger == null) {
            return null;
        }

        List<RuleRangePojo> executerangePojoList = currentRowPojo.getRuleRangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            // No scope ranges at all gets its own message; a missing Account range and an Account
            // range with no members share the next message.
            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_7", "epm-eb-formplugin",
                    ruleManageRowPojoIndexInteger + 1));
        }
        Optional<RuleRangePojo> accountRuleRangePojoOptional = executerangePojoList.stream()
                .filter(executerangePojo -> executerangePojo != null && SysDimensionEnum.Account.getNumber().equals(executerangePojo.getNumberString())).findFirst();
        if (!accountRuleRangePojoOptional.isPresent()) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择", "RuleErrorInfo_2", "epm-eb-formplugin",
                    ruleManageRowPojoIndexInteger + 1));
        }
        RuleRangePojo ruleRangePojo = accountRuleRangePojoOptional.get();
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择", "RuleErrorInfo_2", "epm-eb-formplugin",
                    ruleManageRowPojoIndexInteger + 1));
        }
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
            Member accountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
            Long itemDatasetIdLong = accountMember.getDatasetId();
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
                continue;
            }
            // Example: Account members A1 and A2 in dataset 10 and A3 in dataset 20 fail at A3;
            // when all are in dataset 10, A1's id is returned.
            if (!datasetIdLong.equals(itemDatasetIdLong)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleErrorInfo_15", "epm-eb-formplugin",
                        ruleManageRowPojoIndexInteger + 1));
            }
        }
        return accountMemberIdLong;
    }

    /**
     *当前维度是否是科目维度:
     *是，直接返回;
     *不是，逐行检查启用的规则
     *
     * 公式内，或者左微内科目主成员，所属数据范围下，维度成员：另一侧科目成员所属数据集有此维度，知道了此维度但是该维度没有选成员，需要报错提示
     *
     */
    public static void checkScopeOfMember(RuleAuditPojo ruleAuditPojo) {

        String dimensionNumberString = ruleAuditPojo.getDimensionNumberString();
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
            return;
        }

        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (!Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Rows with two items or fewer are skipped, and the item loop below starts at index 2,
            // so the first two items are never checked.
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                continue;
            }

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            Optional<RuleRangePojo> accountRuleRangePojoOptional = ruleRangePojoList.stream().filter(ruleRangePojo -> ruleRangePojo != null && SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())).findFirst();
            if (accountRuleRangePojoOptional.isPresent()) {
                // The first Account member in the scope is the main member; an Account range with
                // an empty member list would make get(0) throw IndexOutOfBoundsException.
                RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojoOptional.get().getRuleRangMemberPojoList().get(0);
                Member mainAccountMember = ruleAuditPojo.getiModelCacheHelper().getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
                // The dimension set comes from the main member's dataset; toMap throws
                // IllegalStateException if the service returns two dimensions with the same
                // number.
                Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance().listDimensionByAccountId(mainAccountMember.getId(), ruleAuditPojo.getModelIdLong()).stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));

                Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
                Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();
                for (int j = 2; j < formulaPojoList.size(); j++) {
                    FormulaPojo formulaPojo = formulaPojoList.get(j);
                    if (!"member".equals(formulaPojo.getTypeString())) {
                        continue;
                    }
                    List<FormulaMembPojo> notMainFormulaMembPojoList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainFormulaMembPojoList)) {
                        continue;
                    }
                    // Only items whose non-main members include an Account member are checked; an
                    // item without one uses the main member's dataset and has nothing to compare.
                    Optional<FormulaMembPojo> accountFormulaMembPojoOptional = notMainFormulaMembPojoList.stream().filter(formulaMembPojo -> formulaMembPojo != null && SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())).findFirst();
                    if (!accountFormulaMembPojoOptional.isPresent()) {
                        continue;
                    }
                    FormulaMembPojo accountFormulaMembPojo = accountFormulaMembPojoOptional.get();
                    Member notMainAccountMember = ruleAuditPojo.getiModelCacheHelper().getMember(SysDimensionEnum.Account.getNumber(), ObjUtils.getLong(accountFormulaMembPojo.getMemberIdString()));
                    Long notMainMemberDatasetIdLong = notMainAccountMember.getDatasetId();
                    // An item whose Account member is in the same dataset as the main member has
                    // the same dimensions, so it needs no check.
                    if (leftMemberDatasetIdLong.equals(notMainMemberDatasetIdLong)) {
                        continue;
                    }
                    Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance().listDimensionByAccountId(notMainAccountMember.getId(), ruleAuditPojo.getModelIdLong()).stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
                    Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
                    // Example: main side {Account, Entity, Period} and item side {Account, Entity,
                    // Product} give intersection {Account, Entity}; Product must be among the
                    // item's non-main members and Period must have members in the row's scope.
                    Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);
                    // 右侧维度有部分不在左侧维度集合中
                    if (notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
                        Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);
                        // Collects the item's settings for dimensions found only on its side; two
                        // entries with the same dimension number would make toMap throw
                        // IllegalStateException.
                        Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = notMainFormulaMembPojoList.stream().filter(notMainFormulaMembPojo -> notMainFormulaMembPojo != null && subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber())).collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo -> notMainFormulaMembPojo));
                        if (subtractNumberStringSet.size() != subtractFormulaMembPojoMap.size()) {
                            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractFormulaMembPojoMap.keySet());
                            // Missing dimensions are listed as "Name(number)", sorted and joined
                            // with commas, so the message does not depend on map order.
                            String dimensionString = notMainDimensionMap.entrySet().stream()
                                .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                                .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                .sorted().collect(Collectors.joining(","));
                            String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(), formulaPojo.getNumberString());
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则中右等式“%2”成员范围未设置“%3”，请设置。", "RuleErrorInfo_18", "epm-eb-formplugin",
                                    i + 1, formulaPojoString, dimensionString));
                        }
                    }
                    //右侧科目维度有新增维度或者原有维度无成员
                    if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
                        // Dimensions found only on the main member's side have to be covered by
                        // the row's own scope, and a range counts only when it has at least one
                        // member.
                        Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);
                        Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleRangePojoList.stream()
                            .filter(ruleRangePojo -> ruleRangePojo != null && subtractNumberStringSet.contains(ruleRangePojo.getNumberString()) && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList()))
                            .collect(Collectors.toMap(RuleRangePojo::getNumberString, ruleRangePojo -> ruleRangePojo));
                        if (subtractRuleRangePojoMap.size() != subtractNumberStringSet.size()) {
                            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());
                            String dimensionString = leftDimensionMap.entrySet().stream()
                                .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                                .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                .sorted().collect(Collectors.joining(","));
                            // Reports the row number and the sorted list of scope dimensions that
                            // still need members; the check stops at the first such item.
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则中适用范围未设置“%2”，请设置。", "RuleErrorInfo_19", "epm-eb-formplugin", i + 1, dimensionString));
                        }
                    }
                }

            }
        }
    }
}
