// Stand-in for the host platform's API: the column types of an in-memory row set, with the value conversion each one does.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class DataType {

	public static final DataType StringType = new DataType("String");
	public static final DataType LongType = new DataType("Long");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType DoubleType = new DataType("Double");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Converts a value to this type; null stays null. */
	public Object convert(Object value) {
		if (value == null || this == AnyType) {
			return value;
		}
		if (this == StringType) {
			return value instanceof String ? value : String.valueOf(value);
		}
		if (this == BooleanType) {
			return toBoolean(value);
		}
		if (this == DateType || this == TimestampType) {
			Date date = toDate(value);
			return this == TimestampType && date != null && !(date instanceof Timestamp) ? new Timestamp(date.getTime()) : date;
		}
		BigDecimal number = toBigDecimal(value);
		if (number == null) {
			return null;
		}
		if (this == LongType) {
			return number.longValue();
		}
		if (this == IntegerType) {
			return number.intValue();
		}
		if (this == DoubleType) {
			return number.doubleValue();
		}
		return number;
	}

	public static Object convertValue(DataType type, Object value) {
		return type.convert(value);
	}

	static BigDecimal toBigDecimal(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		String text = String.valueOf(value).trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		String text = String.valueOf(value).trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) value);
		}
		if (value instanceof java.time.LocalDate) {
			return java.sql.Date.valueOf((java.time.LocalDate) value);
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = String.valueOf(value).trim();
		if (text.isEmpty()) {
			return null;
		}
		return text.length() <= 10 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text.replace('T', ' '));
	}

	/** The type that holds the given Java value. */
	public static DataType of(Object value) {
		if (value instanceof String) {
			return StringType;
		}
		if (value instanceof Long) {
			return LongType;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return IntegerType;
		}
		if (value instanceof Double || value instanceof Float) {
			return DoubleType;
		}
		if (value instanceof BigDecimal) {
			return BigDecimalType;
		}
		if (value instanceof Boolean) {
			return BooleanType;
		}
		if (value instanceof Timestamp) {
			return TimestampType;
		}
		if (value instanceof Date) {
			return DateType;
		}
		return AnyType;
	}

	@Override
	public String toString() {
		return name;
	}
}
