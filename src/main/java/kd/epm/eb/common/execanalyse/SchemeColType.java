package kd.epm.eb.common.execanalyse;

/** The kind of a scheme column (its coltype): a preset column or a formula column. */
public enum SchemeColType {
    PRESET("0"),
    FORMULA("1");

    private final String value;

    SchemeColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static SchemeColType getTypeByValue(String value) {
        for (SchemeColType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
