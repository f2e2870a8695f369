/*
 * Holds an id, number and name fixed at construction, with getters only; CustomPropertyValue keeps
 * one of these as the property a value belongs to.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/** A custom property of a dimension (eb_customproperty). */
public class CustomProperty implements Serializable {

    private Long id;
    private String number;
    private String name;

    public CustomProperty(Long id, String number, String name) {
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
