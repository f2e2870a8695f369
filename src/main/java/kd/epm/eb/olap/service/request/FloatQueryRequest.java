package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The float (open-row) members of one data area of a fixed report: the members to look in per
 * dimension, the float dimensions whose member combinations are wanted, and the fixed column
 * members a combination must have a value under.
 */
public class FloatQueryRequest {

	private Long modelId;
	private Long datasetId;
	private String number;
	private int seq;
	private int rangeType;
	private boolean filterTopItems;
	private List<String> floatDims;
	private FixedDim fixedDim;
	private Map<String, Set<String>> memberInfo;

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

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getRangeType() {
		return rangeType;
	}

	public void setRangeType(int rangeType) {
		this.rangeType = rangeType;
	}

	public boolean isFilterTopItems() {
		return filterTopItems;
	}

	public void setFilterTopItems(boolean filterTopItems) {
		this.filterTopItems = filterTopItems;
	}

	public List<String> getFloatDims() {
		return floatDims;
	}

	public void setFloatDims(List<String> floatDims) {
		this.floatDims = floatDims;
	}

	public FixedDim getFixedDim() {
		return fixedDim;
	}

	public void setFixedDim(FixedDim fixedDim) {
		this.fixedDim = fixedDim;
	}

	public Map<String, Set<String>> getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(Map<String, Set<String>> memberInfo) {
		this.memberInfo = memberInfo;
	}

	@Override
	public String toString() {
		return "FloatQueryRequest{number=" + number + ", seq=" + seq + ", floatDims=" + floatDims + ", memberInfo=" + memberInfo + '}';
	}

	/**
	 * The fixed dimensions of the area and, per column, their member numbers in the same order.
	 */
	public static class FixedDim {

		private List<String> dimNumbers;
		private List<List<String>> memberNumbers;

		public List<String> getDimNumbers() {
			return dimNumbers;
		}

		public void setDimNumbers(List<String> dimNumbers) {
			this.dimNumbers = dimNumbers;
		}

		public List<List<String>> getMemberNumbers() {
			return memberNumbers;
		}

		public void setMemberNumbers(List<List<String>> memberNumbers) {
			this.memberNumbers = memberNumbers;
		}
	}
}
