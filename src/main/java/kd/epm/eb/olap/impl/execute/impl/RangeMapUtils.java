package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Union and intersection of cell ranges. A range maps dimension numbers to member numbers; a
 * dimension left out is open (all members). A null range is a side that reads no cell, such as a
 * number: it leaves the other range as it is.
 */
public class RangeMapUtils {

	private RangeMapUtils() {
	}

	/** The cells in either range: open where either is open. */
	public static Map<String, Set<String>> union(int dimensionNum, Map<String, Set<String>> range1, Map<String, Set<String>> range2) {
		if (range1 == null || range2 == null) {
			return range1 == null ? range2 : range1;
		}
		Map<String, Set<String>> result = new HashMap<>(dimensionNum);
		for (Map.Entry<String, Set<String>> entry : range1.entrySet()) {
			Set<String> other = range2.get(entry.getKey());
			if (other != null) {
				Set<String> members = new LinkedHashSet<>(entry.getValue());
				members.addAll(other);
				result.put(entry.getKey(), members);
			}
		}
		return result;
	}

	/** The cells in both ranges: limited where either is limited. */
	public static Map<String, Set<String>> intersection(int dimensionNum, Map<String, Set<String>> range1, Map<String, Set<String>> range2) {
		if (range1 == null || range2 == null) {
			return range1 == null ? range2 : range1;
		}
		Map<String, Set<String>> result = new HashMap<>(dimensionNum);
		range1.forEach((dim, members) -> result.put(dim, new LinkedHashSet<>(members)));
		range2.forEach((dim, members) -> result.merge(dim, new LinkedHashSet<>(members), (a, b) -> {
			a.retainAll(b);
			return a;
		}));
		return result;
	}
}
