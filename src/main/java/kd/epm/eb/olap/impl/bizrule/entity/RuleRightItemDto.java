/*
 * Describes one right-side member reference, MBR:[memberKey]. Evaluator and RuleEnlargeEvaluator
 * look it up by its key. Its refMemberMap and periodOffset decide which cells the reference reads
 * for a target cell. Any dimension it does not fix keeps the target's member.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One member reference on the right side of a rule formula (MBR:[memberKey]): the members it
 * fixes per dimension, the dataset it reads and its budget period offset.
 */
public class RuleRightItemDto {

	/**
	 * Matched against MdxMemberExpr.getKey() when the formula is evaluated; Environment also uses
	 * it to resolve the reference's members.
	 */
	private String memberKey;
	private List<FormulaMemberDto> formulaMemberList;
	/**
	 * A non-empty set fixes that dimension. getRefCell takes the set's first member in iteration
	 * order, and getRefRange takes all of them. A null or empty set leaves the target's member.
	 * Evaluator dereferences this map without a null check, so an item attached to a rule needs it
	 * set.
	 */
	private Map<String, Set<String>> refMemberMap;
	private Map<String, Set<String>> filterRefMemberMap;
	private Long dataSetId;
	/**
	 * Null counts as 0. A non-zero offset moves the BudgetPeriod member through getMemberOffset
	 * unless refMemberMap fixes BudgetPeriod. With offset -1 and target period P, the cell read is
	 * the member one step before P. If no such member exists, the cell and its value are null.
	 */
	private Integer periodOffset;
	private String refFunctionKey;
	private List<String> functionRefDimList;
	private List<String> skipDimList;
	private boolean loop;

	public RuleRightItemDto() {
	}

	/**
	 * Leaves dataSetId, periodOffset and the other fields null, and loop false.
	 */
	public RuleRightItemDto(String memberKey, List<FormulaMemberDto> formulaMemberList, Map<String, Set<String>> refMemberMap) {
		this.memberKey = memberKey;
		this.formulaMemberList = formulaMemberList;
		this.refMemberMap = refMemberMap;
	}

	public String getMemberKey() {
		return memberKey;
	}

	public void setMemberKey(String memberKey) {
		this.memberKey = memberKey;
	}

	public List<FormulaMemberDto> getFormulaMemberList() {
		return formulaMemberList;
	}

	public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
		this.formulaMemberList = formulaMemberList;
	}

	public Map<String, Set<String>> getRefMemberMap() {
		return refMemberMap;
	}

	public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
		this.refMemberMap = refMemberMap;
	}

	public Map<String, Set<String>> getFilterRefMemberMap() {
		return filterRefMemberMap;
	}

	public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
		this.filterRefMemberMap = filterRefMemberMap;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	public Integer getPeriodOffset() {
		return periodOffset;
	}

	public void setPeriodOffset(Integer periodOffset) {
		this.periodOffset = periodOffset;
	}

	public String getRefFunctionKey() {
		return refFunctionKey;
	}

	public void setRefFunctionKey(String refFunctionKey) {
		this.refFunctionKey = refFunctionKey;
	}

	public List<String> getFunctionRefDimList() {
		return functionRefDimList;
	}

	public void setFunctionRefDimList(List<String> functionRefDimList) {
		this.functionRefDimList = functionRefDimList;
	}

	public List<String> getSkipDimList() {
		return skipDimList;
	}

	public void setSkipDimList(List<String> skipDimList) {
		this.skipDimList = skipDimList;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}
}
