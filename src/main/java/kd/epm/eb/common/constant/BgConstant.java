package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * Budgeting constants: the bounds of a value a report cell takes, and the status colours of the
 * preparation list (unprepared, completed, others).
 */
public class BgConstant {

    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999999.99999999");
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();
    public static final BigDecimal HUNDRED = new BigDecimal(100);
    public static final String TRUE_STR = "true";
    public static final String[] COLOR = {"#999999", "#1BA854", "#276FF5"};

    private BgConstant() {
    }
}
