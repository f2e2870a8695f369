package kd.epm.eb.common.constant;

/**
 * The constants of the task-execution commands (those that share it add their own).
 */
public interface BgTaskExecuteConstant {
}
