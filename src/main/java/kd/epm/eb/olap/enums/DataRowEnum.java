package kd.epm.eb.olap.enums;

/**
 * The kinds of columns of an analysis report: data read from the cube, or a custom formula.
 */
public enum DataRowEnum {
	DATA(0), CUSTOM(1);

	private final int index;

	DataRowEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
