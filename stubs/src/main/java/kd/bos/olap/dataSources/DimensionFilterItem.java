// Stand-in for the host platform's API: the members of one dimension that an OLAP command is limited to.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DimensionFilterItem {

	private final String name;
	private final List<String> values;

	public DimensionFilterItem(String name, String[] values) {
		this.name = name;
		this.values = new ArrayList<>(Arrays.asList(values));
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return name + values;
	}
}
