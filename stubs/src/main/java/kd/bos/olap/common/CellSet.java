// Stand-in for the host platform's API: OLAP cells, each a member per dimension (in the set's dimension order) with a value per measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellSet {

	private final String[] dimensions;
	private final String[] measures;
	private final Map<List<String>, Object[]> cells = new LinkedHashMap<>();
	private final List<List<String>> keys = new ArrayList<>();
	private boolean fromQuery = true;

	public CellSet(String[] dimensions, String[] measures) {
		this.dimensions = dimensions.clone();
		this.measures = measures.clone();
	}

	public String[] getDimensions() {
		return dimensions.clone();
	}

	public String[] getMeasures() {
		return measures.clone();
	}

	public boolean isFromQuery() {
		return fromQuery;
	}

	public void setFromQuery(boolean fromQuery) {
		this.fromQuery = fromQuery;
	}

	private int measureIndex(String measure) {
		int index = Arrays.asList(measures).indexOf(measure);
		if (index < 0) {
			throw new IllegalArgumentException("Measure " + measure + " is not in " + Arrays.toString(measures));
		}
		return index;
	}

	/** Sets one measure of the cell at the given members, one per dimension. */
	public void set(String[] members, String measure, Object value) {
		if (members.length != dimensions.length) {
			throw new IllegalArgumentException("Cell " + Arrays.toString(members) + " does not fit dimensions " + Arrays.toString(dimensions));
		}
		int index = measureIndex(measure);
		cells.computeIfAbsent(Arrays.asList(members.clone()), k -> {
			keys.add(k);
			return new Object[measures.length];
		})[index] = value;
	}

	public Object getValue(String[] members, String measure) {
		Object[] values = cells.get(Arrays.asList(members));
		return values == null ? null : values[measureIndex(measure)];
	}

	public int getCount() {
		return cells.size();
	}

	/** The members of the index-th cell, in dimension order. */
	public String[] getMembers(int index) {
		return keys.get(index).toArray(new String[0]);
	}

	public Object getValue(int index, String measure) {
		return cells.get(keys.get(index))[measureIndex(measure)];
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(Arrays.toString(dimensions)).append(Arrays.toString(measures));
		cells.forEach((key, values) -> text.append('\n').append(key).append(" = ").append(Arrays.toString(values)));
		return text.toString();
	}
}
