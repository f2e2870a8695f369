// Stand-in for the host platform's API: JSON (fastjson) and Base64 (Java serialization) round trips.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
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

    /** Reads an untyped JSON object as LinkedHashMap, an array as ArrayList. */
    private static final ParserConfig PARSER = new ParserConfig();

    static {
        PARSER.putDeserializer(Object.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                return (T) plain(parser.parse(fieldName));
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    protected SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Reads JSON into the class. A JSON object or array in an untyped place (Object, raw Map or List, a bean's Object
     * field) comes back as LinkedHashMap or ArrayList, as the host's reader gives.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (clazz == Object.class || clazz == Map.class || clazz == List.class) {
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        T result = JSON.parseObject(json, clazz, PARSER, Feature.OrderedField);
        if (result instanceof Map && !(result instanceof JSONObject)) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) result).entrySet()) {
                e.setValue(plain(e.getValue()));
            }
        } else if (result instanceof List && !(result instanceof JSONArray)) {
            ((List<Object>) result).replaceAll(SerializationUtils::plain);
        }
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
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
