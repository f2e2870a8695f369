// Stand-in for the host platform's API: an OLAP query; the dimensions it returns, its measures, filters and row limit.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {

	private final List<String> dimensions = new ArrayList<>();
	private final List<String> measures = new ArrayList<>();
	private boolean excludeNull;
	private int top;

	public void addDims(String[] dims) {
		dimensions.addAll(Arrays.asList(dims));
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public void addMeasures(String[] names) {
		measures.addAll(Arrays.asList(names));
	}

	public List<String> getMeasures() {
		return measures;
	}

	public boolean isExcludeNull() {
		return excludeNull;
	}

	public void setExcludeNull(boolean excludeNull) {
		this.excludeNull = excludeNull;
	}

	public int getTop() {
		return top;
	}

	/** At most this many cells come back; 0 means no limit. */
	public void setTop(int top) {
		this.top = top;
	}

	@Override
	public String toString() {
		return super.toString() + " dims=" + dimensions + " measures=" + measures;
	}
}
