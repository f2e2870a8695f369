/*
 * Pairs the adjust and decompose bill types with lowercase numbers equal to their constant names.
 */
package kd.epm.eb.common.enums;

public enum EbAdjBillTypeEnum {

    adjust("adjust"),
    decompose("decompose");

    private final String number;

    EbAdjBillTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
