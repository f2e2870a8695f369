/*
 * Builds the localized budget-control messages. Each method loads one text by its own key in the
 * epm-eb-business project through ResManager, with the Chinese text as the default. The
 * no-argument methods return fixed texts; the others fill %1 and %2 through loadResFormat from the
 * given org, number, name, bill number or models.
 */
package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.model.BizModel;

/**
 * 预算控制的提示信息
 */
public class ResourceUtils {

    /**
     * Every key below is looked up in this resource project.
     */
    private static final String PROJECT = "epm-eb-business";

    public static String errorBizEntityNumber() {
        // Keys run from ResourceUtils_0 to ResourceUtils_23 in method order, each used once; a key
        // shared by two methods would give both the same translation.
        return ResManager.loadKDString("业务单据标识不能为空。", "ResourceUtils_0", PROJECT);
    }

    public static String errorBizId() {
        return ResManager.loadKDString("业务单据ID不能为空。", "ResourceUtils_1", PROJECT);
    }

    /**
     * Text: the budget system is empty or does not exist.
     */
    public static String errorBizModel() {
        return ResManager.loadKDString("预算体系不能为空或不存在。", "ResourceUtils_2", PROJECT);
    }

    public static String errorBizNumber() {
        return ResManager.loadKDString("业务单据编码不能为空。", "ResourceUtils_3", PROJECT);
    }

    public static String errorBizTimeProp() {
        return ResManager.loadKDString("业务日期字段的值不是日期。", "ResourceUtils_4", PROJECT);
    }

    public static String errorControlParameter() {
        return ResManager.loadKDString("预算控制参数不正确。", "ResourceUtils_5", PROJECT);
    }

    public static String errorDefaultBizOrgUnitProp() {
        return ResManager.loadKDString("业务组织字段不能是多选字段。", "ResourceUtils_6", PROJECT);
    }

    public static String errorDynamicObject() {
        return ResManager.loadKDString("业务单据数据不能为空。", "ResourceUtils_7", PROJECT);
    }

    public static String errorMappingId() {
        return ResManager.loadKDString("未找到映射的组织。", "ResourceUtils_8", PROJECT);
    }

    public static String errorOperation() {
        return ResManager.loadKDString("业务操作不能为空。", "ResourceUtils_9", PROJECT);
    }

    /**
     * Text: the current bill has no applicable budget control process.
     */
    public static String notControlProcess() {
        return ResManager.loadKDString("当前单据没有适用的预算控制流程。", "ResourceUtils_10", PROJECT);
    }

    public static String notControlVersion() {
        return ResManager.loadKDString("业务日期没有适用的控制版本。", "ResourceUtils_11", PROJECT);
    }

    public static String notDefaultBizOrgUnitProp() {
        return ResManager.loadKDString("业务单据的组织字段没有值或未登记。", "ResourceUtils_12", PROJECT);
    }

    public static String notDefaultBizTimeProp() {
        return ResManager.loadKDString("业务单据的日期字段没有值或未登记。", "ResourceUtils_13", PROJECT);
    }

    public static String notDimensionMapping() {
        return ResManager.loadKDString("维度匹配规则未设置该维度的单据字段。", "ResourceUtils_14", PROJECT);
    }

    /**
     * Text: no budget system and control version apply, or the control version has not set the
     * current org.
     */
    public static String notModelAndVersionOrSetOrg() {
        return ResManager.loadKDString("没有适用的预算体系和控制版本，或控制版本未设置当前组织。", "ResourceUtils_15", PROJECT);
    }

    /**
     * A null org is passed on as a null argument instead of being dereferenced.
     */
    public static String errorOrg(DynamicObject org) {
        return ResManager.loadResFormat("组织(%1)在预算组织架构中不存在。", "ResourceUtils_16", PROJECT, org == null ? null : org.getString("number"));
    }

    /**
     * Same text as the DynamicObject overload but under its own key, ResourceUtils_17, so the two
     * can be translated separately.
     */
    public static String errorOrg(String orgNumber) {
        return ResManager.loadResFormat("组织(%1)在预算组织架构中不存在。", "ResourceUtils_17", PROJECT, orgNumber);
    }

    /**
     * Arguments go number first and then name, so %1 is the number and %2 the name although the
     * parameters list name first: name Sales and number S01 give 组织(S01 Sales).
     */
    public static String errorOrgNumberAndName(String name, String number) {
        return ResManager.loadResFormat("组织(%1 %2)在预算组织架构中不存在。", "ResourceUtils_18", PROJECT, number, name);
    }

    public static String notDefaultBizProp(String entityNumber) {
        return ResManager.loadResFormat("业务单据(%1)未登记组织字段和日期字段。", "ResourceUtils_19", PROJECT, entityNumber);
    }

    /**
     * model must be non-null; its number fills %1, as in outOfBalanceByBg.
     */
    public static String notDefaultRule(BizModel model) {
        return ResManager.loadResFormat("预算体系(%1)没有默认控制规则。", "ResourceUtils_20", PROJECT, model.getNumber());
    }

    public static String outOfBalanceByBg(BizModel model) {
        return ResManager.loadResFormat("超出预算体系(%1)的可用预算：", "ResourceUtils_21", PROJECT, model.getNumber());
    }

    public static String requestBudget(String bizNo) {
        return ResManager.loadResFormat("单据(%1)预算申请完成。", "ResourceUtils_22", PROJECT, bizNo);
    }

    /**
     * Joins the numbers of all models with commas into %1 in the collection's iteration order:
     * models B1 and B2 give B1,B2, and an empty collection gives an empty list.
     */
    public static String existMoreModel(Collection<BizModel> models) {
        return ResManager.loadResFormat("找到多个适用的预算体系(%1)，请检查控制版本的组织范围。", "ResourceUtils_23", PROJECT, models.stream().map(BizModel::getNumber).collect(Collectors.joining(",")));
    }
}
