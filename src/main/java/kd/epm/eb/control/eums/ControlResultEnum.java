/*
 * Three budget-control outcomes, each pairing an index from 0 to 2 with a lowercase code string.
 * Unlike ControlTypeEnum, there is no lookup by code.
 */
package kd.epm.eb.control.eums;

/**
 * 预算控制结果
 */
public enum ControlResultEnum {

    PASS(0, "pass"),
    BEYOND(1, "beyond"),
    DONTCONTROL(2, "dontcontrol");

    private final int index;
    private final String number;

    ControlResultEnum(int index, String number) {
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
