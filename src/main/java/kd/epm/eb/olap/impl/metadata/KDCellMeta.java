package kd.epm.eb.olap.impl.metadata;

/**
 * Where a cube cell stands: its member numbers, in the order of the query's dimensions.
 */
public class KDCellMeta {

	private final String[] number;

	private KDCellMeta(String[] number) {
		this.number = number;
	}

	public static KDCellMeta of(String[] number) {
		return new KDCellMeta(number);
	}

	public String[] getNumber() {
		return number;
	}
}
