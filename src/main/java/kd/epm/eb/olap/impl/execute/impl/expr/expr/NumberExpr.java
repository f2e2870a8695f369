/*
 * Lets a numeric literal take part in rule formulas. Every text form is the literal's own
 * toString, and the editor shows it as a Number panel. It adds no range, no enlarge dimensions and
 * no check failures.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A number in a rule formula; the number itself is held as in the examine formulas.
 */
public class NumberExpr extends kd.epm.eb.business.expr.expr.NumberExpr implements IExpress {

	private static final long serialVersionUID = 1L;

	public NumberExpr(String numeric) {
		super(numeric);
	}

	@Override
	public String toMdx(Environment env) {
		return toString();
	}

	@Override
	public String toMdx() {
		return toString();
	}

	@Override
	public String toShrekString(Environment env) {
		return toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		// The panel shows the literal as text and keeps the parsed number from getNumber() as its
		// value.
		ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.Number, true);
		panel.addShowStringAndValue(toString(), getNumber());
		return Lists.newArrayList(panel);
	}

	/** A number reads no cell. */
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return null;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// a number is allowed wherever a value is
	}

	/**
	 * Null means the number adds no dimensions; a BinaryExpr or IfExpr parent then uses only the
	 * other parts' sets.
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		return null;
	}
}
