package kd.epm.eb.common.constant;

/**
 * The constants of the report query designer (those that share it add their own).
 */
public interface ReportQueryDesignerConstant {
}
