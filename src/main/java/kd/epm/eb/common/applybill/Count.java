package kd.epm.eb.common.applybill;

/** A counter handed through the export steps (e.g. the next row or column index). */
public class Count {

    private int count;

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addOne() {
        count++;
    }
}
