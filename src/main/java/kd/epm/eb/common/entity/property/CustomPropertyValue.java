/*
 * Holds an id, number and name set once in the constructor, plus the owning CustomProperty, so a
 * value can be shown with its property's number and name. There are no setters, and the fields
 * keep whatever was passed, nulls included.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/** A value of a custom property (eb_custompropertyvalue), with the property it belongs to. */
public class CustomPropertyValue implements Serializable {

    private Long id;
    private String number;
    private String name;
    private CustomProperty prop;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.prop = prop;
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

    public CustomProperty getProp() {
        return prop;
    }
}
