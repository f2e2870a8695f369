/*
 * Lists the money units, each with an int index, its multiplier as a decimal string and a
 * multi-language name. getIndexByNumber reverses the mapping, starting from either the multiplier
 * string or the loaded name.
 */
package kd.epm.eb.common.enums;

public enum DataUnitEnum {

    YUAN(1, "1", new MultiLangEnumBridge("元", "DataUnitEnum_0", "epm-eb-common")),
    THOUSAND(2, "1000", new MultiLangEnumBridge("千元", "DataUnitEnum_1", "epm-eb-common")),
    TENTHOUSAND(3, "10000", new MultiLangEnumBridge("万元", "DataUnitEnum_2", "epm-eb-common")),
    MILLIONS(4, "1000000", new MultiLangEnumBridge("百万", "DataUnitEnum_3", "epm-eb-common")),
    BILLIONS(5, "100000000", new MultiLangEnumBridge("亿元", "DataUnitEnum_4", "epm-eb-common"));

    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    DataUnitEnum(int index, String number, MultiLangEnumBridge name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The index (as text) of a unit named by number or name; null when none matches. */
    public static String getIndexByNumber(String numberOrName) {
        for (DataUnitEnum e : values()) {
            // Matches the multiplier first, then the name in the language getName loads; for
            // example "1000" gives "2", and "10000" gives "3".
            if (e.number.equals(numberOrName) || e.getName().equals(numberOrName)) {
                return String.valueOf(e.index);
            }
        }
        return null;
    }
}
