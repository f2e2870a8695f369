// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.bill;

/** The state a form opens in. */
public enum OperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
