// Stand-in for the host platform's API: QFilter helpers.
package kd.bos.orm.query;

import java.util.LinkedHashSet;

public class QFilterUtil {
    private QFilterUtil() {
    }

    /** The values of an in-list value, each once, in order. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        return new LinkedHashSet<>(QFilter.values(value)).toArray();
    }
}
