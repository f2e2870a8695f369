/*
 * Represents one binary operation node in a parsed rule formula tree: an operator plus left and
 * right subexpressions, rendered into several text forms (MDX with or without an Environment, a
 * list of display panels, the toShrekString form and a plain string). Each renderer recurses into
 * both children and brackets a child BinaryExpr according to OperationType.comparePRI. The right
 * side of operator SID 20 (assignment) is never bracketed. doCheck validates the tree top-down,
 * setting and clearing flags on a CheckEnvironment shared by the whole walk. analyzeRange and
 * checkRuleEnlarge merge the children's results by union or intersection, chosen by the operator's
 * isUnion flag.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 二元表达式
 */
public class BinaryExpr implements IExpress {

	/**
	 * Operator of this node; its SID controls bracketing, the assignment special case and every
	 * rule in doCheck.
	 */
	private AbstractOper operType;

	/**
	 * @param operType 运算类型
	 */
	public BinaryExpr(AbstractOper operType) {
		this.operType = operType;
	}

	/**
	 * Resolves the operator from its textual symbol through OperationType.getOperByStr.
	 */
	public BinaryExpr(String oper) {
		this.operType = OperationType.getOperByStr(oper);
	}

	/**
	 * Both operands must be set before any rendering, range or check method runs, because those
	 * methods dereference left and right without null checks.
	 */
	private IExpress left = null;

	private IExpress right = null;

	public AbstractOper getOperType() {
		return operType;
	}

	public void setOperType(AbstractOper operType) {
		this.operType = operType;
	}

	public void setLeft(IExpress left) {
		this.left = left;
	}

	public IExpress getLeft() {
		return left;
	}

	public void setRight(IExpress right) {
		this.right = right;
	}

	public IExpress getRight() {
		return right;
	}

	/**
	 * Renders left, operator and right with a single space on each side of the operator. A child
	 * BinaryExpr is bracketed when comparePRI of this SID against the child's SID returns zero or
	 * more, so a zero result also brackets it. Right operands of SID 20 are never bracketed.
	 */
	@Override
	public String toMdx(Environment env) {

		StringBuilder mdx = new StringBuilder();
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			if (OperationType.comparePRI(this.getOperType().getSID(), _left.getOperType().getSID()) >= 0) {
				//左边是二元表达式，如果加减乘除的优先级小于本身，表达式需要加括号
				mdx.append('(').append(left.toMdx(env)).append(')');
			} else {
				mdx.append(left.toMdx(env));
			}
		} else if (env.isCondition() && (left instanceof MdxMemberExpr)) {
			// Reached only when the left operand is not a BinaryExpr. In condition mode an empty
			// member value is replaced by 0 through MDX CoalesceEmpty, giving
			// CoalesceEmpty(member,0).
			String memberMdx = left.toMdx(env);
			mdx.append("CoalesceEmpty(")
					.append(memberMdx)
					.append(",0")
					.append(')');
		} else {
			mdx.append(left.toMdx(env));
		}

		mdx.append(' ').append(this.getOperType().getOper()).append(' ');

		// 20: 赋值运算，右边不加括号
		if (this.getOperType().getSID() == 20) {
			mdx.append(right.toMdx(env));
		} else if (right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(this.getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				//右边是二元表达式，如果加减乘除的优先级小于本身，表达式需要加括号
				//比如10-(10-11)
				mdx.append('(').append(right.toMdx(env)).append(')');
			} else {
				mdx.append(right.toMdx(env));
			}
		} else if (env.isCondition() && (right instanceof MdxMemberExpr)) {
			String memberMdx = right.toMdx(env);
			mdx.append("CoalesceEmpty(")
					.append(memberMdx)
					.append(",0")
					.append(')');
		} else {
			mdx.append(right.toMdx(env));
		}

