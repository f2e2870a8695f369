/*
 * Two causes of a control result, each carrying a numeric index (0 or 1) and a lowercase code
 * string.
 */
package kd.epm.eb.control.eums;

/**
 * 控制结果原因：超预算（刚性），超预算但允许（弹性）
 */
public enum ControlCauseEnum {

    BYOND(0, "beyond"),
    PERMIT(1, "permit");

    private final int index;
    private final String number;

    ControlCauseEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }
}
