// Stand-in for the host platform's API: makes a row from its metadata and values.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class RowFactory {

	private RowFactory() {
	}

	public static Row createRow(RowMeta rowMeta, Object[] values) {
		Object[] converted = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < converted.length && i < values.length; i++) {
			converted[i] = rowMeta.getField(i).getDataType().convert(values[i]);
		}
		return new Row(rowMeta, converted);
	}
}
