// Stand-in for the host platform's API: JSON (fastjson) and Base64 (Java serialization) round trips.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SerializationUtils {
    /** Data entities are written as their values (entries as arrays), their types as their names. */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (ObjectSerializer) (out, object, fieldName, fieldType, features) ->
                out.write(DataEntitySerializer.toPlain(object)));
        CONFIG.put(DynamicObjectType.class, (ObjectSerializer) (out, object, fieldName, fieldType, features) ->
                out.write(((DynamicObjectType) object).getName()));
    }

    protected SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
