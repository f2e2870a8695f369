package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A cube read with business rules computed on top: the cells of the scope are read, and each
 * rule writes its result over the cells it targets.
 */
public class AlgoCalcRequest extends QueryRequest {

	private Options options;

	public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
		this(modelId, datasetId, null, memberInfo, rules, new Options());
	}

	public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo,
			List<RuleDto> rules, Options options) {
		super(modelId, datasetId, viewMap, memberInfo, null);
		setRules(rules == null ? new ArrayList<>(0) : rules);
		this.options = options == null ? new Options() : options;
	}

	/** A calculation of the query's rules over the query's scope. */
	public static AlgoCalcRequest of(QueryRequest request) {
		AlgoCalcRequest calcRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(),
				request.getMemberInfo(), request.getRules(), new Options());
		calcRequest.setSelectDims(request.getSelectDims());
		return calcRequest;
	}

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}
}
