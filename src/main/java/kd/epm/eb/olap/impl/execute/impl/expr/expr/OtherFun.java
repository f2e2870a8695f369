/*
 * Holds a function call and renders it by rendering each argument in order and joining the results
 * inside Name(...). The FormulaPojo is pushed down through all arguments by setPojo, and again at
 * the start of toMdx(), so member references inside the call render with the same formula. Checks
 * require a RuleFunctionEnum name and look at the arguments outside condition mode, while range
 * and enlarge results are the union over the arguments.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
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
 * A rule function call, Name(argument, ...); the name is one of RuleFunctionEnum.
 */
public class OtherFun implements IExpress {

	private final String functionName;
	private final List<IExpress> params;

	private FormulaPojo pojo = null;

	public OtherFun(String functionName, List<IExpress> params) {
		this.functionName = functionName;
		this.params = params;
	}

	public String getFunctionName() {
		return functionName;
	}

	public List<IExpress> getParams() {
		return params;
	}

	public void setPojo(FormulaPojo pojo) {
		this.pojo = pojo;
		// Walks down nested calls and IF nodes recursively; arguments of other types, such as
		// numbers, take no pojo.
		for (IExpress param : params) {
			if (param instanceof MdxMemberExpr) {
				((MdxMemberExpr) param).setPojo(pojo);
			} else if (param instanceof BinaryExpr) {
				((BinaryExpr) param).setPojo(pojo);
			} else if (param instanceof IfExpr) {
				((IfExpr) param).setPojo(pojo);
			} else if (param instanceof OtherFun) {
				((OtherFun) param).setPojo(pojo);
			}
		}
	}

	@Override
	public String toMdx(Environment env) {
		List<String> args = new ArrayList<>(params.size());
		params.forEach(param -> args.add(param.toMdx(env)));
		return functionName + '(' + String.join(",", args) + ')';
	}

	@Override
	public String toMdx() {
		// Pushes the current pojo down before rendering, so member arguments resolve their members
		// from this call's formula.
		setPojo(pojo);
		List<String> args = new ArrayList<>(params.size());
		params.forEach(param -> args.add(param.toMdx()));
		return functionName + '(' + String.join(",", args) + ')';
	}

	@Override
	public String toShrekString(Environment env) {
		List<String> args = new ArrayList<>(params.size());
		params.forEach(param -> args.add(param.toShrekString(env)));
		// The Shrek form spaces its separators, as F(a , b ).
		return functionName + '(' + String.join(" , ", args) + " )";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = new ArrayList<>(8);
		// The name panel carries the function name as both its shown text and its value. Commas go
		// only between arguments, so a call with no arguments gives just the name, ( and ).
		ExprPanel name = new ExprPanel(env.createKey(), ExprPanelType.Function, true);
		name.addShowStringAndValue(functionName, functionName);
		panels.add(name);
		panels.add(text(env, "("));
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) {
				panels.add(text(env, ","));
			}
			panels.addAll(params.get(i).toPanel(env));
		}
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
		// Starts from null and folds each argument's range in with union; with no arguments the
		// result stays null.
		Map<String, Set<String>> range = null;
		for (IExpress param : params) {
			range = RangeMapUtils.union(evaluator.getDimensionNum(), range, param.analyzeRange(leftRange, evaluator));
		}
		return range;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		try {
			// valueOf needs an exact, case-sensitive match, and its IllegalArgumentException is
			// turned into a ParseException that names the function.
			RuleFunctionEnum.valueOf(functionName);
		} catch (IllegalArgumentException e) {
			throw new ParseException(ResManager.loadResFormat("解析出错,不支持的函数:%1", "RuleManagePlugin2_45", "epm-eb-formplugin", functionName));
		}
		boolean wasCondition = env.isCondition();
		// Arguments are values, so condition mode is off while they are checked, and the caller's
		// mode is restored afterwards.
		env.setCondition(false);
		for (IExpress param : params) {
			param.doCheck(env);
		}
		env.setCondition(wasCondition);
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// As in IfExpr, the first non-null set is copied, so the arguments' own sets stay
		// unchanged; null means no argument adds a dimension.
		Set<String> dims = null;
		for (IExpress param : params) {
			Set<String> paramDims = param.checkRuleEnlarge(evaluator);
			if (paramDims != null) {
				dims = dims == null ? new HashSet<>(paramDims) : dims;
				dims.addAll(paramDims);
			}
		}
		return dims;
	}

	@Override
	public String toString() {
		List<String> args = new ArrayList<>(params.size());
		params.forEach(param -> args.add(param.toString()));
		return functionName + '(' + String.join(",", args) + ')';
	}
}
