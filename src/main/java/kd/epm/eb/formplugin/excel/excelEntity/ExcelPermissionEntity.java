/*
 * Carries one member right of the user to the Excel add-in. Each bean names the member by
 * dimension number, id and number, with a flag for writing.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A member the user may read or write. Sent to the Excel add-in.
 */
public class ExcelPermissionEntity {

    private String dimensionNumber;
    /**
     * The id and the number are set separately, and nothing checks that they name the same member.
     */
    private Long memberId;
    private String memberNumber;
    /**
     * A Boolean wrapper, so null (never set) is distinct from false.
     */
    private Boolean write;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Boolean getWrite() {
        return write;
    }

    public void setWrite(Boolean write) {
        this.write = write;
    }
}
