// Stand-in for the host platform's API: which members of a range a rule covers.
package kd.bos.algo.olap;

public enum LeafFeature {
	ALL, LEAF, NOTLEAF;

	/** The feature of the given name (as name() gives it), ignoring case. */
	public static LeafFeature of(String name) {
		return valueOf(name.trim().toUpperCase());
	}
}
