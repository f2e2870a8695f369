// Stand-in for the host platform's API: rows read by SQL from the database, under the given columns (in select-list order).
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {

	private final String name;
	private final String routeKey;
	private final String sql;
	private final Object[] params;
	private final RowMeta rowMeta;

	public DbInput(String name, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
		this.name = name;
		this.routeKey = routeKey;
		this.sql = sql;
		this.params = params;
		this.rowMeta = rowMeta;
	}

	@Override
	public DataSet read() {
		DataSetBuilder builder = Algo.create(name).createDataSetBuilder(rowMeta);
		List<Object[]> rows = new ArrayList<>();
		try (DataSet source = DB.queryDataSet(name, DBRoute.of(routeKey), sql, params)) {
			for (Row row : source) {
				Object[] values = new Object[rowMeta.getFieldCount()];
				for (int i = 0; i < values.length && i < row.size(); i++) {
					values[i] = row.get(i);
				}
				rows.add(values);
			}
		}
		rows.forEach(builder::append);
		return builder.build();
	}
}
