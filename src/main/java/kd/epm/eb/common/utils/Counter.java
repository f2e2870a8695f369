package kd.epm.eb.common.utils;

/**
 * A count shared between steps (a size, -1 for none yet).
 */
public class Counter {

    private int size;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
