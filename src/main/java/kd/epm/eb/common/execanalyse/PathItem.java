/*
 * A serializable step of an analysis path, holding a key and name, control and dimension keys, and
 * a map of members by dimension. It has only plain getters and setters, so no field is checked or
 * defaulted, and dimMemberMap stays null until set.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.Map;

public class PathItem implements Serializable {

    private String key;
    private String name;
    private String controlKey;
    private String dimKey;
    private Map<String,String> dimMemberMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    /**
     * Returns the stored map itself, so changes made through it show in this item.
     */
    public Map<String,String> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String,String> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }
}
