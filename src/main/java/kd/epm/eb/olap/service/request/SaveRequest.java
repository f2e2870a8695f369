/*
 * Plain carrier of a cube write: model, dataset and the cells to store. SaveBizTemplate keys each
 * cell by the dataset's dimensions and saves only those whose value differs from the cube.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * A cube write: the cells (member number per dimension and value) to store in a dataset.
 */
public class SaveRequest {

	private Long modelId;
	private Long datasetId;
	/**
	 * Each cell's member map is keyed by dimension number; a null value clears the stored cell
	 * when saved.
	 */
	private List<BGCell> cells;

	public SaveRequest() {
	}

	public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.cells = cells;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public void setCells(List<BGCell> cells) {
		this.cells = cells;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public List<BGCell> getCells() {
		return cells;
	}

	@Override
	public String toString() {
		return "SaveRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", cells=" + cells + '}';
	}
}
