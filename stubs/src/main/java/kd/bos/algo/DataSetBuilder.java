// Stand-in for the host platform's API: collects rows for an in-memory row set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.RowFactory;

public class DataSetBuilder {

	private final RowMeta rowMeta;
	private final List<Row> rows = new ArrayList<>();

	DataSetBuilder(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public DataSetBuilder append(Object[] values) {
		rows.add(RowFactory.createRow(rowMeta, values));
		return this;
	}

	public DataSet build() {
		return new DataSet(rowMeta, new ArrayList<>(rows));
	}
}
