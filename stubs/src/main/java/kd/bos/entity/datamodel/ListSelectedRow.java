// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A row the user selected in a list: its primary key, number, name and row data. */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private String number;
    private String name;
    private Map<String, Object> dataMap = new HashMap<>();

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
