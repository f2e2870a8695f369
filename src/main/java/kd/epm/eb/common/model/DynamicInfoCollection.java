package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A named list of records that all have the same properties (given when the list is made); a
 * record is found by the value of one of its properties. Account and dataset say which account a
 * list of formula members belongs to.
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String[] propNames = new String[0];
    private List<InfoObject> values = new ArrayList<>();
    private long accountId;
    private long datasetId;

    public DynamicInfoCollection() {
    }

    public DynamicInfoCollection(String name, String... propNames) {
        this.name = name;
        this.propNames = propNames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getPropNames() {
        return propNames;
    }

    public void setPropNames(String[] propNames) {
        this.propNames = propNames;
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public void setValues(List<InfoObject> values) {
        this.values = values;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    /** Adds a record of the values, given in the order of the properties. */
    public InfoObject addInfo(Object... infoValues) {
        InfoObject info = new InfoObject();
        for (int i = 0; i < propNames.length; i++) {
            info.setValueByPropName(propNames[i], infoValues != null && i < infoValues.length ? infoValues[i] : null);
        }
        values.add(info);
        return info;
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || (a != null && b != null && a.toString().equals(b.toString()));
    }

    /** The first record whose property has the value (compared as text too); null for none. */
    public InfoObject getInfoByOneProp(String propName, Object value) {
        for (InfoObject info : values) {
            if (same(info.getValueByPropName(propName), value)) {
                return info;
            }
        }
        return null;
    }

    public List<InfoObject> getAllInfoByOneProp(String propName, Object value) {
        List<InfoObject> list = new ArrayList<>();
        for (InfoObject info : values) {
            if (same(info.getValueByPropName(propName), value)) {
                list.add(info);
            }
        }
        return list;
    }

    public void removeInfoByOneProp(String propName, Object value) {
        for (Iterator<InfoObject> it = values.iterator(); it.hasNext();) {
            if (same(it.next().getValueByPropName(propName), value)) {
                it.remove();
            }
        }
    }

    /** The value of one property of the first record whose other property has the value; null for none. */
    public Object getValOfOnePropByAnotherProp(String propName, String byPropName, Object byValue) {
        InfoObject info = getInfoByOneProp(byPropName, byValue);
        return info == null ? null : info.getValueByPropName(propName);
    }

    /** The values of one property, record by record. */
    public List<Object> getAllValOfOneProp(String propName) {
        List<Object> list = new ArrayList<>(values.size());
        for (InfoObject info : values) {
            list.add(info.getValueByPropName(propName));
        }
        return list;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public InfoObject get(int index) {
        return values.get(index);
    }

    /** One record: its values in the order of its property names. */
    public static class InfoObject implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> propNames = new ArrayList<>();
        private List<Object> values = new ArrayList<>();

        public List<String> getPropNames() {
            return propNames;
        }

        public void setPropNames(List<String> propNames) {
            this.propNames = propNames;
        }

        public List<Object> getValues() {
            return values;
        }

        public void setValues(List<Object> values) {
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String propName) {
            int index = propNames.indexOf(propName);
            return index < 0 || index >= values.size() ? null : (T) values.get(index);
        }

        /** Sets a property's value; a property not yet there is added. */
        public void setValueByPropName(String propName, Object value) {
            int index = propNames.indexOf(propName);
            if (index < 0) {
                propNames.add(propName);
                values.add(value);
            } else {
                values.set(index, value);
            }
        }
    }
}
