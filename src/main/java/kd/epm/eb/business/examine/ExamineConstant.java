/*
 * Shared constants for the budget examine code: a log prefix, a numeric limit and a formula
 * string.
 */
package kd.epm.eb.business.examine;

public class ExamineConstant {
	public static final String BGEXAMINE_LOG_TAG="budget-examine-log : ";
	public static final int MAX_VALUE_RANGE=1000000;
	public static final String RELSCRIPT="(A-B)/B";//公式
}
