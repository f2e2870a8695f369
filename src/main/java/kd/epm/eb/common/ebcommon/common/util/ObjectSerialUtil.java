package kd.epm.eb.common.ebcommon.common.util;

/**
 * The serial helpers of the spread services: those of kd.epm.eb.common.utils.ObjectSerialUtil.
 */
public class ObjectSerialUtil extends kd.epm.eb.common.utils.ObjectSerialUtil {
}
