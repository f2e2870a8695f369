package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates the rows a cube query gave; each row is {measure value, one member number per query
 * dimension in the query's order}.
 */
public class ShrekOlapReader implements AutoCloseable {

    private final Iterator<Object[]> rows;
    private boolean closed;

    public ShrekOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    public Object[] next() {
        return hasNext() ? rows.next() : null;
    }

    @Override
    public void close() {
        closed = true;
    }
}
