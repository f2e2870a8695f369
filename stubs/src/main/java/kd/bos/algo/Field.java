// Stand-in for the host platform's API: one column of an in-memory row set.
package kd.bos.algo;

public class Field {

	private final String name;
	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType == null ? DataType.AnyType : dataType;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
