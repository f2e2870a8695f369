package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers of business bills (data entities).
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /** The entity number of a bill. */
    public static String getEntityNumber(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    /**
     * The bills a bill was made from, as ids by source entity: its own and its entry rows'
     * sourcebilltype/sourcebillid fields; empty for no bill.
     */
    public static Map<String, Set<String>> getSourceIds(DynamicObject bill) {
        Map<String, Set<String>> sources = new LinkedHashMap<>();
        if (bill == null) {
            return sources;
        }
        addSource(sources, bill);
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            Object value = bill.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    addSource(sources, row);
                }
            }
        }
        return sources;
    }

    private static void addSource(Map<String, Set<String>> sources, DynamicObject row) {
        if (!row.containsProperty("sourcebilltype") || !row.containsProperty("sourcebillid")) {
            return;
        }
        Object type = row.get("sourcebilltype");
        Object id = row.get("sourcebillid");
        if (type instanceof DynamicObject) {
            type = ((DynamicObject) type).getPkValue();
        }
        if (type != null && id != null && !type.toString().trim().isEmpty()) {
            sources.computeIfAbsent(type.toString(), k -> new HashSet<>()).add(id.toString());
        }
    }

    /** Sets a field without the property-changed events firing. */
    public static void setDataWithOutPropertychanged(IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }
}
