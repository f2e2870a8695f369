package kd.epm.eb.common.shrek.controller;

/**
 * Collects cells and writes them to the cube when closed. Member numbers follow the dimension
 * order the saver was opened with.
 */
public interface IShrekSave extends AutoCloseable {

    void add(String[] memberNums, Object value);

    /** values[0] is the measure value, values[1..] the member numbers. */
    void addValues(Object[] values);

    @Override
    void close();
}
