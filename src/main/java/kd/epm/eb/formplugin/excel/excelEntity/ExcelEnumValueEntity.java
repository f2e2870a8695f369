/*
 * Carries one value of an enumeration to the Excel add-in as a plain bean. The shown value and its
 * label are Strings.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A value of an enumeration of a model. Sent to the Excel add-in.
 */
public class ExcelEnumValueEntity {

    private Long id;
    /**
     * Links the value to a dimension by id, or holds null when unset.
     */
    private Long dimensionId;
    private String name;
    /**
     * Kept as a String whatever the enumeration's data type.
     */
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