		return mdx.toString();
	}

	/**
	 * Builds the same left, operator, right sequence as display panels. The bracketing rules
	 * differ from toMdx: a left child BinaryExpr is bracketed only when comparePRI is strictly
	 * positive, while a right child is bracketed at zero or above, except under SID 20.
	 */
	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {

		List<ExprPanel> panels = Lists.newLinkedList();

		boolean leftAddParenthesis = false;
		boolean rightAddParenthesis = false;

		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			//左边是二元表达式，如果加减乘除的优先级小于本身，表达式需要加括号
			leftAddParenthesis = OperationType.comparePRI(this.getOperType().getSID(), _left.getOperType().getSID()) > 0;
		}

		if (this.getOperType().getSID() != 20 && right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			//右边是二元表达式，如果加减乘除的优先级小于本身，表达式需要加括号
			rightAddParenthesis = OperationType.comparePRI(this.getOperType().getSID(), _right.getOperType().getSID()) >= 0;
		}

		// AndOper and OrOper are shown in function form, OPER(left,right), and both operands are
		// passed with bracketing turned off.
		if (this.getOperType() instanceof AndOper || this.getOperType() instanceof OrOper) {
			appendStringPanel(env, panels, this.getOperType().getOper());
			appendStringPanel(env, panels, "(");

			appendPartPanel(env, panels, false, left);
			appendStringPanel(env, panels, ",");
			appendPartPanel(env, panels, false, right);

			appendStringPanel(env, panels, ")");

		} else {
			appendPartPanel(env, panels, leftAddParenthesis, left);

			appendStringPanel(env, panels, this.getOperType().getOper());

			appendPartPanel(env, panels, rightAddParenthesis, right);
		}

		return panels;
	}

	/**
	 * Adds a child's own panels, surrounded by separate '(' and ')' string panels when the flag is
	 * set. The parameter names say left, but the method serves both sides.
	 */
	private void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean leftAddParenthesis, IExpress left) {
		if (leftAddParenthesis) {
			appendStringPanel(env, panels, "(");
		}

		panels.addAll(left.toPanel(env));

		if (leftAddParenthesis) {
			appendStringPanel(env, panels, ")");
		}
	}

	/**
	 * Each literal token becomes its own String-type panel with a fresh key from env.createKey and
	 * a null value, so every bracket, comma and operator symbol is a separate panel.
	 */
	private void appendStringPanel(PanelEnvironment env, List<ExprPanel> panels, String s) {
		ExprPanel panel1 = new ExprPanel(env.createKey(), ExprPanelType.String, false);

		panel1.addShowStringAndValue(s, null);
		panels.add(panel1);
	}

	/**
	 * Follows the same layout as toMdx(env), but uses each operator's getOperForShrek symbol and
	 * has no CoalesceEmpty wrapping. DivOper is instead rendered as the call div(left , right ,
	 * null ), and neither child is bracketed in that case.
	 */
	@Override
	public String toShrekString(Environment env) {
		StringBuilder mdx = new StringBuilder();
		if (this.getOperType() instanceof DivOper) {
			mdx.append("div(").append(left.toShrekString(env)).append(" , ").append(right.toShrekString(env)).append(" , ").append("null )");
			return mdx.toString();
		}
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			if (OperationType.comparePRI(this.getOperType().getSID(), _left.getOperType().getSID()) >= 0) {
				//左边是二元表达式，如果加减乘除的优先级小于本身，表达式需要加括号
				mdx.append('(').append(left.toShrekString(env)).append(')');
			} else {
				mdx.append(left.toShrekString(env));
			}
		} else {
			mdx.append(left.toShrekString(env));
		}

		mdx.append(' ').append(this.getOperType().getOperForShrek()).append(' ');

		if (this.getOperType().getSID() == 20) {
			mdx.append(right.toShrekString(env));
		} else if (right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(this.getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				//右边是二元表达式，如果加减乘除的优先级小于本身，表达式需要加括号
				//比如10-(10-11)
				mdx.append('(').append(right.toShrekString(env)).append(')');
			} else {
				mdx.append(right.toShrekString(env));
			}
		} else {
			mdx.append(right.toShrekString(env));
		}

		return mdx.toString();
	}

	/**
	 * Both children analyze the same incoming leftRange independently. Their maps are then merged
	 * over evaluator.getDimensionNum() dimensions, by RangeMapUtils.union when isUnion is true and
	 * by intersection otherwise.
	 */
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		Map<String, Set<String>> leftAnalyzeRange = left.analyzeRange(leftRange, evaluator);
		Map<String, Set<String>> rightAnalyzeRange = right.analyzeRange(leftRange, evaluator);

		boolean union = this.getOperType().isUnion();
		if (union) {
			return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}

		return RangeMapUtils.intersection(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
	}

	/**
	 * Validates recursively, driven by the first, condition and andOr flags of the shared
	 * environment. SID 13 is rejected everywhere. At the first node the expression must be an
	 * assignment whose left side is an MdxMemberExpr. Inside a condition or an and/or, only
	 * logical and/or operators or logic comparisons are accepted. Elsewhere, only operators in
	 * jiajianchengchu are accepted.
	 */
	@Override
	public void doCheck(final CheckEnvironment env) {
		int sid = this.getOperType().getSID();
		if (sid == 13) {
			throw new ParseException(ResManager.loadResFormat(
					"解析出错,不支持的符号:%1",
					"RuleManagePlugin2_42",
					"epm-eb-formplugin",
					this.getOperType().getOper()));
		}
		if (env.isFirst()) {
			if (sid != 20) {
				throw new ParseException(ResManager.loadKDString(
						"非赋值表达式，请重新设置",
						"RuleManagePlugin2_102",
						"epm-eb-formplugin"));
			}
			if (!(this.getLeft() instanceof MdxMemberExpr)) {
				throw new KDBizException(ResManager.loadKDString(
						"您所输入的公式有错误。",
						"RuleManagePlugin2_98",
						"epm-eb-formplugin"));
			}
			// The assignment target is checked while first is still true. Clearing first
			// afterwards keeps the right-hand expression, which is usually not an assignment, from
			// failing the SID 20 rule.
			getLeft().doCheck(env);
			env.setFirst(false);
			getRight().doCheck(env);
		} else if (env.isCondition() || env.isAndOr()) {
			// 22、23: 逻辑与、逻辑或
			if (sid == 22 || sid == 23) {
				// Before either operand is checked recursively, each must be a Bool-type function
				// or a BinaryExpr whose operator is outside jiajianchengchu.
				checkAndOrExpr(this.getLeft(), this.getOperType().getOper());
				checkAndOrExpr(this.getRight(), this.getOperType().getOper());
				// andOr is set again before the right side because checking the left subtree can
				// clear it; a nested and/or resets it to false when it finishes. It is cleared
				// once this node is done.
				env.setAndOr(true);

				getLeft().doCheck(env);
				env.setAndOr(true);
				getRight().doCheck(env);

				env.setAndOr(false);
			} else {
				// A logic comparison clears the condition flag before checking its operands. Both
				// branches do the same work and differ only in which flag admitted the node.
				if (env.isCondition() && OperationType.logicCompare.contains(sid)) {
					env.setCondition(false);
					getLeft().doCheck(env);
					getRight().doCheck(env);
				} else if (env.isAndOr() && OperationType.logicCompare.contains(sid)) {
					env.setCondition(false);
					getLeft().doCheck(env);
					getRight().doCheck(env);
				} else {
					throw new ParseException(ResManager.loadResFormat(
							"解析出错,IF表达式的条件表达式不是逻辑比较符:%1",
							"RuleManagePlugin2_43",
							"epm-eb-formplugin",
							this.getOperType().getOper()));
				}
			}
		} else {
			// Outside condition and and/or context, only operators in jiajianchengchu pass, and
			// their operands are checked in the same context.
			if (OperationType.jiajianchengchu.contains(sid)) {
				getLeft().doCheck(env);
				getRight().doCheck(env);
			} else {
				throw new ParseException(ResManager.loadKDString(
						"您所输入的公式有错误。",
						"RuleManagePlugin2_98",
						"epm-eb-formplugin"));
			}
		}
	}

	/**
	 * Accepts an and/or operand only if it is an OtherFun whose function name maps to a Bool
	 * RuleFunctionEnum, or a BinaryExpr whose SID is not in jiajianchengchu. Any other expression
	 * type throws. Enum valueOf throws IllegalArgumentException when the name matches no constant.
	 */
	private static void checkAndOrExpr(IExpress express, String operate) {
		if (express instanceof OtherFun) {
			OtherFun _express = (OtherFun) express;
			RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(_express.getFunctionName());
			if (ruleFunctionEnum.getFunctionType() != RuleFunctionTypeEnum.Bool) {
				throw new ParseException(ResManager.loadResFormat(
						"解析出错,逻辑表达式:%1内部含有非二元表达式",
						"RuleManagePlugin2_104",
						"epm-eb-formplugin",
						operate));
			}
		} else if (express instanceof BinaryExpr) {
			BinaryExpr _express = (BinaryExpr) express;
			int sid = _express.getOperType().getSID();
			if (OperationType.jiajianchengchu.contains(sid)) {
				throw new ParseException(ResManager.loadResFormat(
						"解析出错,逻辑表达式:%1内部含有非二元表达式",
						"RuleManagePlugin2_104",
						"epm-eb-formplugin",
						operate));
			}
		} else {
			throw new ParseException(ResManager.loadResFormat(
					"解析出错,逻辑表达式:%1内部含有非二元表达式",
					"RuleManagePlugin2_104",
					"epm-eb-formplugin",
					operate));
		}
	}

	/**
	 * Condition flag read only by the parameterless toMdx path. setPojo passes true down to child
	 * BinaryExprs but never passes false.
	 */
	private boolean isCondition = false;

	public void setCondition(boolean condition) {
		isCondition = condition;
	}

	public boolean isCondition() {
		return isCondition;
	}

	private IModelCacheHelper modelCache = null;

	/**
	 * Context object handed down to each child by setPojo(IExpress) just before that child is
	 * rendered in toMemberMdx.
	 */
	private FormulaPojo pojo = null;


	/**
	 * Compact form with no spaces around the operator. A left child BinaryExpr is bracketed only
	 * when comparePRI is strictly positive; a right child is bracketed at zero or above, except
	 * under SID 20.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			if (OperationType.comparePRI(this.getOperType().getSID(), _left.getOperType().getSID()) > 0) {
				str.append('(').append(left.toString()).append(')');
			} else {
				str.append(left.toString());
			}
		} else {
			str.append(left.toString());
		}
		str.append(this.getOperType().getOper());
		if (this.getOperType().getSID() == 20) {
			str.append(right.toString());
		} else if (right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(this.getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				str.append('(').append(right.toString()).append(')');
			} else {
				str.append(right.toString());
			}
		} else {
			str.append(right.toString());
		}
		return str.toString();

	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public FormulaPojo getPojo() {
		return pojo;
	}

	public void setPojo(FormulaPojo pojo) {
		this.pojo = pojo;
	}

	/**
	 * Renders MDX without an Environment, using this node's own isCondition field wherever the
	 * other overload uses env.isCondition().
	 */
	@Override
	public String toMdx() {
		return toMemberMdx();
	}

	private String toMemberMdx() {
		StringBuilder mdx = new StringBuilder();
		// Pushes this node's pojo, and its condition flag if set, into the left operand before
		// rendering it, so a BinaryExpr child renders with the same settings and passes them
		// further down.
		setPojo(left);
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			if (OperationType.comparePRI(this.getOperType().getSID(), _left.getOperType().getSID()) >= 0) {
				mdx.append('(').append(left.toMdx()).append(')');
			} else {
				mdx.append(left.toMdx());
			}
		} else if (isCondition && (left instanceof MdxMemberExpr)) {
			String memberMdx = left.toMdx();
			mdx.append("CoalesceEmpty(")
					.append(memberMdx)
					.append(",0")
					.append(')');
		} else {
			mdx.append(left.toMdx());
		}

		mdx.append(' ').append(this.getOperType().getOper()).append(' ');
		// Same propagation for the right operand, done only after the left side has been rendered.
		setPojo(right);
		if (this.getOperType().getSID() == 20) {
			mdx.append(right.toMdx());
		} else if (right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(this.getOperType().getSID(), _right.getOperType().getSID()) >= 0) {

				mdx.append('(').append(right.toMdx()).append(')');
			} else {
				mdx.append(right.toMdx());
			}
		} else if (isCondition && (right instanceof MdxMemberExpr)) {
			String memberMdx = right.toMdx();
			mdx.append("CoalesceEmpty(")
					.append(memberMdx)
					.append(",0")
					.append(')');
		} else {
			mdx.append(right.toMdx());
		}

		return mdx.toString();
	}

	/**
	 * Combines the dimension sets of both children. If one side returns null, the other side's set
	 * is returned unchanged, and that set may also be null. Otherwise leftDim is modified in
	 * place: left {A,B} and right {B,C} give {A,B,C} for a union operator and {B} for any other.
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> leftDim = left.checkRuleEnlarge(evaluator);
		Set<String> rightDim = right.checkRuleEnlarge(evaluator);
		if (leftDim == null) {
			return rightDim;
		}
		if (rightDim == null) {
			return leftDim;
		}
		/** 按运算类型取左右维度的并集或交集 **/
		boolean union = this.getOperType().isUnion();
		if (union) {
			leftDim.addAll(rightDim);
			return leftDim;
		}
		leftDim.retainAll(rightDim);
		return leftDim;

	}

	/**
	 * Copies this node's pojo into the child by checking its concrete type. For a BinaryExpr
	 * child, the fields are set directly and isCondition is only ever switched on. Expression
	 * types other than the four listed are left untouched.
	 */
	private void setPojo(IExpress expr) {
		if (expr instanceof BinaryExpr) {
			BinaryExpr binaryExpr = (BinaryExpr) expr;
			if (this.isCondition) {
				binaryExpr.isCondition = true;
			}
			binaryExpr.pojo = this.pojo;
		} else if (expr instanceof MdxMemberExpr) {
			MdxMemberExpr memberExpr = (MdxMemberExpr) expr;
			memberExpr.setPojo(this.pojo);
		} else if (expr instanceof IfExpr) {
			IfExpr ifExpr = (IfExpr) expr;
			ifExpr.setPojo(this.pojo);
		} else if (expr instanceof OtherFun) {
			OtherFun otherFun = (OtherFun) expr;
			otherFun.setPojo(this.pojo);
		}
	}
}
