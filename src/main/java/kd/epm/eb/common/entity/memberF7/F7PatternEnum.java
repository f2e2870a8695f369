package kd.epm.eb.common.entity.memberF7;

/** How a member range picker is used: FLOAT picks the members of a float (open) row area. */
public enum F7PatternEnum {
    FLOAT
}
