/*
 * Builds a select for a class whose public static TABLE field names its table, and runs it on the
 * epm route. field() picks the columns, and where() and whereIn() append conditions joined by
 * "and". toRowList() runs the query and fills one new object for each row. Each column maps to the
 * declared field named by the column without its first character, so "fname" goes into the field
 * "name". The builder keeps its state, so every call adds to the same query.
 */
package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;

/**
 * Reads rows of a table into objects of a class: the class names its table in a static TABLE
 * field, and each column "fxxx" goes into its field "xxx". Values in conditions are passed as
 * parameters.
 *
 * @param <T> the class of the rows
 */
public class OrmBuilder<T> {

    private final Class<T> clazz;
    /**
     * Columns in select order; toObject walks this same list, so only these fields are set on each
     * object.
     */
    private final List<String> fields = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    /**
     * Values for the "?" marks, appended in exactly the order the marks are written into where;
     * keeping the two in step is what lines each value up with its mark when the query runs.
     */
    private final List<Object> params = new ArrayList<>();

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    public OrmBuilder<T> field(String... columns) {
        for (String column : columns) {
            fields.add(column);
        }
        return this;
    }

    private void and() {
        if (where.length() > 0) {
            where.append(" and ");
        }
    }

    /**
     * A condition: "{}" placeholders take the arguments in turn, which alternate column name and
     * value; a value that is a collection is put in as an "(?,...)" list of parameters, any other
     * value as a parameter.
     */
    public OrmBuilder<T> where(String template, Object... args) {
        and();
        Object[] parts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Even positions are column names and odd positions are values. For example, where("{}
            // = {} and {} in {}", "fmodel", 5L, "fid", List.of(1L, 2L)) gives "fmodel = ? and fid
            // in (?,?)" with the parameters 5, 1, 2.
            boolean value = i % 2 == 1;
            boolean list = args[i] instanceof Collection;
            if (value && !list) {
                parts[i] = "?";
                params.add(args[i]);
            } else if (value) {
                parts[i] = "(" + String.join(",", Collections.nCopies(((Collection<?>) args[i]).size(), "?")) + ")";
                params.addAll((Collection<?>) args[i]);
            } else {
                // Column names go into the text as they are, not as parameters.
                parts[i] = args[i];
            }
        }
        where.append(StrUtils.format(template, parts));
        return this;
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        and();
        where.append(column).append(" in (");
        int i = 0;
        for (Object value : values) {
            where.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        // With no values the text would read "in ()", which is not valid SQL; "in (null)" is valid
        // and matches no row, because nothing compares equal to null.
        if (i == 0) {
            where.append("null");
        }
        where.append(')');
        return this;
    }

    private String table() {
        try {
            // getField finds only public fields, and get(null) reads a static one.
            return (String) clazz.getField("TABLE").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + " names no TABLE", e);
        }
    }

    public List<T> toRowList() {
        String sql = "select " + String.join(",", fields) + " from " + table() + (where.length() > 0 ? " where " + where : "");
        List<T> rows = new ArrayList<>();
        for (Map<String, Object> row : DbUtils.getRowMapList(clazz.getName(), DBRoute.of("epm"), sql, params.toArray())) {
            rows.add(toObject(row));
        }
        return rows;
    }

    /** The rows by the long value of a key column. */
    public Map<Long, T> toLongRowMap(String keyColumn) {
        Map<Long, T> map = new LinkedHashMap<>();
        Field key = field(keyColumn);
        for (T row : toRowList()) {
            try {
                // The cast needs the key field to be declared Long; toObject has already turned
                // numbers into Long for such fields.
                map.put((Long) key.get(row), row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private Field field(String column) {
        try {
            // Drops the column's first character to get the field name; setAccessible lets private
            // fields be read and set.
            Field field = clazz.getDeclaredField(column.substring(1));
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(clazz.getName() + " has no field for " + column, e);
        }
    }

    private T toObject(Map<String, Object> row) {
        try {
            T object = clazz.getDeclaredConstructor().newInstance();
            for (String column : fields) {
                Object value = null;
                // Drivers may return column names in a different case, so the match ignores case;
                // when several names match, the last one wins.
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(column)) {
                        value = e.getValue();
                    }
                }
                Field field = field(column);
                // A numeric column may come back as another Number type, such as BigDecimal, so it
                // is narrowed to long for a Long field; a field of any other type takes the value
                // as returned.
                if (value != null && field.getType() == Long.class) {
                    value = ((Number) value).longValue();
                } else if (value != null && field.getType() == String.class) {
                    value = value.toString();
                }
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
