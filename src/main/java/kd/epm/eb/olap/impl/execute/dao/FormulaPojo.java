/*
 * Carries a stored business rule through parsing. The constructor fixes the number, formula text,
 * scope conditions, leaf feature, member references, period offsets and execute range. The id,
 * model, model cache and functions stay mutable. The parser sets the parsed left and right sides
 * afterwards, and only then can the MDX getters render them. Member references are held by key in
 * members.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

/**
 * A stored business rule while it is parsed: its formula text, use scope, execute range, the
 * members behind each member reference (by key), its period offsets and functions, and the parsed
 * left and right sides.
 */
public class FormulaPojo {

	private String id;
	private final String number;
	private final String formulaStr;
	private final List<FormulaCondition> scopeInfos;
	private final LeafFeature leafFeature;
	private final Map<String, FormulaMemberPojo> members;
	private final Map<String, Long> periodoffset;
	/**
	 * Starts as an empty map, so getFunctions returns null only if setFunctions(null) was called.
	 */
	private Map<String, IRuleFunction> functions = new HashMap<>(4);
	private final Long bizCtrlRangeId;
	private Long modelId;
	private IModelCacheHelper modelCache;
	private MdxMemberExpr left;
	private IExpress right;

	public FormulaPojo(String number, String formulaStr, List<FormulaCondition> scopeInfos, LeafFeature leafFeature,
			Map<String, FormulaMemberPojo> members, Map<String, Long> periodoffset, Long bizCtrlRangeId) {
		this.number = number;
		this.formulaStr = formulaStr;
		this.scopeInfos = scopeInfos;
		this.leafFeature = leafFeature;
		this.members = members;
		this.periodoffset = periodoffset;
		this.bizCtrlRangeId = bizCtrlRangeId;
	}

	public FormulaPojo(String number, String formulaStr, List<FormulaCondition> scopeInfos, LeafFeature leafFeature,
			Map<String, FormulaMemberPojo> members, Map<String, Long> periodoffset, Map<String, IRuleFunction> functions,
			Long bizCtrlRangeId) {
		// Delegates so that the shared fields are assigned in one place.
		this(number, formulaStr, scopeInfos, leafFeature, members, periodoffset, bizCtrlRangeId);
		// A null argument keeps the empty default map instead of storing null.
		if (functions != null) {
			this.functions = functions;
		}
	}

	/** The left side as MDX; the formula must have been parsed. */
	public String getmdxLeftByParse() {
		// left is null until setLeft runs, so calling this before parsing throws a
		// NullPointerException. The no-argument toMdx resolves member references through the
		// formula the node is bound to.
		return left.toMdx();
	}

	/** The right side as MDX; the formula must have been parsed. */
	public String getmdxRightByParse() {
		// Same precondition as the left side: setRight must have run first.
		return right.toMdx();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public String getFormulaStr() {
		return formulaStr;
	}

	public List<FormulaCondition> getScopeInfos() {
		return scopeInfos;
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	public Map<String, FormulaMemberPojo> getMembers() {
		return members;
	}

	public Map<String, Long> getPeriodoffset() {
		return periodoffset;
	}

	public Map<String, IRuleFunction> getFunctions() {
		return functions;
	}

	/**
	 * Replaces the whole map, including the non-null default.
	 */
	public void setFunctions(Map<String, IRuleFunction> functions) {
		this.functions = functions;
	}

	public Long getBizCtrlRangeId() {
		return bizCtrlRangeId;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public MdxMemberExpr getLeft() {
		return left;
	}

	public void setLeft(MdxMemberExpr left) {
		this.left = left;
	}

	public IExpress getRight() {
		return right;
	}

	public void setRight(IExpress right) {
		this.right = right;
	}
}
