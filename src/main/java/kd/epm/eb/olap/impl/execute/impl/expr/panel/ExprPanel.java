package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * One token of a formula as the rule editor shows it: a key, a type, whether the user may pick
 * another value for it, and the texts shown with the values behind them.
 */
public class ExprPanel {

	private final String key;
	private final ExprPanelType type;
	private final boolean editable;
	private final List<String> showStrings = new ArrayList<>(2);
	private final List<Object> values = new ArrayList<>(2);

	public ExprPanel(String key, ExprPanelType type, boolean editable) {
		this.key = key;
		this.type = type;
		this.editable = editable;
	}

	public void addShowStringAndValue(String showString, Object value) {
		showStrings.add(showString);
		values.add(value);
	}

	public String getKey() {
		return key;
	}

	public ExprPanelType getType() {
		return type;
	}

	public boolean isEditable() {
		return editable;
	}

	public List<String> getShowStrings() {
		return showStrings;
	}

	public List<Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.join("", showStrings);
	}
}
