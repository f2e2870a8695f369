// Stand-in for the host platform's API: JSON to and from DynamicObjects of the binder's type.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /**
     * The option is ignored in this stub, unlike the platform's serializer, which follows it.
     */
    public String serializeToString(Object entity, Object option) {
        return SerializationUtils.toJsonString(DataEntitySerializer.toPlain(entity));
    }

    public Object deserializeFromString(String json, Object entity) {
        DynamicObject target = entity instanceof DynamicObject ? (DynamicObject) entity : new DynamicObject(binder.getType());
        fill(target, JSON.parseObject(json));
        return target;
    }

    private static void fill(DynamicObject target, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                DynamicObjectType itemType = rows.getDynamicObjectType();
                for (Object item : (JSONArray) e.getValue()) {
                    DynamicObject row = new DynamicObject(itemType);
                    fill(row, (JSONObject) item);
                    rows.add(row);
                }
            } else if (e.getValue() instanceof JSONObject) {
                DynamicObject ref = new DynamicObject();
                fill(ref, (JSONObject) e.getValue());
                target.set(e.getKey(), ref);
            } else {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
