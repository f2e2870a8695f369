package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * What a panel of the rule editor shows: plain text (operators, brackets), a member reference, a
 * number or a function.
 */
public enum ExprPanelType {
	String, Member, Number, Function
}
