/*
 * Holds a spread cell value together with an integer type code. The one-argument constructor
 * infers the code from the value's runtime class. toString renders dates and calendars as epoch
 * milliseconds.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * A cell value with its type code (vt): 3 Integer, 7 String, 8 Boolean, 9 Long, 10 BigDecimal,
 * 12 Date, 13 Calendar.
 */
public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int VT_INTEGER = 3;
    public static final int VT_STRING = 7;
    public static final int VT_BOOLEAN = 8;
    public static final int VT_LONG = 9;
    public static final int VT_DECIMAL = 10;
    public static final int VT_DATE = 12;
    public static final int VT_CALENDAR = 13;

    private Object value;

    private int vt;

    /**
     * The code is taken as given, with no check that it matches the value.
     */
    public Variant(Object value, int vt) {
        this.value = value;
        this.vt = vt;
    }

    public Variant(Object value) {
        this(value, typeOf(value));
    }

    /**
     * BigDecimal is checked first, then the other known classes. Null and any other class, such as
     * Double, fall through to VT_STRING.
     */
    public static int typeOf(Object value) {
        if (value instanceof BigDecimal) {
            return VT_DECIMAL;
        } else if (value instanceof Integer) {
            return VT_INTEGER;
        } else if (value instanceof Long) {
            return VT_LONG;
        } else if (value instanceof Boolean) {
            return VT_BOOLEAN;
        } else if (value instanceof Date) {
            return VT_DATE;
        } else if (value instanceof Calendar) {
            return VT_CALENDAR;
        }
        return VT_STRING;
    }

    public Object getValue() {
        return value;
    }

    public int getVt() {
        return vt;
    }

    @Override
    public String toString() {
        // A Date or Calendar becomes its millisecond timestamp, so the epoch itself gives "0".
        // Other values use their own toString, and a null value gives null rather than "null".
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        } else if (value instanceof Calendar) {
            return String.valueOf(((Calendar) value).getTimeInMillis());
        }
        return value == null ? null : value.toString();
    }
}
