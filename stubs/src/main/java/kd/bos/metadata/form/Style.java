// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The style of a control: border and margin. */
public class Style {
    public void setBorder(Border value) {
        put("border", value);
    }

    public void setMargin(Margin value) {
        put("margin", value);
    }

    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
