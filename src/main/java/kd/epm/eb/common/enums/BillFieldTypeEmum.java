/*
 * Pairs the control and warning field kinds with lowercase code strings from getNumber.
 */
package kd.epm.eb.common.enums;

public enum BillFieldTypeEmum {

    CONTROL("control"),
    WARNING("warning");

    private final String number;

    BillFieldTypeEmum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
