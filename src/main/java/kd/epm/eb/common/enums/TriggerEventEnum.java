/*
 * Lists the places an examine runs from, each with a string code "1" to "4", a keyword, the form
 * it belongs to and a localized label. The two report-process triggers share the eb_reportprocess
 * form, so the form alone does not tell them apart, while the code or the keyword does.
 */
package kd.epm.eb.common.enums;

/**
 * Where an examine (cross-check) is run from.
 */
public enum TriggerEventEnum {

    PREPARING_CHECK("1", "preparing", "eb_reportprocess", new MultiLangEnumBridge("编制检查", "TriggerEventEnum_0", "epm-eb-common")),
    BUDGET_TABLE_SUBMIT("2", "submit", "eb_reportprocess", new MultiLangEnumBridge("预算表提交", "TriggerEventEnum_1", "epm-eb-common")),
    EXAMINE_CHECK("3", "examine", "eb_examinelist", new MultiLangEnumBridge("勾稽检查", "TriggerEventEnum_2", "epm-eb-common")),
    EXAMINE_PLAN_CHECK("4", "examineplan", "eb_examineplan", new MultiLangEnumBridge("勾稽方案检查", "TriggerEventEnum_3", "epm-eb-common"));

    private final String number;
    private final String keyword;
    private final String formId;
    private final MultiLangEnumBridge name;

    TriggerEventEnum(String number, String keyword, String formId, MultiLangEnumBridge name) {
        this.number = number;
        this.keyword = keyword;
        this.formId = formId;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the string code, e.g. "2" gives BUDGET_TABLE_SUBMIT; the keyword and the form are
     * not matched.
     */
    public static TriggerEventEnum getTriggerEventEnum(String number) {
        return EnumLookup.find(values(), TriggerEventEnum::getNumber, number);
    }
}
