/*
 * Tags a member as preset ("1"), custom ("2") or from an analysis view ("3"), by the string code
 * getIndex returns.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Where a dimension member comes from.
 */
public enum MemberSourceEnum {

    PRESET("1"),
    CUSTOM("2"),
    ANALYZE_VIEW("3");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
