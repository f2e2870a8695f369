package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * Values read as text, longs and booleans, and parameter arrays.
 */
public class ObjUtils {

    private ObjUtils() {
    }

    /** The text of a value; null for null. */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /** The long of a value; null for null, empty or blank text. */
    public static Long getLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /** True for Boolean true and the texts "true" and "1". */
    public static Boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = getString(value);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static Object[] getObjectArray(Object... values) {
        return values;
    }

    public static boolean notNullOrZero(Long value) {
        return value != null && value != 0L;
    }

    public static boolean nullOrZero(Long value) {
        return !notNullOrZero(value);
    }

    /** True when both values have the same text (both null counts as the same). */
    public static boolean isString(Object a, Object b) {
        String textA = getString(a);
        String textB = getString(b);
        return textA == null ? textB == null : textA.equals(textB);
    }

    /** A deep copy through serialization. */
    public static Object deepClone(Object object) {
        return ObjectSerialUtil.deepCopy(object);
    }
}
