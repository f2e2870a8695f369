package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Ids (longs) from the forms they come in: numbers, text, data entities, arrays and collections.
 */
public class IDUtils {

    private IDUtils() {
    }

    /** The id of a value; 0 for null, empty text or a value that is no number. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static List<Long> toLongs(Object[] values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                ids.add(toLong(value));
            }
        }
        return ids;
    }

    public static List<Long> toLongs(Collection<?> values) {
        return values == null ? new ArrayList<>() : toLongs(values.toArray());
    }

    /** The ids of texts, as a list. */
    public static List<Long> $toLongs(Collection<?> values) {
        return toLongs(values);
    }

    public static String toString(Object value) {
        return value == null ? "0" : String.valueOf(toLong(value));
    }

    public static List<String> toStrings(Collection<?> values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                list.add(toString(value));
            }
        }
        return list;
    }

    public static Set<String> toStringCollection(Collection<?> values) {
        return new LinkedHashSet<>(toStrings(values));
    }

    /** True for null and for an id of 0. */
    public static boolean isEmptyLong(Object id) {
        return id == null || toLong(id) == 0L;
    }

    public static boolean isNotEmptyLong(Object id) {
        return !isEmptyLong(id);
    }

    public static boolean isNull(Object id) {
        return isEmptyLong(id);
    }

    public static boolean isNotNull(Object id) {
        return !isEmptyLong(id);
    }

    /** True when both values stand for the same id. */
    public static boolean equals(Object id1, Object id2) {
        return toLong(id1).equals(toLong(id2));
    }
}
