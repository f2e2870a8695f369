package kd.epm.eb.olap.service.event;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

/**
 * Cells of a dataset changed: "1" by a report save, "2" by leaf rules computed when a report was
 * opened. The rules that read those cells are to run after.
 */
public class CellChangeEvent {

	private final Long modelId;
	private final Long datasetId;
	private final List<BGCell> cells;
	private final RuleTemplateInfo ruleTemplateInfo;
	private final String type;

	public CellChangeEvent(Long modelId, Long datasetId, List<BGCell> cells, RuleTemplateInfo ruleTemplateInfo, String type) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.cells = cells;
		this.ruleTemplateInfo = ruleTemplateInfo;
		this.type = type;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public List<BGCell> getCells() {
		return cells;
	}

	public RuleTemplateInfo getRuleTemplateInfo() {
		return ruleTemplateInfo;
	}

	public String getType() {
		return type;
	}
}
