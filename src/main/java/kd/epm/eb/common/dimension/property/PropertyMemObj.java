/*
 * Fixes id, number and name at construction; the fields are final with getters only and are not
 * checked, so any of them may be null.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;

/**
 * A value of a custom property.
 */
public class PropertyMemObj implements Serializable {

    /**
     * Needed because these values are serialized inside PropertyObj's value list.
     */
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    public PropertyMemObj(Long id, String number, String name) {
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
}
