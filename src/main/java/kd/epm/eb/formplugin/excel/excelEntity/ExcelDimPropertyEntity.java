/*
 * Carries one property value of a dimension to the Excel add-in. It is a plain bean whose
 * parentId, level and dseq let the receiver rebuild a tree of values. Nothing here checks those
 * fields.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A property value of a dimension. Sent to the Excel add-in.
 */
public class ExcelDimPropertyEntity {

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    /**
     * Boxed, so a value with no parent set holds null.
     */
    private Long parentId;
    private Long dseq;
    /**
     * The level is a boxed Integer and stays null until it is set.
     */
    private Integer level;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getDseq() {
        return dseq;
    }

    public void setDseq(Long dseq) {
        this.dseq = dseq;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
