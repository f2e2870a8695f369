/*
 * Plain serializable bean for one user-defined property value of a member; DefaultDimMember keeps
 * a list of these.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * A user-defined property value picked for a member: the property and the value, by id and number.
 */
public class PropertyValueEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are boxed Longs and stay null until set; they are set apart from the numbers, so an
     * entry may carry one without the other.
     */
    private Long propertyId;
    private String propertyNumber;
    private Long valueId;
    private String valueNumber;

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public void setPropertyNumber(String propertyNumber) {
        this.propertyNumber = propertyNumber;
    }

    public Long getValueId() {
        return valueId;
    }

    public void setValueId(Long valueId) {
        this.valueId = valueId;
    }

    public String getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(String valueNumber) {
        this.valueNumber = valueNumber;
    }
}
