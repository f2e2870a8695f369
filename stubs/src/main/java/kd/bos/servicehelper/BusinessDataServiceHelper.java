// Stand-in for the host platform's API: loads whole data entities (with entries) from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /**
     * In this stub every overload that takes selectProperties ignores it and gives whole entities
     * with all their fields and entries, whereas the platform loads only the listed properties, so
     * code that works here may read a field that the platform would not have loaded.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.create().load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.create().load(entityName, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return ORM.create().load(type.getName(), pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] rows = ORM.create().load(entityName, new Object[] {pk});
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = ORM.create().load(entityName, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(ORM.create().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byId(ORM.create().load(entityName, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(ORM.create().load(entityName, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName());
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** The store has no cache in front of it: nothing to remove. */
    public static void removeCache(IDataEntityType type) {
    }
}
