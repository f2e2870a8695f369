// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {
    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
