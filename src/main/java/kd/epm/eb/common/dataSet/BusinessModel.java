/*
 * A serializable bean holding a business model's id, number and name, with getters and setters
 * only, so every field is null until set.
 */
package kd.epm.eb.common.dataSet;

import java.io.Serializable;

/**
 * A business model of a model, as an analysis tree shows it.
 */
public class BusinessModel implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
