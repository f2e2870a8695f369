package kd.epm.eb.common.applybill;

/** How a member is shown: its name, its number, or both; the value is the suffix of the show buttons (btn_shownumber0..2). */
public enum MemberShowType {
    NAME("0"),
    NUMBER("1"),
    NAME_NUMBER("2");

    private final String value;

    MemberShowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The show type of the value, or null for an unknown value. */
    public static MemberShowType getEnumByValue(String value) {
        for (MemberShowType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
