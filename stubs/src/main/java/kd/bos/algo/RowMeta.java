// Stand-in for the host platform's API: the columns of an in-memory row set; names match ignoring case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name)];
	}

	public String getFieldName(int index) {
		return fields[index].getName();
	}

	public String[] getFieldNames() {
		return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
	}

	/** The column's index; an unknown name throws AlgoException. */
	public int getFieldIndex(String name) {
		int index = getFieldIndex(name, false);
		if (index < 0) {
			throw new AlgoException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
		}
		return index;
	}

	/** The column's index, or -1 for an unknown name when failOnMissing is false. */
	public int getFieldIndex(String name, boolean failOnMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (failOnMissing) {
			return getFieldIndex(name);
		}
		return -1;
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}
