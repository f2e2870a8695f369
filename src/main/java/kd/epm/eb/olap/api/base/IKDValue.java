package kd.epm.eb.olap.api.base;

import java.math.BigDecimal;

/**
 * The value of a cube cell: a number or a text.
 */
public interface IKDValue {

	Object getValue();

	boolean isDecimal();

	/** The number, or null when the value is not one. */
	BigDecimal getDecimal();

	void setDecimal(BigDecimal decimal);

	/** The value as text, or null when empty. */
	String getString();
}
