/*
 * Lists the ranges a scope can take around a member, each with an integer code, an English keyword
 * and a localized label. Codes climb in tens from 10 to 70, then jump to 90 and 110.
 */
package kd.epm.eb.common.enums;

/**
 * Member ranges (scopes) relative to a member, by code.
 */
public enum RangeEnum {

    ONLY(10, "Only", new MultiLangEnumBridge("仅成员", "RangeEnum_0", "epm-eb-common")),
    DIRECTSUB_EXCLUDE(20, "Children", new MultiLangEnumBridge("直接下级（不含本身）", "RangeEnum_1", "epm-eb-common")),
    DIRECTSUB(30, "IChildren", new MultiLangEnumBridge("直接下级（含本身）", "RangeEnum_2", "epm-eb-common")),
    ALL_EXCLUDE(40, "Descendants", new MultiLangEnumBridge("所有下级（不含本身）", "RangeEnum_3", "epm-eb-common")),
    ALL(50, "IDescendants", new MultiLangEnumBridge("所有下级（含本身）", "RangeEnum_4", "epm-eb-common")),
    SAMELEVEL_EXCLUDE(60, "Siblings", new MultiLangEnumBridge("同级（不含本身）", "RangeEnum_5", "epm-eb-common")),
    SAMELEVEL(70, "ISiblings", new MultiLangEnumBridge("同级（含本身）", "RangeEnum_6", "epm-eb-common")),
    ALL_DETAIL(90, "Base", new MultiLangEnumBridge("所有明细", "RangeEnum_7", "epm-eb-common")),
    ALL_NOTDETAIL(110, "NotBase", new MultiLangEnumBridge("所有非明细（含本身）", "RangeEnum_8", "epm-eb-common"));

    /**
     * index is the code that getRangeByVal matches on; number is the keyword, such as "IChildren".
     */
    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    RangeEnum(int index, String number, MultiLangEnumBridge name) {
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

    /**
     * The label is produced by the bridge on every call rather than stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the integer code, e.g. 50 gives ALL; no constant carries 80 or 100.
     */
    public static RangeEnum getRangeByVal(int index) {
        return EnumLookup.find(values(), RangeEnum::getIndex, index);
    }
}
