package kd.epm.eb.common.permission.enums;

/**
 * The permission a user has on a dimension member.
 */
public enum DimMembPermType {

    READ(1),
    WRITE(2),
    MANAGER(3);

    private final int index;

    DimMembPermType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
