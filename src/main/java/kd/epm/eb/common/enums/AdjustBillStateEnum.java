/*
 * Maps four bill states to the single-letter codes A to D, returned by getShortNumber; there is no
 * lookup by letter.
 */
package kd.epm.eb.common.enums;

public enum AdjustBillStateEnum {

    SAVE("A"),
    SUBMIT("B"),
    PASS("C"),
    DISCARD("D");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
