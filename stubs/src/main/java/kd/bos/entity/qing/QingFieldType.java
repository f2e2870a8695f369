// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.qing;

/** The type of a field of an analysis data set, as its number. */
public enum QingFieldType {
    String(0), Number(1), Date(2);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
