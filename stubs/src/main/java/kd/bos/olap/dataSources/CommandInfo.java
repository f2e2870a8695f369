// Stand-in for the host platform's API: an OLAP command, limited by dimension filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CommandInfo {

	private final List<DimensionFilterItem> filter = new ArrayList<>();

	public void addFilter(String dimension, String[] members) {
		filter.add(new DimensionFilterItem(dimension, members));
	}

	public List<DimensionFilterItem> getFilter() {
		return filter;
	}

	/** True when the cell's member of every filtered dimension is one of the filter's members. */
	boolean matches(Map<String, String> coordinates) {
		for (DimensionFilterItem item : filter) {
			if (!item.getValues().contains(coordinates.get(item.getName()))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " filter=" + filter;
	}
}
