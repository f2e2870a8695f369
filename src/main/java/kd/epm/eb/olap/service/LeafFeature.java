package kd.epm.eb.olap.service;

/**
 * Which members of a scope a business rule runs on: all of them, leaf members only, or
 * non-leaf members only (the stored execute range of a rule is the constant's name).
 */
public enum LeafFeature {
	ALL, LEAF, NOTLEAF;

	/** The stored execute range, which of() reads back. */
	public String getNumber() {
		return name();
	}

	public static LeafFeature of(String name) {
		return valueOf(name.trim().toUpperCase());
	}
}
