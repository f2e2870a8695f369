package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows one export has already read, per table and filter, so that a table referred to from
 * several forms is read once. Kept per thread; an export clears it when it starts.
 */
public class DataModelGlobalVar {

    private static final ThreadLocal<Map<String, JSONArray>> JSON_ARRAYS = ThreadLocal.withInitial(HashMap::new);

    private DataModelGlobalVar() {
    }

    public static JSONArray getJsonArray(String tableName, String key) {
        return JSON_ARRAYS.get().get(tableName + "|" + key);
    }

    public static void setJsonArray(String tableName, String key, JSONArray jsonArray) {
        JSON_ARRAYS.get().put(tableName + "|" + key, jsonArray);
    }

    /** Forgets the rows read so far. */
    public static void clear() {
        JSON_ARRAYS.remove();
    }
}
