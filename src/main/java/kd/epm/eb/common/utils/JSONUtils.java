package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects and back (fastjson).
 */
public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /** An object converted to another class through its JSON form. */
    public static <T> T cast(Object object, Class<T> clazz) {
        return JSON.parseObject(JSON.toJSONString(object), clazz);
    }
}
