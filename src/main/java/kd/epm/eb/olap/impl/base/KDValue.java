/*
 * Wraps one cube cell value. Numbers that are not BigDecimal become BigDecimal on creation, so the
 * number accessors work only on BigDecimal; text and other objects are kept as given.
 */
package kd.epm.eb.olap.impl.base;

import java.math.BigDecimal;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * A cube cell value; numbers are held as BigDecimal.
 */
public class KDValue implements IKDValue {

	/**
	 * A shared value whose text is "true", the form Properties.isTrue accepts.
	 */
	public static final KDValue TRUE = new KDValue("true");

	private Object value;

	private KDValue(Object value) {
		this.value = value;
	}

	public static KDValue valueOf(Object value) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			// Goes through toString, so the double 0.1 becomes exactly 0.1 rather than its binary
			// expansion.
			return new KDValue(new BigDecimal(value.toString()));
		}
		return new KDValue(value);
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public boolean isDecimal() {
		return value instanceof BigDecimal;
	}

	@Override
	public BigDecimal getDecimal() {
		// Null for text or null values.
		return isDecimal() ? (BigDecimal) value : null;
	}

	@Override
	public void setDecimal(BigDecimal decimal) {
		this.value = decimal;
	}

	@Override
	public String getString() {
		return value == null ? null : value.toString();
	}

	@Override
	public boolean equals(Object o) {
		// BigDecimal.equals compares scale too, so 1.0 and 1.00 are not equal.
		return o instanceof KDValue && java.util.Objects.equals(value, ((KDValue) o).value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
