/*
 * Adds three fields to ExcelDimMemberEntity so that one list can carry static and dynamic member
 * choices together. Because it extends the member bean, every member field is inherited unchanged.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A member the add-in may pick, static or dynamic. Sent to the Excel add-in.
 */
public class ExcelDynamicMemberEntity extends ExcelDimMemberEntity {

    /**
     * Names the member's dimension by number.
     */
    private String dimensionNumber;
    private Boolean dynamic;
    /**
     * A boxed integer code passed on unchanged; null when unset.
     */
    private Integer memberScope;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Boolean getDynamic() {
        return dynamic;
    }

    public void setDynamic(Boolean dynamic) {
        this.dynamic = dynamic;
    }

    public Integer getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(Integer memberScope) {
        this.memberScope = memberScope;
    }
}
