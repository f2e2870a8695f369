/*
 * Fixes a property's id, number and name at construction and keeps its values in a list that
 * starts empty. getPropertyValueEntries returns that same list, so callers fill it by adding to
 * it.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom property of a dimension, with its values.
 */
public class PropertyObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    /**
     * A final reference that is never replaced; as an ArrayList it keeps insertion order and
     * allows duplicates.
     */
    private final List<PropertyMemObj> propertyValueEntries = new ArrayList<>();

    public PropertyObj(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }
}
