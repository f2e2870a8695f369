package kd.epm.eb.olap.impl.utils;

import kd.bos.exception.KDBizException;

/**
 * A template or rule variable that has no value, or whose value can't be turned into a member.
 */
public class VarException extends KDBizException {

	private static final long serialVersionUID = 1L;

	public VarException(String message) {
		super(message);
	}
}
