// Stand-in for the host platform's API: a query condition; nested and/or conditions are applied left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Parses a condition such as {@code billstatus = 'C' and (org.number in ('a','b') or amount > ?)}. */
    public static QFilter of(String condition, Object... params) {
        return new ConditionParser(condition, params).parse();
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (recursive) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    /** Every property this condition and its nests read. */
    public List<String> getProperties() {
        List<String> list = new ArrayList<>();
        if (property != null) {
            list.add(property);
        }
        for (QFilterNest n : nests) {
            list.addAll(n.filter.getProperties());
        }
        return list;
    }

    /** Whether the values given by {@code values} (property path to value) meet this condition. */
    public boolean test(Function<String, Object> values) {
        boolean result = property == null || match(values.apply(property), cp, value);
        for (QFilterNest n : nests) {
            if ("AND".equals(n.op)) {
                result = result && n.filter.test(values);
            } else {
                result = result || n.filter.test(values);
            }
        }
        return result;
    }

    static boolean match(Object actual, String cp, Object expected) {
        actual = plain(actual);
        switch (cp) {
            case QCP.is_null:
                return actual == null || actual.toString().trim().isEmpty();
            case QCP.is_notnull:
                return !(actual == null || actual.toString().trim().isEmpty());
            case QCP.in:
                return inList(actual, expected);
            case QCP.not_in:
                return !inList(actual, expected);
            case QCP.like:
                return like(actual, expected);
            case QCP.not_like:
                return !like(actual, expected);
            case "=":
                return compare(actual, expected) == 0;
            case "!=":
            case "<>":
                return compare(actual, expected) != 0;
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean inList(Object actual, Object expected) {
        for (Object v : values(expected)) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The values of an in-list: a collection, an array (also of primitives) or one value. */
    public static List<Object> values(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected instanceof Collection) {
            list.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
        } else {
            list.add(expected);
        }
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /**
     * Compares two values as the database would: numbers by value (a missing number is 0), dates by time,
     * booleans as 1/0, the rest as text (a missing text is empty).
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Boolean) {
            a = (Boolean) a ? 1 : 0;
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? 1 : 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da == null || db == null) {
                return da == null ? (db == null ? 0 : -1) : 1;
            }
            return da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        String sa = a == null ? "" : a.toString();
        String sb = b == null ? "" : b.toString();
        return sa.compareTo(sb);
    }

    private static BigDecimal toNumber(Object v) {
        if (v == null || "".equals(v.toString().trim())) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        DynamicObject holder = new DynamicObject();
        holder.set("v", v);
        return holder.getDate("v");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'"
                    : value instanceof Collection || value != null && value.getClass().isArray() ? values(value) : value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
