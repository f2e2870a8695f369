package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.pojo.DbBatchPojo;

/**
 * Rows of raw SQL queries as maps, "in (...)" lists and batches of statements.
 */
public class DbUtils {

    private DbUtils() {
    }

    /** The rows of a query, each a map of column name to value. */
    public static List<Map<String, Object>> getRowMapList(String algoKey, DBRoute route, String sql, Object[] params) {
        try (DataSet ds = params == null ? DB.queryDataSet(algoKey, route, sql) : DB.queryDataSet(algoKey, route, sql, params)) {
            return rows(ds);
        }
    }

    private static List<Map<String, Object>> rows(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> map = new LinkedHashMap<>(names.length);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            rows.add(map);
        }
        return rows;
    }

    /** The rows of a query by the text of their key column. */
    public static Map<String, Map<String, Object>> getColumnRowMap(String algoKey, DBRoute route, String sql, Object[] params, String keyColumn) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map<String, Object> row : getRowMapList(algoKey, route, sql, params)) {
            map.put(String.valueOf(row.get(keyColumn)), row);
        }
        return map;
    }

    /** The rows of a data set (the given fields) by the text of their key field. */
    public static Map<String, Map<String, Object>> getColumnMap(DataSet ds, String fields, String keyField) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                values.put(field.trim(), row.get(field.trim()));
            }
            map.put(String.valueOf(row.get(keyField)), values);
        }
        return map;
    }

    /** The rows of a collection, each a map of property name to value as text. */
    public static List<Map<String, String>> getMapList(DynamicObjectCollection rows) {
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            list.add(getStringDynamicObjectMap(row));
        }
        return list;
    }

    /** The properties of a data entity as text (a reference as its id). */
    public static Map<String, String> getStringDynamicObjectMap(DynamicObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value == null ? null : value.toString());
        }
        return map;
    }

    /** "(v1,v2,...)" of the values (numbers as they are); "(null)" for none. */
    public static String getInValueString(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "(null)";
        }
        StringBuilder text = new StringBuilder("(");
        for (Object value : values) {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(value instanceof Number ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'");
        }
        return text.append(')').toString();
    }

    /** Runs each batch: its statement once for each parameter array. */
    public static void executeBatch(DbBatchPojo... batches) {
        for (DbBatchPojo batch : batches) {
            if (batch == null || batch.getParamArrayList() == null || batch.getParamArrayList().isEmpty()) {
                continue;
            }
            List<Object[]> params = new ArrayList<>(batch.getParamArrayList().size());
            for (Object param : batch.getParamArrayList()) {
                params.add((Object[]) param);
            }
            DB.executeBatch(batch.getDbRoute(), batch.getSqlString(), params);
        }
    }
}
