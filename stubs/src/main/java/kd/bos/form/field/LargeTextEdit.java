// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {

    /** The user asked for the whole text (args "row": the entry row); the view shows it in a message. */
    public void detailClick(Map<String, Object> args) {
        Object row = args == null ? null : args.get("row");
        Object value = getEntryKey() == null || row == null ? getModel().getValue(getFieldKey())
                : getModel().getValue(getFieldKey(), Integer.parseInt(row.toString()));
        getView().showMessage(value == null ? "" : value.toString());
    }
}
