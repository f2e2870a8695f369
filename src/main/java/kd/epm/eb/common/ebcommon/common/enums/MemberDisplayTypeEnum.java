package kd.epm.eb.common.ebcommon.common.enums;

/**
 * How a member is shown in a report cell.
 */
public enum MemberDisplayTypeEnum {

    NUMBER(1),
    NAME(2),
    NAMEANDNUMBER(3),
    SIMPLENAME(4),
    SIMNAMENUMBER(5);

    private final int index;

    MemberDisplayTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
