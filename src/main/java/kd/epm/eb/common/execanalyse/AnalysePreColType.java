package kd.epm.eb.common.execanalyse;

/**
 * The preset columns of an execution analysis scheme, by column number: the budget, its occupation
 * and execution, the actual at the start of the year, the budget left after occupation, the
 * budget-to-actual rate, the actual and the balance (the budget less what was used).
 */
public enum AnalysePreColType {
    BUDGET("budget"),
    OCCUPY("occupy"),
    EXECUTE("execute"),
    INIT_ACTUAL("init_actual"),
    BUD_OCCUPY("bud_occupy"),
    BUD_ACT_RATE("bud_act_rate"),
    ACTUAL("actual"),
    BALANCE("balance");

    private final String number;

    AnalysePreColType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The preset column of the number, or null when the column is not a preset one. */
    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
