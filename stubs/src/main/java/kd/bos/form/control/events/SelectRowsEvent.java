// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private final List<Integer> newRows;
    private final List<Integer> oldRows;

    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        super(source);
        this.newRows = newRows;
        this.oldRows = oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }
}
