package kd.epm.eb.common.applytemplatecolumn;

/** The kind of a template column's control. */
public enum ColumnEnum {
    Text
}
