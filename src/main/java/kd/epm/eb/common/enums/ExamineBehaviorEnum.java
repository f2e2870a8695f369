/*
 * Pairs the warning and forbid behaviours with the codes "1" and "2" and with multi-language
 * aliases.
 */
package kd.epm.eb.common.enums;

public enum ExamineBehaviorEnum {

    WARNING("1", new MultiLangEnumBridge("预警", "ExamineBehaviorEnum_0", "epm-eb-common")),
    FORBID("2", new MultiLangEnumBridge("禁止", "ExamineBehaviorEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge alias;

    ExamineBehaviorEnum(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias.loadKDString();
    }

    public static String getAliasByValue(String value) {
        ExamineBehaviorEnum e = EnumLookup.find(values(), ExamineBehaviorEnum::getValue, value);
        // An unknown or null code comes back unchanged: "2" gives the forbid alias, while "9"
        // gives "9".
        return e == null ? value : e.getAlias();
    }
}
