/*
 * Lists each kind of data that can quote dimension members, with an integer type from 1 to 23, the
 * entity its records are stored in and a localized label. getEnum turns a type back into its
 * constant, from which the entity and the label follow.
 */
package kd.epm.eb.common.enums.memberQuote;

import kd.epm.eb.common.enums.EnumLookup;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The kinds of data that quote (reference) dimension members, with the entity each is stored in.
 */
public enum MemberQuoteResourceEnum {

    /**
     * Types run without gaps from 1 to 23 in declaration order; getEnum resolves a constant by
     * this value, so changing a type changes which constant an existing value maps to.
     */
    BizRule(1, "eb_bizruleset", new MultiLangEnumBridge("业务规则", "MemberQuoteResourceEnum_0", "epm-eb-common")),
    Examine(2, "eb_examine", new MultiLangEnumBridge("勾稽关系", "MemberQuoteResourceEnum_1", "epm-eb-common")),
    /**
     * ControlSet uses entity eb_controlrule, whereas the constant named ControlRule uses
     * eb_dimmaterulebill; go by the entity number, not the constant name.
     */
    ControlSet(3, "eb_controlrule", new MultiLangEnumBridge("控制规则", "MemberQuoteResourceEnum_2", "epm-eb-common")),
    /**
     * Report shares eb_reportprocess with the preparing and submit triggers of TriggerEventEnum.
     */
    Report(4, "eb_reportprocess", new MultiLangEnumBridge("报表", "MemberQuoteResourceEnum_3", "epm-eb-common")),
    RollInit(5, "eb_rollconfig", new MultiLangEnumBridge("滚动配置", "MemberQuoteResourceEnum_4", "epm-eb-common")),
    DimView(6, "eb_dimensionview", new MultiLangEnumBridge("维度视图", "MemberQuoteResourceEnum_5", "epm-eb-common")),
    SchemeAssign(7, "eb_schemeassign", new MultiLangEnumBridge("方案分配", "MemberQuoteResourceEnum_6", "epm-eb-common")),
    ControlVersion(8, "eb_controlversion", new MultiLangEnumBridge("控制版本", "MemberQuoteResourceEnum_7", "epm-eb-common")),
    BusinessModel(9, "eb_businessmodel", new MultiLangEnumBridge("业务模型", "MemberQuoteResourceEnum_8", "epm-eb-common")),
    TaskRelease(10, "eb_tasksave", new MultiLangEnumBridge("任务下达", "MemberQuoteResourceEnum_9", "epm-eb-common")),
    Convert(11, "eb_currencyconvertschem", new MultiLangEnumBridge("折算方案", "MemberQuoteResourceEnum_10", "epm-eb-common")),
    Integration_Mapping(12, "eb_integration_map", new MultiLangEnumBridge("集成映射", "MemberQuoteResourceEnum_11", "epm-eb-common")),
    Template(13, "eb_templateentity", new MultiLangEnumBridge("模板", "MemberQuoteResourceEnum_12", "epm-eb-common")),
    /**
     * Account quotes point at the account member tree entity, the same entity
     * SysDimensionEnum.Account gives as its tree.
     */
    Account(14, "epm_accountmembertree", new MultiLangEnumBridge("科目", "MemberQuoteResourceEnum_13", "epm-eb-common")),
    ViewMember(15, "eb_viewmember", new MultiLangEnumBridge("视图成员", "MemberQuoteResourceEnum_14", "epm-eb-common")),
    CustomProperty(16, "epm_customproperty", new MultiLangEnumBridge("自定义属性", "MemberQuoteResourceEnum_15", "epm-eb-common")),
    RptScheme(17, "eb_rptscheme", new MultiLangEnumBridge("编报方案", "MemberQuoteResourceEnum_16", "epm-eb-common")),
    TemplateAssignOrg(18, "eb_templateorg", new MultiLangEnumBridge("模板分配组织", "MemberQuoteResourceEnum_17", "epm-eb-common")),
    ReceiveParam(19, "eb_receiveparameter", new MultiLangEnumBridge("接收参数", "MemberQuoteResourceEnum_18", "epm-eb-common")),
    ControlRule(20, "eb_dimmaterulebill", new MultiLangEnumBridge("控制规则匹配", "MemberQuoteResourceEnum_19", "epm-eb-common")),
    ControlMapping(21, "eb_membermapping", new MultiLangEnumBridge("控制映射", "MemberQuoteResourceEnum_20", "epm-eb-common")),
    ExecuteRuleCase(22, "eb_executecase", new MultiLangEnumBridge("执行方案", "MemberQuoteResourceEnum_21", "epm-eb-common")),
    TaskList(23, "eb_tasklist", new MultiLangEnumBridge("任务列表", "MemberQuoteResourceEnum_22", "epm-eb-common"));

    /**
     * type is the integer key getEnum matches; entityNumber names where records of this kind live.
     */
    private final int type;
    private final String entityNumber;
    private final MultiLangEnumBridge name;

    MemberQuoteResourceEnum(int type, String entityNumber, MultiLangEnumBridge name) {
        this.type = type;
        this.entityNumber = entityNumber;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The label is loaded through the bridge on each call and is not kept in the enum.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the integer type, e.g. 14 gives Account and 20 gives ControlRule.
     */
    public static MemberQuoteResourceEnum getEnum(int type) {
        return EnumLookup.find(values(), MemberQuoteResourceEnum::getType, type);
    }
}
