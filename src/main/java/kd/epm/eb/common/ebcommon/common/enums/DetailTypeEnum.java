/*
 * Holds one detail type whose code string getNumber returns; nothing maps a code back to the
 * constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum DetailTypeEnum {

    TEMPLATEDIS("templatedis");

    private final String number;

    DetailTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
