// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The metadata of an entity field: the kind of value a field control edits. */
public class Field {
    public void setId(String value) {
        put("id", value);
    }

    public void setKey(String value) {
        put("key", value);
    }

    public void setName(LocaleString value) {
        put("name", value);
    }

    public void setMustInput(boolean value) {
        put("mustInput", value);
    }

    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
