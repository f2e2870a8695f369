/*
 * Lists how a tree shows its members, by number, name or both, keyed by string values "1" to "3".
 */
package kd.epm.eb.common.enums;

/**
 * How a member is shown in a tree: by number, name or both.
 */
public enum ShowTypeEnum {

    NUMBER("1", new MultiLangEnumBridge("编码", "ShowTypeEnum_0", "epm-eb-common")),
    NAME("2", new MultiLangEnumBridge("名称", "ShowTypeEnum_1", "epm-eb-common")),
    NUMNAME("3", new MultiLangEnumBridge("编码+名称", "ShowTypeEnum_2", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ShowTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the string value, e.g. "3" gives NUMNAME; the label plays no part in the lookup.
     */
    public static ShowTypeEnum getShowTypeByValue(String value) {
        return EnumLookup.find(values(), ShowTypeEnum::getValue, value);
    }
}
