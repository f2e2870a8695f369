package kd.epm.eb.common.shrek.controller;

import java.util.function.Predicate;

import kd.bos.olap.common.CellSet;

/**
 * Iterates the cells a cube query returned; each row is {measure value, one member number per
 * query dimension in the query's order}. Cells the filter refuses are skipped.
 */
public class ShrekOlapReader implements AutoCloseable {

    private final CellSet cellSet;
    private final String measure;
    private final Predicate<String[]> filter;
    private int index;
    private Object[] nextRow;

    public ShrekOlapReader(CellSet cellSet, String measure, Predicate<String[]> filter) {
        this.cellSet = cellSet;
        this.measure = measure;
        this.filter = filter;
    }

    public boolean hasNext() {
        while (nextRow == null && cellSet != null && index < cellSet.getCount()) {
            String[] members = cellSet.getMembers(index);
            Object value = cellSet.getValue(index, measure);
            index++;
            if (filter == null || filter.test(members)) {
                nextRow = new Object[members.length + 1];
                nextRow[0] = value;
                System.arraycopy(members, 0, nextRow, 1, members.length);
            }
        }
        return nextRow != null;
    }

    public Object[] next() {
        if (!hasNext()) {
            return null;
        }
        Object[] row = nextRow;
        nextRow = null;
        return row;
    }

    @Override
    public void close() {
        index = cellSet == null ? 0 : cellSet.getCount();
        nextRow = null;
    }
}
