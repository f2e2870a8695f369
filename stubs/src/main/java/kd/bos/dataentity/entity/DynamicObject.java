// Stand-in for the host platform's API: a map-backed data entity; property names match ignoring case.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** Names of the values held, in the case first set. */
    public Iterable<String> getPropertyNames() {
        return names.values();
    }

    public Map<String, Object> getValues() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            map.put(e.getValue(), values.get(e.getKey()));
        }
        return map;
    }

    public boolean containsProperty(String name) {
        String k = key(name);
        return values.containsKey(k) || type.getProperty(name) != null;
    }

    public boolean hasValue(String name) {
        return values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            String ref = type.getReference(name);
            if (ref != null && v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                if (kd.bos.data.HostData.isEmptyId(v)) {
                    return null;
                }
                DynamicObject resolved = EntityMetadataCache.resolveReference(ref, v);
                values.put(k, resolved);
                return resolved;
            }
            return v;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null && type.getEntryType(name) != null) {
            DynamicObjectCollection col = new DynamicObjectCollection(type.getEntryType(name), this);
            set(name, col);
            return col;
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            // a reference held as a bare id: its id is that value
            return "id".equals(k.substring(dot + 1)) && !(head instanceof DynamicObjectCollection) ? head : null;
        }
        if (k.endsWith("_id") && values.containsKey(k.substring(0, k.length() - 3))) {
            Object ref = values.get(k.substring(0, k.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if ("seq".equals(k) && parent != null) {
            // an entry row without its own seq answers its 1-based position in its entry, as the host's do
            for (Object v : parent.values.values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (int i = 0; i < ((DynamicObjectCollection) v).size(); i++) {
                        if (((DynamicObjectCollection) v).get(i) == this) {
                            return i + 1;
                        }
                    }
                }
            }
        }
        if (prop != null) {
            return prop.getDefaultValue();
        }
        return null;
    }

    /** The value of the index-th property of the type, or else of the index-th value held. */
    public Object get(int index) {
        if (index < type.getProperties().size()) {
            return get(type.getProperties().get(index).getName());
        }
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        String k = key(name);
        names.putIfAbsent(k, name);
        if (value == null && type.getEntryType(name) != null) {
            // an entry or multi-select property is never null: setting null empties it
            value = new DynamicObjectCollection(type.getEntryType(name), this);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(k, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        Object v = get("id");
        return v == null ? 0L : v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public int getInt(IDataEntityProperty property) {
        return getInt(property.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return getBoolean(property.getName());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?")) {
            String s = ((String) v).replace('T', ' ');
            return java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.length() == 16 ? s + ":00" : s);
        }
        return null;
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType itemType = type.getEntryType(name);
        DynamicObjectCollection col = new DynamicObjectCollection(
                itemType == null ? new DynamicObjectType(name) : itemType, this);
        set(name, col);
        return col;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    /** The store keeps no change state: nothing to refresh. */
    public void refreshDataEntityState() {
    }

    @Override
    public String toString() {
        return type.getName() + getValues();
    }
}
