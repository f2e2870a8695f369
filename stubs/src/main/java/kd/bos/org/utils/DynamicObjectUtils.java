// Stand-in for the host platform's API: copies the values of one data entity into another; entry rows are copied
// as new rows (without ids).
package kd.bos.org.utils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (ignoreKeys != null && (ignoreKeys.contains(e.getKey()) || ignoreKeys.contains(e.getKey().toLowerCase(Locale.ROOT)))) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
                    copy(row, copy, Set.of("id"));
                    rows.add(copy);
                }
            } else {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
