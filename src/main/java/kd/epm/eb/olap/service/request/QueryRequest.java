/*
 * Mutable carrier of a cube read's parameters, shared by the query, leaf-query and
 * rule-calculation paths; AlgoCalcRequest extends it. All constructors leave the rules null; only
 * setRules fills them.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A cube read: the model and dataset, the member numbers asked for per dimension, the dimension
 * views (dimension number to view id), the dimensions the result cells carry and the business
 * rules that apply to the cells.
 */
public class QueryRequest {

	private Long modelId;
	private Long datasetId;
	/**
	 * Null means no dimension views; OlapCommService.queryLeafList and algoCalc's analysis mode
	 * read it.
	 */
	private Map<String, Long> viewMap;
	/**
	 * Keyed by dimension number. In OlapManager.read, a dimension absent here is not filtered.
	 */
	private Map<String, Set<String>> memberInfo;
	/**
	 * Null or empty makes OlapManager.queryList return cells over all the dataset's dimensions.
	 */
	private List<String> selectDims;
	private List<RuleDto> rules;

	public QueryRequest() {
	}

	/**
	 * Without views or select dimensions, the query covers every dimension of the dataset.
	 */
	public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
		this(modelId, datasetId, null, memberInfo, null);
	}

	public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<String> selectDims) {
		this(modelId, datasetId, null, memberInfo, selectDims);
	}

	public QueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<String> selectDims) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.viewMap = viewMap;
		this.memberInfo = memberInfo;
		this.selectDims = selectDims;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Map<String, Long> getViewMap() {
		return viewMap;
	}

	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}

	public Map<String, Set<String>> getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(Map<String, Set<String>> memberInfo) {
		this.memberInfo = memberInfo;
	}

	public List<String> getSelectDims() {
		return selectDims;
	}

	public void setSelectDims(List<String> selectDims) {
		this.selectDims = selectDims;
	}

	public List<RuleDto> getRules() {
		return rules;
	}

	public void setRules(List<RuleDto> rules) {
		this.rules = rules;
	}

	@Override
	public String toString() {
		// Rules are left out of the text.
		return "QueryRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", viewMap=" + viewMap
				+ ", memberInfo=" + memberInfo + ", selectDims=" + selectDims + '}';
	}
}
