// Stand-in for the host platform's API: serializes data entities (DynamicObjects or beans) to JSON.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    /**
     * The option is ignored in this stub, while the platform's serializer follows it, for example
     * on whether complex properties are written.
     */
    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(toPlain(entity));
    }

    public static Object toPlain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toPlain(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getValues().entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        return value;
    }
}
