/*
 * Pairs the two template kinds with string codes, returned by getNumber.
 */
package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {

    DYNAMIC("1"),
    EBFIX("2");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
