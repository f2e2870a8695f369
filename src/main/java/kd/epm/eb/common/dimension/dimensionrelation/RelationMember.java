/*
 * An immutable pair of a dimension number and a member number that serves as a key in the relation
 * maps. Equality and hashing use both parts, and either part may be null.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member of a dimension in a dimension relation.
 */
public class RelationMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;

    public RelationMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both numbers match, with null matching null, so a lookup built from a
        // new RelationMember finds the stored entry.
        return o instanceof RelationMember && Objects.equals(dimNumber, ((RelationMember) o).dimNumber)
                && Objects.equals(memberNumber, ((RelationMember) o).memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, memberNumber);
    }

    @Override
    public String toString() {
        // Prints as dim:member, for example Account:A01; a null part prints as null.
        return dimNumber + ":" + memberNumber;
    }
}
