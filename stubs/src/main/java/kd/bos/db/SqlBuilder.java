// Stand-in for the host platform's API: builds an SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            for (Object a : args) {
                params.add(a);
            }
        }
        return this;
    }

    /** Appends " field in (?, ?...)" with the values as parameters; an empty list matches nothing. */
    public SqlBuilder appendIn(String field, Object values) {
        List<Object> list = QFilter.values(values);
        if (list.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < list.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(list.get(i));
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, (Object) values);
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, (Object) values);
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.getSQL());
        params.addAll(java.util.Arrays.asList(other.getParams()));
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
