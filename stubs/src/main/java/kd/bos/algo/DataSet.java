// Stand-in for the host platform's API: an in-memory row set, read once by iteration, with the operations the callers use.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final RowMeta rowMeta;
	private final List<Row> rows;
	private int position;

	DataSet(RowMeta rowMeta, List<Row> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public boolean hasNext() {
		return position < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return rows.get(position++);
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	/** True when no row is left to read. */
	public boolean isEmpty() {
		return !hasNext();
	}

	/** The rows not read yet; reading a derived set leaves this one as it is. */
	List<Row> remaining() {
		return new ArrayList<>(rows.subList(position, rows.size()));
	}

	public DataSet copy() {
		return new DataSet(rowMeta, remaining());
	}

	/** The rows of this set, then those of the other, under this set's columns. */
	public DataSet union(DataSet other) {
		List<Row> all = remaining();
		for (Row row : other.remaining()) {
			all.add(new Row(rowMeta, row.values()));
		}
		return new DataSet(rowMeta, all);
	}

	public CachedDataSet.Builder cacheBuilder(CacheHint hint) {
		return new CachedDataSet.Builder(hint);
	}

	@Override
	public void close() {
		position = rows.size();
	}
}
