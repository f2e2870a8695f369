/*
 * Wraps nine integer codes, each a multiple of ten with gaps between some of them, and getValue
 * returns the code; no method maps an int back to a constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * The range codes, by value (see kd.epm.eb.common.enums.RangeEnum).
 */
public enum RangeEnum {

    VALUE_10(10),
    VALUE_20(20),
    VALUE_30(30),
    VALUE_40(40),
    VALUE_50(50),
    VALUE_60(60),
    VALUE_70(70),
    VALUE_90(90),
    VALUE_110(110);

    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
