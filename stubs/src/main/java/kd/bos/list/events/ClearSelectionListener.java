// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject e);
}
