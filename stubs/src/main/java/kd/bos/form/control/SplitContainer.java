// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public void hidePanel(SplitDirection direction, boolean hide) {
        record((hide ? "hide " : "show ") + direction + " panel");
    }
}
