// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.report.events;

import java.util.EventObject;

public class SearchEvent extends EventObject {
    public SearchEvent(Object source) {
        super(source);
    }
}
