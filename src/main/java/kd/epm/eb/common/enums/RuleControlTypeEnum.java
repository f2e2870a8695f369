/*
 * Lists how a control rule checks amounts: per month, quarter, half year or year, or accumulated
 * by month or quarter. Each has a string code from "1" to "6" and a localized label.
 */
package kd.epm.eb.common.enums;

public enum RuleControlTypeEnum {

    CONTROL_MONTH("1", new MultiLangEnumBridge("按月控制", "RuleControlTypeEnum_0", "epm-eb-common")),
    CONTROL_QUARTER("2", new MultiLangEnumBridge("按季控制", "RuleControlTypeEnum_1", "epm-eb-common")),
    CONTROL_HALF_YEAR("3", new MultiLangEnumBridge("按半年控制", "RuleControlTypeEnum_2", "epm-eb-common")),
    CONTROL_YEAR("4", new MultiLangEnumBridge("按年控制", "RuleControlTypeEnum_3", "epm-eb-common")),
    TOTAL_MONTH("5", new MultiLangEnumBridge("按月累计控制", "RuleControlTypeEnum_4", "epm-eb-common")),
    TOTAL_QUARTER("6", new MultiLangEnumBridge("按季累计控制", "RuleControlTypeEnum_5", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    RuleControlTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the string code, so "1" gives CONTROL_MONTH; an int code must be made a string
     * first.
     */
    public static RuleControlTypeEnum valueOfIndex(String index) {
        return EnumLookup.find(values(), RuleControlTypeEnum::getIndex, index);
    }

    /**
     * Matches against the loaded label, so the name passed must equal what getName produces at the
     * time of the call.
     */
    public static RuleControlTypeEnum valueOfName(String name) {
        return EnumLookup.find(values(), RuleControlTypeEnum::getName, name);
    }
}
