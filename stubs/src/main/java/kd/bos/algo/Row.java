// Stand-in for the host platform's API: one row of an in-memory row set, read by column name (ignoring case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public class Row {

	private final RowMeta rowMeta;
	private final Object[] values;

	public Row(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public Object[] values() {
		return values.clone();
	}

	public int size() {
		return values.length;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String field) {
		return values[rowMeta.getFieldIndex(field)];
	}

	public String getString(int index) {
		Object value = get(index);
		return value == null ? null : String.valueOf(value);
	}

	public String getString(String field) {
		return getString(rowMeta.getFieldIndex(field));
	}

	public Long getLong(int index) {
		Object value = DataType.LongType.convert(get(index));
		return (Long) value;
	}

	public Long getLong(String field) {
		return getLong(rowMeta.getFieldIndex(field));
	}

	public Integer getInteger(int index) {
		return (Integer) DataType.IntegerType.convert(get(index));
	}

	public Integer getInteger(String field) {
		return getInteger(rowMeta.getFieldIndex(field));
	}

	public BigDecimal getBigDecimal(int index) {
		return DataType.toBigDecimal(get(index));
	}

	public BigDecimal getBigDecimal(String field) {
		return getBigDecimal(rowMeta.getFieldIndex(field));
	}

	public Double getDouble(String field) {
		return (Double) DataType.DoubleType.convert(get(field));
	}

	public Boolean getBoolean(int index) {
		Object value = get(index);
		return value == null ? null : DataType.toBoolean(value);
	}

	public Boolean getBoolean(String field) {
		return getBoolean(rowMeta.getFieldIndex(field));
	}

	public Date getDate(int index) {
		Object value = get(index);
		return value == null ? null : DataType.toDate(value);
	}

	public Date getDate(String field) {
		return getDate(rowMeta.getFieldIndex(field));
	}

	public Timestamp getTimestamp(int index) {
		return (Timestamp) DataType.TimestampType.convert(get(index));
	}

	public Timestamp getTimestamp(String field) {
		return getTimestamp(rowMeta.getFieldIndex(field));
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
