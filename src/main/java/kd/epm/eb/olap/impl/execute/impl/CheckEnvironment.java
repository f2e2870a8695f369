package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * The state of a formula check: whether the node checked is the formula's first (its assignment),
 * a condition or inside AND/OR; the rule's model, main dimension and dataset; the editor's tokens
 * and functions by key; and what the check collects.
 */
public class CheckEnvironment extends Environment {

	private boolean first = true;
	private boolean andOr = false;
	private Long modelId;
	private String mainDimNumber;
	private Long dataSetId;
	private Boolean enable;
	private Set<String> needDependCalcMember;
	private Map<String, FormulaPojo> formulaPojoMap;
	private Map<String, IRuleFunction> functionMap;
	private final Map<String, String> funKeyRefMemKeyMap = new HashMap<>(4);

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isAndOr() {
		return andOr;
	}

	public void setAndOr(boolean andOr) {
		this.andOr = andOr;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getMainDimNumber() {
		return mainDimNumber;
	}

	public void setMainDimNumber(String mainDimNumber) {
		this.mainDimNumber = mainDimNumber;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	/** Member references on the right side: the rule depends on the cells they read. */
	public Set<String> getNeedDependCalcMember() {
		return needDependCalcMember;
	}

	public void setNeedDependCalcMember(Set<String> needDependCalcMember) {
		this.needDependCalcMember = needDependCalcMember;
	}

	public Map<String, FormulaPojo> getFormulaPojoMap() {
		return formulaPojoMap;
	}

	public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
		this.formulaPojoMap = formulaPojoMap;
	}

	public Map<String, IRuleFunction> getFunctionMap() {
		return functionMap;
	}

	public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
		this.functionMap = functionMap;
	}

	/** Function key to the key of the member reference the function is applied to. */
	public Map<String, String> getFunKeyRefMemKeyMap() {
		return funKeyRefMemKeyMap;
	}
}
