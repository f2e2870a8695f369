package kd.epm.eb.business.expr.expr;

/**
 * 公式表达式（FormulaExprProxy 的解析结果类型）
 */
public class FormulaExpr extends AbstractExpr {
}
