package kd.epm.eb.olap.impl.bizrule.event;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * The user asked a report to run its rules: all leaf cells of the report's members.
 */
public class CalcButtonEvent {

	private final Long modelId;
	private final Long datasetId;
	private final List<BGCell> cells;

	public CalcButtonEvent(Long modelId, Long datasetId, List<BGCell> cells) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.cells = cells;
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
}
