/*
 * Holds one business model constant whose number string getNumber returns.
 */
package kd.epm.eb.common.enums;

public enum BizModelEnum {

    AUNNALBUDGET("AnnualBudget");

    private final String number;

    BizModelEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
