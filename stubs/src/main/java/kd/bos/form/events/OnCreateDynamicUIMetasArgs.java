// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.events;

import java.util.EventObject;

public class OnCreateDynamicUIMetasArgs extends EventObject {
    public OnCreateDynamicUIMetasArgs(Object source) {
        super(source);
    }
}
