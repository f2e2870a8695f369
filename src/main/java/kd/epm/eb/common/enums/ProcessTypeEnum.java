package kd.epm.eb.common.enums;

/**
 * What a process (a report or task being prepared) is.
 */
public enum ProcessTypeEnum {

    REPORT(1, "report"),
    TASK(2, "task"),
    RULE(3, "rule"),
    EXAMINE(4, "examine");

    private final int index;
    private final String number;

    ProcessTypeEnum(int index, String number) {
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
