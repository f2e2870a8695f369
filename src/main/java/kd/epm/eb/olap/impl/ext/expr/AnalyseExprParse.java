package kd.epm.eb.olap.impl.ext.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.FormulaEngine;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;

/**
 * Parses the formula of an analysis report column. A formula that names members as
 * [Dimension].[Member] reads, for each of them, the cell of the row with that member in that
 * dimension (an empty cell counts as 0); a formula that names none reads no cell (EmptyExpr).
 */
public class AnalyseExprParse {

	private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\[\\]]+)\\]\\.\\[([^\\[\\]]+)\\]");

	private AnalyseExprParse() {
	}

	public static IAnalyseExpr parse(IDataRow dataRow, IModelCacheHelper modelCache, Map<String, IDataRow> dataRowMap,
			Map<String, String> dimMembers) {
		String expression = dataRow.getExpression();
		if (expression == null) {
			return new EmptyExpr();
		}
		List<String[]> refs = new ArrayList<>(4);
		StringBuilder formula = new StringBuilder();
		Matcher matcher = MEMBER_REF.matcher(expression);
		int last = 0;
		while (matcher.find()) {
			String dim = matcher.group(1);
			String member = matcher.group(2);
			if (modelCache.getMember(dim, member) == null) {
				continue;
			}
			formula.append(expression, last, matcher.start()).append("M").append(refs.size());
			refs.add(new String[]{dim, member});
			last = matcher.end();
		}
		if (refs.isEmpty()) {
			return new EmptyExpr();
		}
		formula.append(expression.substring(last));
		return new CellFormulaExpr(formula.toString(), refs);
	}

	/** A formula over cells: variable Mi stands for the i-th member reference. */
	private static class CellFormulaExpr implements IAnalyseExpr {

		private final String formula;
		private final List<String[]> refs;

		CellFormulaExpr(String formula, List<String[]> refs) {
			this.formula = formula;
			this.refs = refs;
		}

		@Override
		public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
			Map<String, Object> variables = new HashMap<>(refs.size());
			for (int i = 0; i < refs.size(); i++) {
				String[] keys = key.getKeys().clone();
				Integer index = dimIndexMap.get(refs.get(i)[0]);
				if (index != null) {
					keys[index] = refs.get(i)[1];
				}
				IKDCell cell = dataMap.get(new MembersKey(keys));
				BigDecimal value = cell == null || cell.getValue() == null ? null : cell.getValue().getDecimal();
				variables.put("M" + i, value == null ? BigDecimal.ZERO : value);
			}
			return FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(formula), variables);
		}
	}
}
