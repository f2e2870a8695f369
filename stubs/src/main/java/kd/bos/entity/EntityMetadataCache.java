// Stand-in for the host platform's API: entity types from the metadata file /metadata/entity-metadata.json
// (per entity, and "*" for all: "refs" property -> referenced entity ("@self": the same entity), "mulrefs" multi-select
// property -> referenced entity (rows holding "fbasedataid"), "entries" entry -> {refs, entries}, "defaults" property -> the value
// a field has when none is set, "table" and "columns" where the given SQL reads the entity's table (an entry's "table" too:
// its rows exist while that table holds them), "multables" multi-select property -> the table of its items (fid, fbasedataid),
// "of": "entity.entry" for an entity standing on another's entry rows), plus
// references learnt on save.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static JSONObject metadata;

    private EntityMetadataCache() {
    }

    private static synchronized JSONObject metadata() {
        if (metadata == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/entity-metadata.json")) {
                metadata = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return metadata;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName.toLowerCase(Locale.ROOT), name -> {
            MainEntityType type = new MainEntityType(entityName);
            String table = metadata().getJSONObject(name) == null ? null : metadata().getJSONObject(name).getString("table");
            type.setAlias(table != null ? table : "t_" + name);
            fill(type, metadata().getJSONObject("*"), false);
            fill(type, metadata().getJSONObject(name), false);
            if (table != null) {
                setColumns(type, name, table);
            }
            return type;
        });
    }

    /** The database table of an entity whose rows the given SQL also reads or writes, or null. */
    public static String getTable(String entityName) {
        JSONObject def = metadata().getJSONObject(entityName.toLowerCase(Locale.ROOT));
        return def == null ? null : def.getString("table");
    }

    /** For an entity that stands on another's entry ("of": "entity.entry"), the two names; else null. */
    public static String[] getEntryOf(String entityName) {
        JSONObject def = metadata().getJSONObject(entityName.toLowerCase(Locale.ROOT));
        return def == null || def.getString("of") == null ? null : def.getString("of").split("\\.");
    }

    /** The entity's entries as the metadata file gives them (entry -> its "table", "entries"...), or null. */
    public static JSONObject getEntries(String entityName) {
        JSONObject def = metadata().getJSONObject(entityName.toLowerCase(Locale.ROOT));
        return def == null ? null : def.getJSONObject("entries");
    }

    /** Multi-select property -> the table that holds its items (fid, fbasedataid), where the given SQL reads them there. */
    public static JSONObject getMulTables(String entityName) {
        JSONObject def = metadata().getJSONObject(entityName.toLowerCase(Locale.ROOT));
        return def == null ? null : def.getJSONObject("multables");
    }

    /** Property -> column of the entity's table where the column is not "f" + property (+ "id"). */
    public static Map<String, String> getColumns(String entityName) {
        JSONObject def = metadata().getJSONObject(entityName.toLowerCase(Locale.ROOT));
        Map<String, String> map = new java.util.HashMap<>();
        if (def != null && def.getJSONObject("columns") != null) {
            for (Map.Entry<String, Object> e : def.getJSONObject("columns").entrySet()) {
                map.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().toString().toLowerCase(Locale.ROOT));
            }
        }
        return map;
    }

    /** A reference's alias is its column: as "columns" names it, else "f" + property or "f" + property + "id". */
    private static void setColumns(MainEntityType type, String name, String table) {
        java.util.List<String> columns = kd.bos.db.DB.getColumnNames(null, table);
        Map<String, String> named = getColumns(name);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                String prop = property.getName().toLowerCase(Locale.ROOT);
                String column = named.containsKey(prop) ? named.get(prop) : columns.contains("f" + prop) ? "f" + prop : "f" + prop + "id";
                if (columns.contains(column)) {
                    ((BasedataProp) property).setAlias(column);
                }
            }
        }
    }

    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
        return getDataEntityType(entityName);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.byId(tableId);
    }

    private static void fill(EntityType type, JSONObject def, boolean sub) {
        type.addProperty(new LongProp("id"));
        if (def == null) {
            return;
        }
        JSONObject refs = def.getJSONObject("refs");
        if (refs != null) {
            for (String prop : refs.keySet()) {
                String ref = refs.getString(prop);
                type.addProperty(new BasedataProp(prop, "@self".equals(ref) ? type.getName() : ref));
            }
        }
        JSONObject defaults = def.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((prop, value) -> type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(prop, Object.class, value)));
        }
        JSONObject mulrefs = def.getJSONObject("mulrefs");
        if (mulrefs != null) {
            for (String prop : mulrefs.keySet()) {
                EntryType rowType = new EntryType(prop);
                rowType.addProperty(new LongProp("id"));
                rowType.addProperty(new BasedataProp("fbasedataid", mulrefs.getString(prop)));
                MulBasedataProp mul = new MulBasedataProp(prop, rowType);
                mul.setBaseEntityId(mulrefs.getString(prop));
                type.addProperty(mul);
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                EntryType itemType = new EntryType(entry);
                fill(itemType, entries.getJSONObject(entry), true);
                type.addProperty(sub ? new SubEntryProp(entry, itemType) : new EntryProp(entry, itemType));
            }
        }
    }

    /** Notes that {@code property} of the type refers to {@code refEntity}, as a saved value showed. */
    public static void learnReference(DynamicObjectType type, String property, String refEntity) {
        if (type.getProperty(property) == null) {
            type.addProperty(new BasedataProp(property, refEntity));
        }
    }

    /** The stored row of {@code entity} with the given id, or a bare object holding only the id. */
    public static DynamicObject resolveReference(String entity, Object id) {
        DynamicObject row = HostData.find(entity, id);
        if (row == null) {
            row = new DynamicObject(getDataEntityType(entity));
            row.set("id", id);
        }
        return row;
    }

    /** Forgets the types, for a new run. */
    public static void clear() {
        TYPES.clear();
    }
}
