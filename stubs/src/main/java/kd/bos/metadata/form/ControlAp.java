// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** The metadata of a control made at run time. */
public abstract class ControlAp<T extends Control> {
    public void setId(String value) {
        put("id", value);
    }

    public void setName(LocaleString value) {
        put("name", value);
    }

    public void setWidth(LocaleString value) {
        put("width", value);
    }

    public void setStyle(Style value) {
        put("style", value);
    }

    public void setForeColor(String value) {
        put("foreColor", value);
    }

    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String key;

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        put("key", key);
    }

    /** The control's metadata as the client gets it: its type and properties. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.putAll(props);
        return map;
    }

    /** The runtime control this metadata describes. */
    public T buildRuntimeControl() {
        T control = newControl();
        control.setKey(key);
        return control;
    }

    protected abstract T newControl();
}
