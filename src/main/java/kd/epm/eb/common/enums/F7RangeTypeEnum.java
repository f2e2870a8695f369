/*
 * Pairs the all and mini picker range types with lowercase numbers.
 */
package kd.epm.eb.common.enums;

public enum F7RangeTypeEnum {

    ALL("all"),
    MINI("mini");

    private final String number;

    F7RangeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
