/*
 * Pairs each joiner with a string index and the separator sign it stands for.
 */
package kd.epm.eb.common.enums;

public enum JoinerTypeEnum {

    NO("0", ""),
    UNDER_LINE("1", "_"),
    MIDDLE_LINE("2", "-");

    private final String index;
    private final String sign;

    JoinerTypeEnum(String index, String sign) {
        this.index = index;
        this.sign = sign;
    }

    public String getIndex() {
        return index;
    }

    public String getSign() {
        return sign;
    }

    public static String getSignByIndex(String index) {
        JoinerTypeEnum e = EnumLookup.find(values(), JoinerTypeEnum::getIndex, index);
        // An unknown or null index gives "", the same sign NO has, so the two results look alike.
        return e == null ? "" : e.sign;
    }
}
