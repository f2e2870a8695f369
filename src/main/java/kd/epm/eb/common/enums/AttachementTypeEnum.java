/*
 * Pairs the cell and template attachment kinds with the string codes "1" and "2".
 */
package kd.epm.eb.common.enums;

public enum AttachementTypeEnum {

    CELL("1"),
    TEMPLATE("2");

    private final String value;

    AttachementTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
