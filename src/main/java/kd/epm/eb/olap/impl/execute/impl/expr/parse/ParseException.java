package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.bos.exception.KDBizException;

/**
 * A rule formula that can't be parsed, or that is not allowed as written.
 */
public class ParseException extends KDBizException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
