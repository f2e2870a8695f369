/*
 * Three ways a control parameter is processed, indexed 0 to 2 with lowercase code strings.
 * valueOfNumber maps a code string back to its constant.
 */
package kd.epm.eb.control.eums;

/**
 * 控制参数的处理类型：占用、执行、不控制
 */
public enum ControlTypeEnum {

    OCCUPATION(0, "occupation"),
    EXECUTE(1, "execute"),
    NOTCONTROL(2, "notcontrol");

    private final int index;
    private final String number;

    ControlTypeEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A linear, case-sensitive scan. "Execute" or null matches nothing and yields null rather than
     * an exception.
     */
    public static ControlTypeEnum valueOfNumber(String number) {
        for (ControlTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
