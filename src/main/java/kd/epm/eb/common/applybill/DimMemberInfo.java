package kd.epm.eb.common.applybill;

import java.io.Serializable;

/** A member of a bill row: whether it is a leaf, and its long number wrapped in "!" ("!A!A1!") for containment tests. */
public class DimMemberInfo implements Serializable {

    private final boolean leaf;
    private final String longNumber;

    public DimMemberInfo(boolean leaf, String longNumber) {
        this.leaf = leaf;
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
