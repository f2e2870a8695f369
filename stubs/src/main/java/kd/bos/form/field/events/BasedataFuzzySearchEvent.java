// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BasedataFuzzySearchEvent extends EventObject {
    public BasedataFuzzySearchEvent(Object source) {
        super(source);
    }
}
