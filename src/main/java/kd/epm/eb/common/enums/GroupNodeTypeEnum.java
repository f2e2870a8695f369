/*
 * Pairs each group node state with an int index, starting at zero for NONE.
 */
package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {

    NONE(0),
    EXPEND(1),
    COLLAPSE(2);

    private final int index;

    GroupNodeTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
