/*
 * Pairs the absolute and relative check types with the string codes "1" and "2".
 */
package kd.epm.eb.common.enums;

public enum ExamineCheckTypeEnum {

    ABSOLUTE_VALUE("1"),
    RELATIVE_VALUE("2");

    private final String value;

    ExamineCheckTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
