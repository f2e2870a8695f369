/*
 * Lists the period levels a rule goes down to, month, quarter or half year, keyed by codes "1" to
 * "3" with a localized label.
 */
package kd.epm.eb.common.enums;

public enum RulePeriodClassifyEnum {

    IS_DETAIL_TO_MONTH("1", new MultiLangEnumBridge("明细到月", "RulePeriodClassifyEnum_0", "epm-eb-common")),
    IS_DETAIL_TO_QUARTER("2", new MultiLangEnumBridge("明细到季", "RulePeriodClassifyEnum_1", "epm-eb-common")),
    IS_DETAIL_TO_HALF_YEAR("3", new MultiLangEnumBridge("明细到半年", "RulePeriodClassifyEnum_2", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    RulePeriodClassifyEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static RulePeriodClassifyEnum valueOfIndex(String index) {
        return EnumLookup.find(values(), RulePeriodClassifyEnum::getIndex, index);
    }

    /**
     * Unlike the lookup by code, this compares labels ignoring case and returns null when none
     * matches. A null name makes equalsIgnoreCase false for each constant, so it also yields null.
     */
    public static RulePeriodClassifyEnum valueOfName(String name) {
        for (RulePeriodClassifyEnum e : values()) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
