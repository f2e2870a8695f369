/*
 * Renders a three-way choice in every output form: IIF for MDX, if for the Shrek string, and IF
 * panels for the editor. The condition is rendered and checked in condition mode, which makes a
 * BinaryExpr wrap member operands in CoalesceEmpty and accept only comparisons or AND/OR, while
 * the two branches are handled as plain values. Range analysis and enlarge checks take all three
 * parts, since either branch may be the one read.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * IF(condition, value when true, value when false) in a rule formula.
 */
public class IfExpr implements IExpress {

	private final IExpress condition;
	private final IExpress trueExpr;
	private final IExpress falseExpr;

	private FormulaPojo pojo = null;

	public IfExpr(IExpress condition, IExpress trueExpr, IExpress falseExpr) {
		this.condition = condition;
		this.trueExpr = trueExpr;
		this.falseExpr = falseExpr;
	}

	public IExpress getCondition() {
		return condition;
	}

	public IExpress getTrueExpr() {
		return trueExpr;
	}

	public IExpress getFalseExpr() {
		return falseExpr;
	}

	public void setPojo(FormulaPojo pojo) {
		this.pojo = pojo;
	}

	@Override
	public String toMdx(Environment env) {
		// Saving and restoring the flag keeps condition mode to the condition alone; the branches,
		// and anything rendered after this node, keep the caller's mode. For IF(MBR:[a]>0,1,2) the
		// member becomes CoalesceEmpty(<member mdx>,0), while 1 and 2 stay as they are.
		boolean wasCondition = env.isCondition();
		env.setCondition(true);
		String conditionMdx = condition.toMdx(env);
		env.setCondition(wasCondition);
		return "IIF(" + conditionMdx + ", " + trueExpr.toMdx(env) + ", " + falseExpr.toMdx(env) + ')';
	}

	@Override
	public String toMdx() {
		// Without an Environment the flag is stored on a BinaryExpr condition itself; bind only
		// ever sets it to true and never clears it on the branches.
		bind(condition, true);
		bind(trueExpr, false);
		bind(falseExpr, false);
		return "IIF(" + condition.toMdx() + ", " + trueExpr.toMdx() + ", " + falseExpr.toMdx() + ')';
	}

	/** Hands this node's formula on to the branch; a condition renders its members as CoalesceEmpty. */
	private void bind(IExpress expr, boolean isCondition) {
		if (expr instanceof BinaryExpr) {
			BinaryExpr binaryExpr = (BinaryExpr) expr;
			binaryExpr.setPojo(pojo);
			if (isCondition) {
				binaryExpr.setCondition(true);
			}
		} else if (expr instanceof MdxMemberExpr) {
			((MdxMemberExpr) expr).setPojo(pojo);
		} else if (expr instanceof IfExpr) {
			((IfExpr) expr).setPojo(pojo);
		} else if (expr instanceof OtherFun) {
			((OtherFun) expr).setPojo(pojo);
		}
	}

	@Override
	public String toShrekString(Environment env) {
		return "if(" + condition.toShrekString(env) + " , " + trueExpr.toShrekString(env) + " , " + falseExpr.toShrekString(env) + " )";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = new ArrayList<>(16);
		// Each token is its own String panel, and keys are drawn from env left to right, so the
		// parts get keys in reading order.
		panels.add(text(env, "IF"));
		panels.add(text(env, "("));
		panels.addAll(condition.toPanel(env));
		panels.add(text(env, ","));
		panels.addAll(trueExpr.toPanel(env));
		panels.add(text(env, ","));
		panels.addAll(falseExpr.toPanel(env));
		panels.add(text(env, ")"));
		return panels;
	}

	private static ExprPanel text(PanelEnvironment env, String s) {
		ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel.addShowStringAndValue(s, null);
		return panel;
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// All three parts are analysed against the same incoming range and merged, so the result
		// covers cells read by the condition and by either branch.
		Map<String, Set<String>> range = RangeMapUtils.union(evaluator.getDimensionNum(),
				condition.analyzeRange(leftRange, evaluator), trueExpr.analyzeRange(leftRange, evaluator));
		return RangeMapUtils.union(evaluator.getDimensionNum(), range, falseExpr.analyzeRange(leftRange, evaluator));
	}

	/** The condition must be a comparison, AND/OR or a Bool function; the branches are values. */
	@Override
	public void doCheck(CheckEnvironment env) {
		// A lone member or number cannot be a condition; the message carries the condition's own
		// text.
		if (!(condition instanceof BinaryExpr) && !(condition instanceof OtherFun)) {
			throw new ParseException(ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符:%1",
					"RuleManagePlugin2_43", "epm-eb-formplugin", condition.toString()));
		}
		boolean wasCondition = env.isCondition();
		// Condition mode limits a BinaryExpr to comparisons and AND/OR; turning it off before the
		// branches checks them as values, and the caller's mode is put back at the end.
		env.setCondition(true);
		condition.doCheck(env);
		env.setCondition(false);
		trueExpr.doCheck(env);
		falseExpr.doCheck(env);
		env.setCondition(wasCondition);
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// A null from a part adds nothing. The first non-null set is copied, so the parts' own
		// sets are never changed: for {a}, null and {b} the result is {a,b}, and three nulls give
		// null.
		Set<String> dims = null;
		for (IExpress expr : new IExpress[]{condition, trueExpr, falseExpr}) {
			Set<String> exprDims = expr.checkRuleEnlarge(evaluator);
			if (exprDims != null) {
				dims = dims == null ? new HashSet<>(exprDims) : dims;
				dims.addAll(exprDims);
			}
		}
		return dims;
	}

	@Override
	public String toString() {
		return "IF(" + condition + ',' + trueExpr + ',' + falseExpr + ')';
	}
}
