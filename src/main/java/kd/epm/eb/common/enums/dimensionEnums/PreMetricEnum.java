/*
 * Holds one preset metric, Money, whose number equals its constant name.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum PreMetricEnum {

    Money("Money");

    private final String number;

    PreMetricEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
