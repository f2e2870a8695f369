package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CalcErrorInfo;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes a dataset's cells in the model's cube, and computes business rules over them.
 * A cell is keyed by its member numbers in the order of the dataset's dimensions.
 */
public class OlapManager {

	private static final Log log = LogFactory.getLog(OlapManager.class);

	private static class InnerClass {
		private static final OlapManager instance = new OlapManager();
	}

	public static OlapManager getInstance() {
		return InnerClass.instance;
	}

	private OlapManager() {
	}

	/** Every dimension of the dataset must have members to query. */
	public void checkDimension(List<Dimension> dimensions, Map<String, Set<String>> memberInfo) {
		Dimension missing = getMissingDimension(dimensions, memberInfo);
		if (missing != null) {
			throw new KDBizException(ResManager.loadResFormat("维度：%1没有查询成员，请检查。", "OlapManager_0", "epm-eb-olap", missing.getName()));
		}
	}

	public void checkDimension(Map<String, Set<String>> memberInfo, List<Dimension> dimensions) {
		checkDimension(dimensions, memberInfo);
	}

	/** True when a dimension of the dataset has no member to query. */
	public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> memberInfo) {
		return getMissingDimension(dimensions, memberInfo) != null;
	}

	private static Dimension getMissingDimension(List<Dimension> dimensions, Map<String, Set<String>> memberInfo) {
		for (Dimension dimension : dimensions) {
			if (memberInfo == null || CollectionUtils.isEmpty(memberInfo.get(dimension.getNumber()))) {
				return dimension;
			}
		}
		return null;
	}

	/**
	 * The stored cells of the request's members. With select dimensions the cells carry only
	 * those, the values of the other dimensions' members summed.
	 */
	public List<BGCell> queryList(QueryRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		String[] dims = CollectionUtils.isEmpty(request.getSelectDims()) ? modelCache.getDimensionNums(request.getDatasetId())
				: request.getSelectDims().toArray(new String[0]);
		Map<List<String>, Object> values = read(modelCache, request.getDatasetId(), dims, request.getMemberInfo());
		return toCells(dims, values);
	}

	/**
	 * The stored cells of the request's members with its rules computed over them: a rule's
	 * result replaces the stored value of each cell it targets. Nothing is saved.
	 */
	public List<BGCell> algoCalc(AlgoCalcRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		String[] dims = modelCache.getDimensionNums(request.getDatasetId());
		Map<List<String>, Object> values = read(modelCache, request.getDatasetId(), dims, request.getMemberInfo());
		List<RuleDto> rules = request.getRules();
		if (request.getOptions().isNeedFilterRule()) {
			rules = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, LeafFeature.NOTLEAF);
		}
		Map<List<String>, Object> result = new LinkedHashMap<>(values);
		Map<String, Long> viewMap = request.getOptions().isAnalysisView() ? request.getViewMap() : null;
		calculate(modelCache, request.getDatasetId(), dims, request.getMemberInfo(), viewMap, rules, values).forEach((key, value) -> {
			if (value == null) {
				result.remove(key);
			} else {
				result.put(key, value);
			}
		});
		return toCells(dims, result);
	}

	/**
	 * Computes the rules in order over the scope (member numbers per dimension) and gives each
	 * target cell's result, null where the formula has no value. values holds the cells read so
	 * far and gets the cells the rules read and compute, so a later rule reads what an earlier one
	 * computed.
	 */
	public Map<List<String>, Object> calculate(IModelCacheHelper modelCache, Long datasetId, String[] dims, Map<String, Set<String>> scope,
			Map<String, Long> viewMap, List<RuleDto> rules, Map<List<String>, Object> values) {
		Map<List<String>, Object> results = new LinkedHashMap<>(16);
		if (CollectionUtils.isEmpty(rules)) {
			return results;
		}
		List<String> dimList = Arrays.asList(dims);
		for (RuleDto rule : rules) {
			if (StringUtils.isBlank(rule.getFormulaString())) {
				continue;
			}
			Map<String, Set<String>> targetRange = getTargetRange(dims, scope, rule.getLeftMembers());
			if (targetRange == null) {
				continue;
			}
			IExpress right = parseRight(rule);
			Evaluator evaluator = new Evaluator(modelCache, rule, dimList, cell -> values.get(toKey(dims, cell)));
			// the analysed range keeps, for * and /, the cells common to both operands, which
			// differ in the members they name: each reference's own cells are read
			right.analyzeRange(targetRange, evaluator);
			for (Map<String, Set<String>> sourceRange : evaluator.getRefRanges()) {
				read(modelCache, datasetId, dims, sourceRange).forEach(values::putIfAbsent);
			}
			for (Map<String, String> target : combinations(dims, targetRange)) {
				if (!matchesLeafFeature(modelCache, viewMap, rule.getNewLeafFeature(), target)) {
					continue;
				}
				Object value = evaluator.evaluate(right, target);
				List<String> key = toKey(dims, target);
				results.put(key, value);
				values.put(key, value);
			}
		}
		return results;
	}

	/** The right side of the rule's assignment. */
	private static IExpress parseRight(RuleDto rule) {
		Parse2RPN parse = new Parse2RPN(rule.getFormulaString());
		parse.parse();
		IExpress expr = parse.getExpr();
		if (!(expr instanceof BinaryExpr) || ((BinaryExpr) expr).getOperType().getSID() != OperationType.ASSIGN) {
			throw new ParseException(CalcErrorInfo.formulaError(rule.getNumber() + " is not an assignment"));
		}
		return ((BinaryExpr) expr).getRight();
	}

	/** Per dimension the scope's members that the rule's left side covers; null when a dimension keeps none. */
	private static Map<String, Set<String>> getTargetRange(String[] dims, Map<String, Set<String>> scope, Map<String, Set<String>> leftMembers) {
		Map<String, Set<String>> range = new LinkedHashMap<>(dims.length);
		for (String dim : dims) {
			Set<String> scopeMembers = scope == null ? null : scope.get(dim);
			Set<String> left = leftMembers == null ? null : leftMembers.get(dim);
			Set<String> members;
			if (scopeMembers == null) {
				members = left;
			} else {
				members = new LinkedHashSet<>(scopeMembers);
				if (left != null) {
					members.retainAll(left);
				}
			}
			if (CollectionUtils.isEmpty(members)) {
				return null;
			}
			range.put(dim, members);
		}
		return range;
	}

	/** A LEAF rule targets cells of leaf members only, a NOTLEAF rule cells with a parent member. */
	private static boolean matchesLeafFeature(IModelCacheHelper modelCache, Map<String, Long> viewMap, LeafFeature feature,
			Map<String, String> target) {
		if (feature == null || feature == LeafFeature.ALL) {
			return true;
		}
		boolean allLeaf = true;
		for (Map.Entry<String, String> entry : target.entrySet()) {
			Long viewId = viewMap == null ? null : viewMap.get(entry.getKey());
			Member member = viewId == null ? modelCache.getMember(entry.getKey(), entry.getValue())
					: modelCache.getMember(entry.getKey(), viewId, entry.getValue());
			if (member != null && !member.isLeaf()) {
				allLeaf = false;
				break;
			}
		}
		return feature == LeafFeature.LEAF ? allLeaf : !allLeaf;
	}

	private static List<Map<String, String>> combinations(String[] dims, Map<String, Set<String>> range) {
		List<Map<String, String>> combinations = new ArrayList<>(16);
		combinations.add(new LinkedHashMap<>(dims.length));
		for (String dim : dims) {
			List<Map<String, String>> next = new ArrayList<>(combinations.size() * range.get(dim).size());
			for (Map<String, String> combination : combinations) {
				for (String member : range.get(dim)) {
					Map<String, String> longer = new LinkedHashMap<>(combination);
					longer.put(dim, member);
					next.add(longer);
				}
			}
			combinations = next;
		}
		return combinations;
	}

	/** The stored values of the cells in the range (a dimension left out is not filtered). */
	public Map<List<String>, Object> read(IModelCacheHelper modelCache, Long datasetId, String[] dims, Map<String, Set<String>> range) {
		SelectCommandInfo query = new SelectCommandInfo();
		query.addDims(dims);
		query.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		query.setExcludeNull(true);
		if (range != null) {
			range.forEach((dim, members) -> {
				if (members != null) {
					query.addFilter(dim, members.toArray(new String[0]));
				}
			});
		}
		LogStats stats = new LogStats("budget-olap-log : ");
		Map<List<String>, Object> values = new LinkedHashMap<>(16);
		try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), getDataset(datasetId), query, true, stats)) {
			while (reader.hasNext()) {
				Object[] row = reader.next();
				List<String> key = new ArrayList<>(dims.length);
				for (int i = 1; i < row.length; i++) {
					key.add((String) row[i]);
				}
				if (inRange(dims, key, range)) {
					values.put(key, row[0]);
				}
			}
		}
		log.info(stats.toString());
		return values;
	}

	/** Whether each member of the cell is one the range asks for (the reader may add others). */
	private static boolean inRange(String[] dims, List<String> key, Map<String, Set<String>> range) {
		for (int i = 0; i < dims.length; i++) {
			Set<String> members = range == null ? null : range.get(dims[i]);
			if (members != null && !members.contains(key.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Stores the values (null clears a cell) at the cells' members in the dataset's dimension order. */
	public void save(IModelCacheHelper modelCache, Long datasetId, String[] dims, Map<List<String>, Object> values) {
		if (values.isEmpty()) {
			return;
		}
		LogStats stats = new LogStats("budget-olap-log : ");
		try (IShrekSave save = ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), getDataset(datasetId), dims,
				ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
			values.forEach((key, value) -> save.add(key.toArray(new String[0]), value));
		}
	}

	/** The cells of the map whose value differs from the one stored (null counts as empty). */
	public static Map<List<String>, Object> changed(Map<List<String>, Object> values, Map<List<String>, Object> stored) {
		Map<List<String>, Object> changed = new LinkedHashMap<>(values.size());
		values.forEach((key, value) -> {
			if (!sameValue(value, stored.get(key))) {
				changed.put(key, value);
			}
		});
		return changed;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return Objects.equals(a, b);
	}

	private static Dataset getDataset(Long datasetId) {
		return Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
	}

	public static List<String> toKey(String[] dims, Map<String, String> memberMap) {
		List<String> key = new ArrayList<>(dims.length);
		for (String dim : dims) {
			key.add(memberMap.get(dim));
		}
		return key;
	}

	public static List<BGCell> toCells(String[] dims, Map<List<String>, Object> values) {
		List<BGCell> cells = new ArrayList<>(values.size());
		values.forEach((key, value) -> {
			Map<String, String> memberMap = new HashMap<>(dims.length);
			for (int i = 0; i < dims.length; i++) {
				memberMap.put(dims[i], key.get(i));
			}
			cells.add(new BGCell(memberMap, value));
		});
		return cells;
	}

	/** The range (member numbers per dimension) that holds the cells. */
	public static Map<String, Set<String>> rangeOf(String[] dims, Iterable<List<String>> keys) {
		Map<String, Set<String>> range = new LinkedHashMap<>(dims.length);
		for (String dim : dims) {
			range.put(dim, new LinkedHashSet<>());
		}
		for (List<String> key : keys) {
			for (int i = 0; i < dims.length; i++) {
				range.get(dims[i]).add(key.get(i));
			}
		}
		return range;
	}
}
