/*
 * Carries one business model to the Excel add-in as a plain bean. Alongside its own id, name and
 * number it holds two groups of copied labels: the business scope it belongs to and the dimension
 * the add-in lists it under. Every member is a getter or setter, and nothing checks that the
 * groups fit together.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A business model (data set) of a model, with the dimension the add-in lists it under. Sent to the Excel add-in.
 */
public class ExcelBizModelEntity {

    /**
     * The ids are boxed Longs, so an id never set stays null rather than 0.
     */
    private Long id;
    private String name;
    private String number;
    /**
     * The scope's id, name and number are separate fields, filled one by one by whoever builds the
     * bean.
     */
    private Long bizScopeId;
    private String bizScopeName;
    private String bizScopeNumber;
    /**
     * The dimension is held as four separate values; the short number sits beside the full number
     * and is not derived from it.
     */
    private Long dimensionId;
    private String dimensionName;
    private String dimensionNumber;
    private String dimensionShortNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBizScopeId() {
        return bizScopeId;
    }

    public void setBizScopeId(Long bizScopeId) {
        this.bizScopeId = bizScopeId;
    }

    public String getBizScopeName() {
        return bizScopeName;
    }

    public void setBizScopeName(String bizScopeName) {
        this.bizScopeName = bizScopeName;
    }

    public String getBizScopeNumber() {
        return bizScopeNumber;
    }

    public void setBizScopeNumber(String bizScopeNumber) {
        this.bizScopeNumber = bizScopeNumber;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionShortNumber() {
        return dimensionShortNumber;
    }

    public void setDimensionShortNumber(String dimensionShortNumber) {
        this.dimensionShortNumber = dimensionShortNumber;
    }
}
