// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The border of a control: top, left, right, bottom. */
public class Border {
    public void setTop(String value) {
        put("top", value);
    }

    public void setLeft(String value) {
        put("left", value);
    }

    public void setRight(String value) {
        put("right", value);
    }

    public void setBottom(String value) {
        put("bottom", value);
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
