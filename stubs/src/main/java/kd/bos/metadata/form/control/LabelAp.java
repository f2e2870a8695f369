// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    public void setAutoTextWrap(boolean value) {
        put("autoTextWrap", value);
    }

    public void setClickable(boolean value) {
        put("clickable", value);
    }

    public void setFontSize(int value) {
        put("fontSize", value);
    }

    @Override
    protected Label newControl() {
        return new Label();
    }
}
