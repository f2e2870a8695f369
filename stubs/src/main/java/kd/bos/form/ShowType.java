// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

/** Where a shown form opens. */
public enum ShowType {
    Modal(0), NewWindow(1), MainNewTabPage(2), InContainer(3), Floating(4), IFrame(5);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
