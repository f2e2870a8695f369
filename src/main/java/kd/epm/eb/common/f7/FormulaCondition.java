/*
 * Names one dimension three ways (by id, number and short number) and holds its member conditions.
 * The fields are plain and unchecked, and memberList stays null until set.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.List;

/**
 * The members of one dimension in a rule's scope.
 */
public class FormulaCondition implements Serializable {

    /**
     * Fixed at 1, so serialized forms keep matching while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it is null until set.
     */
    private Long dimension;
    private String dimensionNumber;
    private String dimShortNumber;
    private List<MemberCondition> memberList;

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
