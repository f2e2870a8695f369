/*
 * A mutable bean for one member: its id, its number and the dimension it belongs to, held as a
 * nested DimensionPojo.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class MemberPojo implements Serializable {

    private Long memberIdLong;
    private String memberNumberString;
    /**
     * Held by reference, so one DimensionPojo shared by several members changes for all of them
     * when it is edited; null until set.
     */
    private DimensionPojo dimensionPojo;

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }
}
