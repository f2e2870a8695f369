// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Control> {
    public void setfontClass(String value) {
        put("fontClass", value);
    }

    @Override
    protected Control newControl() {
        return new Control();
    }
}
