package kd.epm.eb.common.utils.convert;

import java.util.Collection;
import java.util.Date;

import kd.epm.eb.common.utils.IDUtils;

/**
 * Values converted to the types the callers need.
 */
public class Convert {

    private Convert() {
    }

    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    /** The ids of values. */
    public static Long[] toLongArray(Collection<?> values) {
        return IDUtils.toLongs(values).toArray(new Long[0]);
    }

    /** The int of a value; 0 for null or text that is no number. */
    public static int toInt(Object value) {
        return IDUtils.toLong(value).intValue();
    }

    /** The text of a value; null for null. */
    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean toBool(Object value) {
        return toBool(value, false);
    }

    /** True for Boolean true, "true" and "1"; the default for null or empty text. */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** The date of milliseconds since the epoch; null for null. */
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }
}
