/*
 * Returns the varargs array itself, with no copy, and tests arrays for null or no items.
 */
package kd.epm.eb.common.utils.base;

/**
 * Arrays of the given items.
 */
public class CollUtils {

    private CollUtils() {
    }

    @SafeVarargs
    public static <T> T[] getArray(T... items) {
        return items;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
