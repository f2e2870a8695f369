// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom client control; the data sent to it is recorded. */
public class CustomControl extends Control {
    public void setData(Object data) {
        record("data " + data);
    }
}
