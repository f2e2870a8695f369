// Stand-in for the host platform's API: the ORM over the in-memory store (kd.bos.data.HostData): queries with
// select lists (dotted paths through references and entries, "as" aliases), QFilters, order by and top; load, save, delete.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new data entity; "entity.entry" gives a new row of that entry. */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot > 0) {
            String entry = entityName.substring(dot + 1);
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName.substring(0, dot)).getEntryType(entry);
            return new DynamicObject(type == null ? new kd.bos.entity.EntryType(entry) : type);
        }
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    private static final java.util.regex.Pattern FUNCTION = java.util.regex.Pattern.compile("(?i)(upper|lower)\\((.+)\\)");

    /** The property path inside a function call such as upper(path). */
    private static String bare(String path) {
        java.util.regex.Matcher fn = FUNCTION.matcher(path.trim());
        return fn.matches() ? fn.group(2).trim() : path.trim();
    }

    /** A header row with the entry rows the current query line reads. */
    private static final class Line {
        final DynamicObject head;
        final Map<String, DynamicObject> entries;

        Line(DynamicObject head, Map<String, DynamicObject> entries) {
            this.head = head;
            this.entries = entries;
        }

        Object value(String path) {
            java.util.regex.Matcher fn = FUNCTION.matcher(path.trim());
            if (fn.matches()) {
                Object v = value(fn.group(2));
                return v == null ? null : "upper".equalsIgnoreCase(fn.group(1))
                        ? v.toString().toUpperCase(Locale.ROOT) : v.toString().toLowerCase(Locale.ROOT);
            }
            if (path.trim().matches("-?\\d+")) {
                return Long.valueOf(path.trim());
            }
            String[] segs = path.trim().split("\\.");
            Object cur = head;
            int i = 0;
            String first = segs[0].toLowerCase(Locale.ROOT);
            if (segs.length > 2 && entries.containsKey(first + "." + segs[1].toLowerCase(Locale.ROOT))) {
                cur = entries.get(first + "." + segs[1].toLowerCase(Locale.ROOT));
                i = 2;
            } else if (entries.containsKey(first)) {
                cur = entries.get(first);
                i = 1;
            } else if (!head.containsProperty(first) && !first.equals("id")) {
                for (DynamicObject row : entries.values()) {
                    if (row != null && row.containsProperty(first)) {
                        cur = row;
                        break;
                    }
                }
            }
            if (i == segs.length) {
                return cur == null ? null : ((DynamicObject) cur).getPkValue();
            }
            for (; i < segs.length; i++) {
                if (!(cur instanceof DynamicObject)) {
                    // a reference held as a bare id: its id is that value
                    return i == segs.length - 1 && "id".equalsIgnoreCase(segs[i]) && !(cur instanceof DynamicObjectCollection) ? cur : null;
                }
                DynamicObject owner = (DynamicObject) cur;
                cur = owner.get(segs[i]);
                if (cur == null && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])
                        && owner.getDataEntityType().getReference(segs[i]) != null) {
                    return 0L;
                }
            }
            if (cur instanceof DynamicObject) {
                return ((DynamicObject) cur).getPkValue();
            }
            if (cur instanceof LocaleString) {
                return cur.toString();
            }
            return cur;
        }
    }

    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                fields.add(new String[] {words[0], words[words.length - 1]});
            } else if (words.length == 2) {
                fields.add(new String[] {words[0], words[1]});
            } else {
                fields.add(new String[] {f, f});
            }
        }
        return fields;
    }

    private static List<String[]> parseOrder(String orderBys) {
        List<String[]> list = new ArrayList<>();
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return list;
        }
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            list.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        return list;
    }

    private static Set<String> entryNames(DynamicObject head) {
        Set<String> names = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : head.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                names.add(e.getKey().toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /** The query lines of one stored row: one per combination of the rows of the entries the paths read. */
    private static List<Line> lines(DynamicObject head, Set<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        Set<String> subEntries = new LinkedHashSet<>();
        Set<String> names = entryNames(head);
        for (String p : paths) {
            String[] segs = bare(p).toLowerCase(Locale.ROOT).split("\\.");
            String first = segs[0];
            if (names.contains(first)) {
                entries.add(first);
                if (segs.length > 2 && isSubEntry(head, first, segs[1])) {
                    subEntries.add(first + "." + segs[1]);
                }
            } else if (!head.containsProperty(first)) {
                for (String entry : names) {
                    for (DynamicObject row : head.getDynamicObjectCollection(entry)) {
                        if (row.containsProperty(first)) {
                            entries.add(entry);
                            break;
                        }
                    }
                }
            }
        }
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(head, new LinkedHashMap<>()));
        entries.addAll(subEntries);
        for (String entry : entries) {
            List<Line> next = new ArrayList<>();
            for (Line line : lines) {
                int dot = entry.indexOf('.');
                DynamicObject owner = dot < 0 ? head : line.entries.get(entry.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? new DynamicObjectCollection()
                        : owner.getDynamicObjectCollection(entry.substring(dot + 1));
                List<DynamicObject> list = rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows;
                for (DynamicObject row : list) {
                    Map<String, DynamicObject> map = new LinkedHashMap<>(line.entries);
                    map.put(entry, row);
                    next.add(new Line(head, map));
                }
            }
            lines = next;
        }
        return lines;
    }

    /** Whether {@code name} is an entry inside the rows of the entry {@code entry}. */
    private static boolean isSubEntry(DynamicObject head, String entry, String name) {
        DynamicObjectCollection rows = head.getDynamicObjectCollection(entry);
        if (rows.getDynamicObjectType().getEntryType(name) != null) {
            return true;
        }
        for (DynamicObject row : rows) {
            if (row.hasValue(name) && row.get(name) instanceof DynamicObjectCollection) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Line line, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(line::value)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<String> filterPaths(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        return paths;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> fields = parseSelect(selectFields);
        List<String[]> orders = parseOrder(orderBys);
        Set<String> paths = filterPaths(filters);
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        DynamicObjectType resultType = new DynamicObjectType(entityName);
        for (String[] f : fields) {
            resultType.addProperty(new DynamicSimpleProperty(f[1], Object.class, null));
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject head : HostData.rows(entityName)) {
            for (Line line : lines(head, paths)) {
                if (test(line, filters)) {
                    DynamicObject out = new DynamicObject(resultType);
                    for (String[] f : fields) {
                        out.set(f[1], line.value(f[0]));
                    }
                    found.add(new Object[] {line, out});
                }
            }
        }
        sort(found, orders);
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        for (Object[] pair : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) pair[1]);
        }
        return result;
    }

    private static void sort(List<Object[]> found, List<String[]> orders) {
        if (orders.isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String[] order : orders) {
            Comparator<Object[]> one = Comparator.comparing(pair -> orderValue(pair, order[0]), QFilter::compare);
            cmp = cmp.thenComparing("desc".equals(order[1]) ? one.reversed() : one);
        }
        found.sort(cmp);
    }

    private static Object orderValue(Object[] pair, String name) {
        DynamicObject out = (DynamicObject) pair[1];
        if (out != null && out.hasValue(name)) {
            return out.get(name);
        }
        return ((Line) pair[0]).value(name);
    }

    /** Copies of the stored rows (with their entries) that have a query line meeting the filters. */
    public DynamicObject[] load(String entityName, QFilter[] filters, String orderBys, int top) {
        Set<String> paths = filterPaths(filters);
        List<String[]> orders = parseOrder(orderBys);
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject head : HostData.rows(entityName)) {
            for (Line line : lines(head, paths)) {
                if (test(line, filters)) {
                    found.add(new Object[] {line, null});
                    break;
                }
            }
        }
        sort(found, orders);
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] pair : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(((Line) pair[0]).head);
        }
        return result.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(String entityName, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject row = HostData.find(entityName, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
                if (row != null) {
                    result.add(row);
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Saves the rows of their entity, giving new rows and entry rows ids from the one sequence. */
    public DynamicObject[] save(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : dataEntities) {
            if (obj != null) {
                HostData.assignIds(obj);
                HostData.put(obj.getDataEntityType().getName(), obj);
            }
        }
        return dataEntities;
    }

    public int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : load(entityName, filters, null, 0)) {
            if (HostData.remove(entityName, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public int delete(String entityName, Object[] pks) {
        int n = 0;
        if (pks != null) {
            for (Object pk : pks) {
                if (HostData.remove(entityName, pk)) {
                    n++;
                }
            }
        }
        return n;
    }
}
