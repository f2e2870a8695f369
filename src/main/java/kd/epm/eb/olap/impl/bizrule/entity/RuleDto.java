/*
 * Holds one business rule as loaded for calculation. It keeps the identity and formula text, the
 * left scope as dimension number to member numbers, and the right-side member references. The
 * evaluators index those references by memberKey: Environment, Evaluator and RuleEnlargeEvaluator
 * each build their own map once, in their constructors. Fill the rule before building any of them.
 * Nothing here validates or copies the maps and lists, so a getter hands back the stored object
 * itself.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * A business rule as loaded by RuleService: its formula, its left scope (dimension number to member
 * numbers), its right member references and the functions and offsets it uses.
 */
public class RuleDto {

	private Long id;
	private Long modelId;
	private String number;
	private String name;
	private Long groupId;
	private String useScope;
	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	private Boolean status;
	private String formulaString;
	private String mdxLeft;
	private String mdxRight;
	private LeafFeature leafFeature;
	/**
	 * A different LeafFeature type from leafFeature above; the two are set and read independently.
	 */
	private kd.epm.eb.olap.service.LeafFeature newLeafFeature;
	private String periodOffset;
	private String successors;
	private String offSuccessors;
	private Long bizCtrlRangeId;
	private Long leftMemberId;
	private Long mainDimensionId;
	private Long dataSetId;
	/**
	 * RuleEnlargeEvaluator treats a null map as empty, and a dimension missing from it as open.
	 * For example, with left {Account:{A1,A2}} and a reference fixing Account to {X}, Account
	 * spreads. With left {Account:{A1}} it does not. With Account absent from the left, it spreads
	 * too.
	 */
	private Map<String, Set<String>> leftMembers;
	private List<RuleFunction> functions;
	private Map<String, Set<String>> dimRefProp;
	private Map<String, Set<String>> calcRefMember;
	/**
	 * A later item with the same memberKey replaces an earlier one in the evaluators' maps; null
	 * means the rule has no right-side references.
	 */
	private List<RuleRightItemDto> ruleRightItemDto;
	private Map<String, Map<String, Set<String>>> rightMembers;
	private Map<String, Map<String, Set<String>>> rightPageMembers;
	private Map<String, Set<String>> unionPageRightMembers;
	/**
	 * The only collection that starts non-null; every other map and list stays null until its
	 * setter runs, and setOffsetMap may still replace this one with null.
	 */
	private Map<String, Integer> offsetMap = new HashMap<>(16);
	private boolean skipSelf;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getUseScope() {
		return useScope;
	}

	public void setUseScope(String useScope) {
		this.useScope = useScope;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getFormulaString() {
		return formulaString;
	}

	public void setFormulaString(String formulaString) {
		this.formulaString = formulaString;
	}

	public String getMdxLeft() {
		return mdxLeft;
	}

	public void setMdxLeft(String mdxLeft) {
		this.mdxLeft = mdxLeft;
	}

	public String getMdxRight() {
		return mdxRight;
	}

	public void setMdxRight(String mdxRight) {
		this.mdxRight = mdxRight;
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	public void setLeafFeature(LeafFeature leafFeature) {
		this.leafFeature = leafFeature;
	}

	public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
		return newLeafFeature;
	}

	public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
		this.newLeafFeature = newLeafFeature;
	}

	public String getPeriodOffset() {
		return periodOffset;
	}

	public void setPeriodOffset(String periodOffset) {
		this.periodOffset = periodOffset;
	}

	public String getSuccessors() {
		return successors;
	}

	public void setSuccessors(String successors) {
		this.successors = successors;
	}

	public String getOffSuccessors() {
		return offSuccessors;
	}

	public void setOffSuccessors(String offSuccessors) {
		this.offSuccessors = offSuccessors;
	}

	public Long getBizCtrlRangeId() {
		return bizCtrlRangeId;
	}

	public void setBizCtrlRangeId(Long bizCtrlRangeId) {
		this.bizCtrlRangeId = bizCtrlRangeId;
	}

	public Long getLeftMemberId() {
		return leftMemberId;
	}

	public void setLeftMemberId(Long leftMemberId) {
		this.leftMemberId = leftMemberId;
	}

	public Long getMainDimensionId() {
		return mainDimensionId;
	}

	public void setMainDimensionId(Long mainDimensionId) {
		this.mainDimensionId = mainDimensionId;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	public Map<String, Set<String>> getLeftMembers() {
		return leftMembers;
	}

	public void setLeftMembers(Map<String, Set<String>> leftMembers) {
		this.leftMembers = leftMembers;
	}

	public List<RuleFunction> getFunctions() {
		return functions;
	}

	public void setFunctions(List<RuleFunction> functions) {
		this.functions = functions;
	}

	public Map<String, Set<String>> getDimRefProp() {
		return dimRefProp;
	}

	public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
		this.dimRefProp = dimRefProp;
	}

	public Map<String, Set<String>> getCalcRefMember() {
		return calcRefMember;
	}

	public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
		this.calcRefMember = calcRefMember;
	}

	/**
	 * The evaluators copy entries out of this list when they are constructed, so items added
	 * afterwards are not seen by an evaluator that already exists.
	 */
	public List<RuleRightItemDto> getRuleRightItemDto() {
		return ruleRightItemDto;
	}

	public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
		this.ruleRightItemDto = ruleRightItemDto;
	}

	public Map<String, Map<String, Set<String>>> getRightMembers() {
		return rightMembers;
	}

	public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
		this.rightMembers = rightMembers;
	}

	public Map<String, Map<String, Set<String>>> getRightPageMembers() {
		return rightPageMembers;
	}

	public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
		this.rightPageMembers = rightPageMembers;
	}

	public Map<String, Set<String>> getUnionPageRightMembers() {
		return unionPageRightMembers;
	}

	public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
		this.unionPageRightMembers = unionPageRightMembers;
	}

	public Map<String, Integer> getOffsetMap() {
		return offsetMap;
	}

	public void setOffsetMap(Map<String, Integer> offsetMap) {
		this.offsetMap = offsetMap;
	}

	public boolean isSkipSelf() {
		return skipSelf;
	}

	public void setSkipSelf(boolean skipSelf) {
		this.skipSelf = skipSelf;
	}
}
