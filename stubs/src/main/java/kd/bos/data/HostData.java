// Stand-in for the host platform's API: the in-memory store (entity -> rows) and the in-memory H2 database
// behind the ORM and DB stand-ins, with the calls the runner and the tests use to fill, dump and reset them.
package kd.bos.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class HostData {
    private static final Map<String, LinkedHashMap<String, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    /** Entry rows deleted through an entity that stands on their entry: saving a head that still holds them writes them no more. */
    private static final java.util.Set<String> DELETED_ENTRY_ROWS = new java.util.HashSet<>();
    private static Connection connection;
    private static int transactionDepth;

    private HostData() {
    }

    /** The next id of the one id sequence. */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    private static void seen(Object id) {
        if (id instanceof Number) {
            SEQUENCE.accumulateAndGet(((Number) id).longValue(), Math::max);
        }
    }

    private static LinkedHashMap<String, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity.toLowerCase(Locale.ROOT), e -> new LinkedHashMap<>());
    }

    /** Copies of the stored rows of an entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        String[] entryOf = EntityMetadataCache.getEntryOf(entity);
        if (entryOf != null) {
            return entryRows(entity, entryOf[0], entryOf[1]);
        }
        readTable(entity);
        List<DynamicObject> list = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject row : table(entity).values()) {
            readMulTables(entity, row);
            list.add(copy(row, type, false));
        }
        return list;
    }

    /** The rows of an entity that stands on another's entry (as the host's entity on that entry's table): one an entry row, under its head's id. */
    private static List<DynamicObject> entryRows(String entity, String head, String entry) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject headRow : rows(head)) {
            for (DynamicObject entryRow : headRow.getDynamicObjectCollection(entry)) {
                DynamicObject row = copy(entryRow, type, false);
                row.set("id", headRow.getPkValue());
                list.add(row);
            }
        }
        return list;
    }

    /** A copy of the stored row of {@code entity} with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        readTable(entity);
        DynamicObject row = id == null ? null : table(entity).get(id.toString());
        if (row != null) {
            readMulTables(entity, row);
        }
        return row == null ? null : copy(row, EntityMetadataCache.getDataEntityType(entity), false);
    }

    /** Stores a copy of the row (references kept as ids); the row must hold its id. */
    public static synchronized void put(String entity, DynamicObject row) {
        seen(row.getPkValue());
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).removeIf(entry -> DELETED_ENTRY_ROWS.contains(String.valueOf(entry.getPkValue())));
            }
        }
        table(entity).put(row.getPkValue().toString(), copy(row, EntityMetadataCache.getDataEntityType(entity), true));
        writeTable(entity, row);
    }

    public static synchronized boolean remove(String entity, Object id) {
        String[] entryOf = EntityMetadataCache.getEntryOf(entity);
        DynamicObject head = entryOf == null ? null : table(entryOf[0]).get(String.valueOf(id));
        if (head != null) {
            DynamicObjectCollection rows = head.getDynamicObjectCollection(entryOf[1]);
            rows.forEach(entry -> DELETED_ENTRY_ROWS.add(String.valueOf(entry.getPkValue())));
            boolean any = !rows.isEmpty();
            rows.clear();
            return any;
        }
        readTable(entity);
        String table = tableOf(entity);
        if (table != null) {
            DB.execute(null, "delete from " + table + " where fid = ?", id);
            if (DB.exitsTable(null, table + "_l")) {
                DB.execute(null, "delete from " + table + "_l where fid = ?", id);
            }
        }
        JSONObject mulTables = EntityMetadataCache.getMulTables(entity);
        for (Object mulTable : mulTables == null ? java.util.Collections.emptyList() : mulTables.values()) {
            if (DB.exitsTable(null, mulTable.toString())) {
                DB.execute(null, "delete from " + mulTable + " where fid = ?", id);
            }
        }
        return table(entity).remove(String.valueOf(id)) != null;
    }

    /** The table of an entity that the given SQL also reads or writes, when the schema holds it. */
    private static String tableOf(String entity) {
        String table = EntityMetadataCache.getTable(entity);
        return table != null && DB.exitsTable(null, table) ? table : null;
    }

    /** Writes the row's values into the entity's table: property p goes to its column, or to "f" + p (+ "id"); its entries' rows into theirs. */
    private static void writeTable(String entity, DynamicObject row) {
        writeMulTables(entity, row);
        String table = tableOf(entity);
        if (table == null) {
            return;
        }
        writeRow(table, EntityMetadataCache.getColumns(entity), row, KEYS[0], null, null);
        syncEntries(EntityMetadataCache.getEntries(entity), row, 1, true);
        writeLocaleRow(table + "_l", row);
    }

    /**
     * As the host, a row's multilingual values (its name) also go to its table's multilingual table, when the schema
     * holds one: one row a locale, keyed (fid, flocaleid), here the request's language; a column f + p takes property p.
     */
    private static void writeLocaleRow(String table, DynamicObject row) {
        if (!DB.exitsTable(null, table)) {
            return;
        }
        List<String> columns = DB.getColumnNames(null, table);
        List<String> names = new ArrayList<>(java.util.Collections.singletonList("fid"));
        List<Object> values = new ArrayList<>(java.util.Collections.singletonList(row.getPkValue()));
        if (columns.contains("flocaleid")) {
            if (!textColumn(table, "flocaleid")) {
                return;
            }
            names.add("flocaleid");
            values.add(kd.bos.context.RequestContext.getOrCreate().getLang());
        }
        for (String col : columns) {
            Object v = names.contains(col) ? null : row.get(col.substring(1));
            if (v != null && !(v instanceof DynamicObjectCollection)) {
                names.add(col);
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v.toString());
            }
        }
        DB.execute(null, "merge into " + table + " (" + String.join(", ", names) + ") key (" + String.join(", ", names.subList(0, names.contains("flocaleid") ? 2 : 1))
                + ") values (" + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", values.toArray());
    }

    /** A multi-select property backed by its own table ("multables"): the row's items replace the table's rows (fid, fbasedataid) of the row. */
    private static void writeMulTables(String entity, DynamicObject row) {
        JSONObject tables = EntityMetadataCache.getMulTables(entity);
        for (String property : tables == null ? java.util.Collections.<String>emptySet() : tables.keySet()) {
            String table = tables.getString(property);
            if (!DB.exitsTable(null, table) || !row.containsProperty(property)) {
                continue;
            }
            DB.execute(null, "delete from " + table + " where fid = ?", row.getPkValue());
            for (DynamicObject item : row.getDynamicObjectCollection(property)) {
                Object id = item.get("fbasedataid");
                DB.execute(null, "insert into " + table + " (fid, fbasedataid) values (?, ?)", row.getPkValue(),
                        id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            }
        }
    }

    /** A multi-select property backed by its own table holds that table's items of the row (rows the given SQL wrote too). */
    private static void readMulTables(String entity, DynamicObject row) {
        JSONObject tables = EntityMetadataCache.getMulTables(entity);
        for (String property : tables == null ? java.util.Collections.<String>emptySet() : tables.keySet()) {
            String table = tables.getString(property);
            if (!DB.exitsTable(null, table) || !(row.getDynamicObjectType().getProperty(property) instanceof kd.bos.entity.property.MulBasedataProp)) {
                continue;
            }
            DynamicObjectCollection items = new DynamicObjectCollection(
                    ((kd.bos.entity.property.MulBasedataProp) row.getDynamicObjectType().getProperty(property)).getItemType(), row);
            try (java.sql.PreparedStatement st = connection().prepareStatement("select fbasedataid from " + table + " where fid = ?")) {
                st.setObject(1, row.getPkValue());
                try (java.sql.ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        items.addNew().set("fbasedataid", rs.getObject(1));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            row.set(property, items);
        }
    }

    /** Whether the table's column holds text (a locale name such as zh_CN). */
    private static boolean textColumn(String table, String column) {
        try (java.sql.ResultSet rs = connection().getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT))) {
            return rs.next() && rs.getString("TYPE_NAME").toUpperCase(Locale.ROOT).contains("CHAR");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key columns of a row's table: the entity's fid, an entry's fentryid (its parent in fid), a sub-entry's fdetailid (its parent in fentryid). */
    private static final String[] KEYS = {"fid", "fentryid", "fdetailid"};

    private static void writeRow(String table, Map<String, String> explicit, DynamicObject row, String key, String parentKey, Object parentId) {
        List<String> columns = DB.getColumnNames(null, table);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            String p = e.getKey().toLowerCase(Locale.ROOT);
            String col = "id".equals(p) ? key : explicit.getOrDefault(p, columns.contains("f" + p) ? "f" + p : "f" + p + "id");
            Object v = e.getValue();
            if (!columns.contains(col) || names.contains(col) || v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof LocaleString || v instanceof Enum) {
                v = v.toString();
            }
            names.add(col);
            values.add(v);
        }
        if (parentKey != null && !names.contains(parentKey)) {
            names.add(parentKey);
            values.add(parentId);
        }
        DB.execute(null, "merge into " + table + " (" + String.join(", ", names) + ") key (" + key + ") values ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", values.toArray());
    }

    /**
     * The entries that the metadata backs with a table (the given SQL reads or deletes their rows there): on write each row goes
     * to its table; on read only the rows that their table still holds are kept.
     */
    private static void syncEntries(JSONObject entries, DynamicObject parent, int depth, boolean write) {
        if (entries == null || depth >= KEYS.length) {
            return;
        }
        for (String entry : entries.keySet()) {
            JSONObject def = entries.getJSONObject(entry);
            String table = def.getString("table");
            if (!parent.containsProperty(entry)) {
                continue;
            }
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
            if (table != null && DB.exitsTable(null, table) && write) {
                rows.forEach(row -> writeRow(table, java.util.Collections.emptyMap(), row, KEYS[depth], KEYS[depth - 1], parent.getPkValue()));
            } else if (table != null && DB.exitsTable(null, table)) {
                java.util.Set<String> held = new java.util.HashSet<>();
                try (Statement st = connection().createStatement(); java.sql.ResultSet rs = st.executeQuery("select " + KEYS[depth] + " from " + table)) {
                    while (rs.next()) {
                        held.add(String.valueOf(rs.getObject(1)));
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
                rows.removeIf(row -> !held.contains(String.valueOf(row.getPkValue())));
            }
            for (DynamicObject row : rows) {
                syncEntries(def.getJSONObject("entries"), row, depth + 1, write);
            }
        }
    }

    /** Takes the entity's rows from its table, which the given SQL may have changed: the table holds which rows exist. */
    private static void readTable(String entity) {
        String table = tableOf(entity);
        if (table == null) {
            return;
        }
        Map<String, String> propertyOf = new java.util.HashMap<>();
        for (Map.Entry<String, String> e : EntityMetadataCache.getColumns(entity).entrySet()) {
            propertyOf.put(e.getValue(), e.getKey());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        LinkedHashMap<String, DynamicObject> stored = table(entity);
        LinkedHashMap<String, DynamicObject> fresh = new LinkedHashMap<>();
        try (Statement st = connection().createStatement(); java.sql.ResultSet rs = st.executeQuery("select * from " + table)) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Object id = rs.getObject("fid");
                DynamicObject old = stored.get(String.valueOf(id));
                DynamicObject row = old == null ? new DynamicObject(type) : copy(old, type, true);
                row.set("id", id);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                    if (!"fid".equals(col)) {
                        Object v = rs.getObject(i);
                        row.set(property(col, propertyOf, row), v instanceof String && ((String) v).trim().isEmpty() ? "" : v);
                    }
                }
                fresh.put(String.valueOf(id), row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        JSONObject entries = EntityMetadataCache.getEntries(entity);
        for (DynamicObject row : fresh.values()) {
            syncEntries(entries, row, 1, false);
        }
        stored.clear();
        stored.putAll(fresh);
    }

    private static String property(String col, Map<String, String> propertyOf, DynamicObject row) {
        if (propertyOf.containsKey(col)) {
            return propertyOf.get(col);
        }
        String p = col.substring(1);
        if (p.endsWith("id") && !row.containsProperty(p) && row.containsProperty(p.substring(0, p.length() - 2))) {
            return p.substring(0, p.length() - 2);
        }
        return p;
    }

    /** A property the code marks as not stored (a reference: its id property) stays out of the store. */
    private static boolean notStored(DynamicProperty property) {
        return property != null && (property.isDbIgnore() || property instanceof BasedataProp && ((BasedataProp) property).getRefIdProp().isDbIgnore());
    }

    /**
     * Copies a data entity into the given type. With {@code toIds}, a referenced entity is kept as its id and the
     * type learns the reference, as the store keeps it.
     */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean toIds) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            String name = e.getKey();
            if (toIds && notStored(src.getDynamicObjectType().getProperty(name))) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = type.getEntryType(name);
                if (itemType == null) {
                    itemType = ((DynamicObjectCollection) v).getDynamicObjectType();
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, target);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, itemType, toIds));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refEntity = ref.getDataEntityType().getName();
                if (toIds && ref.getDataEntityType() instanceof MainEntityType && !isEmptyId(ref.getPkValue())) {
                    EntityMetadataCache.learnReference(type, name, refEntity);
                    v = ref.getPkValue();
                } else {
                    v = copy(ref, ref.getDataEntityType(), toIds);
                }
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            target.set(name, v);
            learnProperty(type, name, v);
        }
        return target;
    }

    /** Adds a property the type does not declare yet, for a value a row holds: the host's types list every field. */
    private static void learnProperty(DynamicObjectType type, String name, Object value) {
        if (type.getProperties().get(name) == null) {
            if (value instanceof DynamicObjectCollection) {
                type.addProperty(new kd.bos.entity.property.EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType()));
            } else {
                type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(name, Object.class, null));
            }
        }
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id.toString().trim()) || "0".equals(id.toString());
    }

    /** Starts a transaction: remembers the store and sets a savepoint in the database. */
    public static synchronized Object[] beginTransaction() {
        Map<String, LinkedHashMap<String, DynamicObject>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, DynamicObject>> e : STORE.entrySet()) {
            snapshot.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        try {
            Connection c = connection();
            if (transactionDepth++ == 0) {
                c.setAutoCommit(false);
            }
            return new Object[] {snapshot, c.setSavepoint()};
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends a transaction begun by {@link #beginTransaction()}; a rollback restores the store and the database. */
    @SuppressWarnings("unchecked")
    public static synchronized void endTransaction(Object[] state, boolean rollback) {
        try {
            Connection c = connection();
            if (rollback) {
                STORE.clear();
                STORE.putAll((Map<String, LinkedHashMap<String, DynamicObject>>) state[0]);
                try {
                    c.rollback((Savepoint) state[1]);
                } catch (SQLException e) {
                    // a statement that commits by itself (DDL) ended the transaction: nothing to roll back
                }
            }
            if (--transactionDepth == 0) {
                c.commit();
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The in-memory H2 database (SQL Server mode) holding the tables of /metadata/db-schema.sql. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                applySchema();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    private static void applySchema() throws SQLException {
        try (InputStream in = HostData.class.getResourceAsStream("/metadata/db-schema.sql")) {
            if (in != null) {
                RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an SQL script (statements ending with ';') on the database. */
    public static void runSql(Path file) throws IOException, SQLException {
        runSql(Files.readString(file));
    }

    public static synchronized void runSql(String script) throws SQLException {
        try (Reader reader = new StringReader(script)) {
            RunScript.execute(connection(), reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the rows of a JSON file {"entity": [{row}, ...], ...}. A row keeps its "id" or gets one; an array of
     * objects is an entry; an object with an "id" under a reference property is that reference, and
     * {"$ref": "entity", "id": 5} makes the property a reference to that entity; a multi-select property ("mulrefs") takes
     * an array of ids.
     */
    public static void loadJson(Path file) throws IOException {
        loadJsonText(Files.readString(file));
    }

    public static synchronized void loadJsonText(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : all.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object item : all.getJSONArray(entity)) {
                DynamicObject row = fromJson((JSONObject) item, type);
                assignIds(row);
                put(entity, row);
            }
        }
    }

    /** Gives the row and its entry rows an id from the sequence where they have none. */
    public static void assignIds(DynamicObject row) {
        if (isEmptyId(row.get("id"))) {
            row.set("id", nextId());
        } else {
            seen(row.get("id"));
        }
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (!entry.hasValue("seq")) {
                        entry.set("seq", seq);
                    }
                    seq++;
                    assignIds(entry);
                }
            }
        }
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject
                    || v instanceof JSONArray && type.getEntryType(name) != null) {
                DynamicObjectType itemType = type.getEntryType(name);
                DynamicObjectCollection rows = row.getDynamicObjectCollection(name);
                for (Object o : (JSONArray) v) {
                    if (o instanceof JSONObject) {
                        rows.add(fromJson((JSONObject) o, itemType == null ? new EntryType(name) : itemType));
                    } else {
                        DynamicObject ref = new DynamicObject(itemType == null ? new EntryType(name) : itemType);
                        ref.set("fbasedataid", o instanceof Integer ? Long.valueOf((Integer) o) : o);
                        rows.add(ref);
                    }
                }
                continue;
            }
            if (v instanceof JSONObject) {
                JSONObject obj = (JSONObject) v;
                if (obj.containsKey("$ref")) {
                    EntityMetadataCache.learnReference(type, name, obj.getString("$ref"));
                }
                v = type.getReference(name) != null ? obj.get("id") : fromJson(obj, new DynamicObjectType(name));
            } else if (v instanceof JSONArray) {
                v = new ArrayList<>((JSONArray) v);
            }
            row.set(name, v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return row;
    }

    /** The stored rows of an entity as a JSON array, ordered by id. */
    public static synchronized String dump(String entity) {
        readTable(entity);
        List<DynamicObject> rows = new ArrayList<>(table(entity).values());
        rows.sort((a, b) -> kd.bos.orm.query.QFilter.compare(a.getPkValue(), b.getPkValue()));
        List<Object> plain = new ArrayList<>();
        for (DynamicObject row : rows) {
            plain.add(kd.bos.dataentity.serialization.DataEntitySerializer.toPlain(row));
        }
        return JSON.toJSONString(plain, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteMapNullValue);
    }

    /** Empties the store and the database (the schema is applied again). */
    public static synchronized void reset() {
        STORE.clear();
        DELETED_ENTRY_ROWS.clear();
        EntityMetadataCache.clear();
        kd.bos.cache.ThreadCache.clear();
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                applySchema();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
