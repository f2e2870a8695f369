package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map helpers of the budget code.
 */
public class MapUtils {

    private MapUtils() {
    }

    /** Adds each key's members of from to the key's set in to (a set of its own where to has none). */
    public static <K, V> void mergeMap(Map<K, Set<V>> from, Map<K, Set<V>> to) {
        if (from == null || to == null) {
            return;
        }
        from.forEach((key, members) -> {
            if (members != null) {
                to.computeIfAbsent(key, k -> new LinkedHashSet<>()).addAll(members);
            }
        });
    }
}
