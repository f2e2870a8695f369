/*
 * Gathers filters into a list, in the order added, for query helpers that take a QFilter array.
 * Every adding method returns the same builder so calls chain, and the and(...) methods only
 * forward to add(...).
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Builds a list of query filters, all of which must hold.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFBuilder add(String property, String cp, Object value) {
        // Unlike add(QFilter), this form has no null check and always appends a new filter.
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        // Null filters are skipped, so an optional condition can be passed straight in.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(Collection<QFilter> more) {
        if (more != null) {
            more.forEach(this::add);
        }
        return this;
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFilter[] toArray() {
        // A new array each call, so later adds do not change arrays already handed out.
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        // A copy of the list, so changes to it do not reach the builder.
        return new ArrayList<>(filters);
    }

    public void clear() {
        filters.clear();
    }
}
