package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * Gives the panels of one formula their keys, numbered in order.
 */
public class PanelEnvironment {

	private final String prefix;
	private int next = 0;

	public PanelEnvironment() {
		this("panel");
	}

	public PanelEnvironment(String prefix) {
		this.prefix = prefix;
	}

	public String createKey() {
		return prefix + (next++);
	}
}
