package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The permission items the forms' keys need, read from eb_permitemmap (entity, operation key,
 * permitem as "entity@item@operation name").
 */
public class EBPermissionUtils {

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    public PermItem getPermItem() {
        PermItem permItem = new PermItem();
        for (DynamicObject row : QueryServiceHelper.query("eb_permitemmap", "entity,operation,permitem", null)) {
            permItem.permItemsMap.computeIfAbsent(row.getString("entity"), k -> new HashMap<>())
                    .put(row.getString("operation"), row.getString("permitem"));
        }
        return permItem;
    }

    /** The items by entity, then by operation key. */
    public static class PermItem {
        private final Map<String, Map<String, String>> permItemsMap = new HashMap<>();

        public Map<String, Map<String, String>> getPermItemsMap() {
            return permItemsMap;
        }
    }
}
