// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.bill;

/** The state a bill form opens in. */
public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
