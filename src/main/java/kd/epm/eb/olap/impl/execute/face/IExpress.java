package kd.epm.eb.olap.impl.execute.face;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A node of a parsed business-rule formula.
 */
public interface IExpress {

	/** The node as MDX, member references resolved through the environment. */
	String toMdx(Environment env);

	/** The node as MDX, member references resolved through the formula the node is bound to. */
	String toMdx();

	/** The node as the cube's expression text. */
	String toShrekString(Environment env);

	/** The node as the rule editor's panels, one per token. */
	List<ExprPanel> toPanel(PanelEnvironment env);

	/**
	 * The cells (member numbers per dimension; a dimension left out is open) that the node reads
	 * when the rule computes the given target range; null when it reads none.
	 */
	Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator);

	/** Throws a ParseException when the node is not allowed where it stands. */
	void doCheck(CheckEnvironment env);

	/** The dimensions in which the node spreads one value over many target cells; null for none. */
	Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator);
}
