package kd.epm.eb.common.enums;

public enum JoinerTypeEnum {

    NO(0, ""),
    UNDER_LINE(1, "_"),
    MIDDLE_LINE(2, "-");

    private final int index;
    private final String sign;

    JoinerTypeEnum(int index, String sign) {
        this.index = index;
        this.sign = sign;
    }

    public int getIndex() {
        return index;
    }

    public String getSign() {
        return sign;
    }

    public static String getSignByIndex(int index) {
        for (JoinerTypeEnum e : values()) {
            if (e.index == index) {
                return e.sign;
            }
        }
        return "";
    }
}
