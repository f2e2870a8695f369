package kd.epm.eb.olap.impl.execute.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;

/**
 * Computes a rule for the cells of a dataset: which cells each member reference reads for a
 * target cell, and the formula's value there. A member reference fixes the members its right
 * item names (moving the budget period by the item's offset); the other dimensions come from the
 * target cell. Empty cells count as 0 in arithmetic, and a result with no value behind it is
 * empty.
 */
public class Evaluator {

	private final IModelCacheHelper modelCache;
	private final List<String> dimNumbers;
	private final Function<Map<String, String>, Object> cellReader;
	private final Map<String, RuleRightItemDto> items = new HashMap<>(16);
	private final List<Map<String, Set<String>>> refRanges = new ArrayList<>(4);

	/**
	 * @param dimNumbers the dataset's dimensions
	 * @param cellReader the value of a cell (member number per dimension), null when empty
	 */
	public Evaluator(IModelCacheHelper modelCache, RuleDto rule, List<String> dimNumbers, Function<Map<String, String>, Object> cellReader) {
		this.modelCache = modelCache;
		this.dimNumbers = dimNumbers;
		this.cellReader = cellReader;
		if (rule.getRuleRightItemDto() != null) {
			for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
				items.put(item.getMemberKey(), item);
			}
		}
	}

	public int getDimensionNum() {
		return dimNumbers.size();
	}

	/** The cells the member reference reads when the rule computes the target range. */
	public Map<String, Set<String>> getRefRange(String memberKey, Map<String, Set<String>> leftRange) {
		Map<String, Set<String>> range = new LinkedHashMap<>(leftRange.size());
		leftRange.forEach((dim, members) -> range.put(dim, new LinkedHashSet<>(members)));
		refRanges.add(range);
		RuleRightItemDto item = items.get(memberKey);
		if (item == null) {
			return range;
		}
		String period = SysDimensionEnum.BudgetPeriod.getNumber();
		int offset = item.getPeriodOffset() == null ? 0 : item.getPeriodOffset();
		if (offset != 0 && range.containsKey(period) && !fixes(item, period)) {
			Set<String> moved = new LinkedHashSet<>(range.get(period).size());
			for (String number : range.get(period)) {
				Member member = modelCache.getMemberOffset(period, number, offset);
				if (member != null) {
					moved.add(member.getNumber());
				}
			}
			range.put(period, moved);
		}
		item.getRefMemberMap().forEach((dim, members) -> {
			if (members != null && !members.isEmpty()) {
				range.put(dim, new LinkedHashSet<>(members));
			}
		});
		return range;
	}

	/** The cells each member reference read, of the ranges analysed so far. */
	public List<Map<String, Set<String>>> getRefRanges() {
		return refRanges;
	}

	/** The cell the member reference reads for the target cell; null when it lies outside the dimension. */
	public Map<String, String> getRefCell(String memberKey, Map<String, String> target) {
		Map<String, String> cell = new LinkedHashMap<>(target);
		RuleRightItemDto item = items.get(memberKey);
		if (item == null) {
			return cell;
		}
		String period = SysDimensionEnum.BudgetPeriod.getNumber();
		int offset = item.getPeriodOffset() == null ? 0 : item.getPeriodOffset();
		if (offset != 0 && cell.containsKey(period) && !fixes(item, period)) {
			Member member = modelCache.getMemberOffset(period, cell.get(period), offset);
			if (member == null) {
				return null;
			}
			cell.put(period, member.getNumber());
		}
		item.getRefMemberMap().forEach((dim, members) -> {
			if (members != null && !members.isEmpty()) {
				cell.put(dim, members.iterator().next());
			}
		});
		return cell;
	}

	private static boolean fixes(RuleRightItemDto item, String dim) {
		Set<String> members = item.getRefMemberMap().get(dim);
		return members != null && !members.isEmpty();
	}

	/** The value of the node at the target cell: a number, a Boolean for conditions, or null. */
	public Object evaluate(IExpress expr, Map<String, String> target) {
		if (expr instanceof NumberExpr) {
			return new BigDecimal(expr.toString());
		}
		if (expr instanceof MdxMemberExpr) {
			Map<String, String> cell = getRefCell(((MdxMemberExpr) expr).getKey(), target);
			Object value = cell == null ? null : cellReader.apply(cell);
			return value instanceof Number ? new BigDecimal(value.toString()) : value;
		}
		if (expr instanceof IfExpr) {
			IfExpr ifExpr = (IfExpr) expr;
			return isTrue(evaluate(ifExpr.getCondition(), target)) ? evaluate(ifExpr.getTrueExpr(), target)
					: evaluate(ifExpr.getFalseExpr(), target);
		}
		if (expr instanceof BinaryExpr) {
			return evaluateBinary((BinaryExpr) expr, target);
		}
		throw new KDBizException(ResManager.loadResFormat("规则计算不支持：%1", "Evaluator_0", "epm-eb-olap", String.valueOf(expr)));
	}

	private Object evaluateBinary(BinaryExpr expr, Map<String, String> target) {
		int sid = expr.getOperType().getSID();
		if (sid == OperationType.ASSIGN) {
			return evaluate(expr.getRight(), target);
		}
		Object left = evaluate(expr.getLeft(), target);
		Object right = evaluate(expr.getRight(), target);
		if (sid == OperationType.AND) {
			return isTrue(left) && isTrue(right);
		}
		if (sid == OperationType.OR) {
			return isTrue(left) || isTrue(right);
		}
		if (OperationType.logicCompare.contains(sid)) {
			int compare = number(left).compareTo(number(right));
			switch (sid) {
				case OperationType.GT:
					return compare > 0;
				case OperationType.LT:
					return compare < 0;
				case OperationType.GE:
					return compare >= 0;
				case OperationType.LE:
					return compare <= 0;
				case OperationType.EQ:
					return compare == 0;
				default:
					return compare != 0;
			}
		}
		if (left == null && right == null) {
			return null;
		}
		BigDecimal a = number(left);
		BigDecimal b = number(right);
		switch (sid) {
			case OperationType.ADD:
				return a.add(b);
			case OperationType.SUB:
				return a.subtract(b);
			case OperationType.MUL:
				return a.multiply(b);
			case OperationType.DIV:
				return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL128);
			case OperationType.MOD:
				return b.signum() == 0 ? null : a.remainder(b);
			default:
				throw new KDBizException(ResManager.loadResFormat("规则计算不支持：%1", "Evaluator_0", "epm-eb-olap", expr.getOperType().getOper()));
		}
	}

	private static BigDecimal number(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return BigDecimal.ZERO;
	}

	private static boolean isTrue(Object value) {
		return value instanceof Boolean ? (Boolean) value : number(value).signum() != 0;
	}
}
