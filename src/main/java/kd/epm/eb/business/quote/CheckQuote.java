/*
 * Carries one reference-check request to the checks in this package. It names the model and
 * dimension (or view), the IDs to check, what kind of object they are, and optionally one source
 * type to limit the search to. The ID set is the only mutable content besides initChild, because
 * the checks call getChildren on the request before reading the IDs. The dataset ID and the
 * child-check flag are fixed at 0 and true.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查条件：模型、维度（视图）、要检查的成员（或维度、视图、规则等）ID、被检查对象类型、限定的引用来源类型
 */
public class CheckQuote {

    private final Long modelId;
    private final Long dimensionId;
    private final Long viewId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberTypeEnum;
    private final MemberQuoteResourceEnum resourceEnum;
    /**
     * Always 0, since no constructor sets it.
     */
    private final Long datasetId = 0L;
    /**
     * Always true, since no constructor or setter changes it.
     */
    private final boolean checkChild = true;
    private boolean initChild = false;

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, MemberTypeEnum memberType) {
        // A null source type means no restriction: QuoteRegDataCheck then searches every
        // registered source.
        this(modelId, dimensionId, viewId, memberIds, memberType, null);
    }

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, MemberTypeEnum memberType,
                      MemberQuoteResourceEnum resourceEnum) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        // Copies the IDs into a set this object owns, so IDs added later do not touch the caller's
        // collection, and the caller's order is kept. A null collection throws a
        // NullPointerException here.
        this.memberIds = new LinkedHashSet<>(memberIds);
        this.memberTypeEnum = memberType;
        this.resourceEnum = resourceEnum;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    /**
     * 要检查的ID，可修改（检查下级时会加入明细成员）
     */
    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberTypeEnum() {
        return memberTypeEnum;
    }

    public int getMemberType() {
        // Throws a NullPointerException when the request was built without a member type.
        return memberTypeEnum.getType();
    }

    public MemberQuoteResourceEnum getResourceEnum() {
        return resourceEnum;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /**
     * 检查成员时是否连同其下级明细成员一起检查
     */
    public boolean isCheckChild() {
        return checkChild;
    }

    public boolean isInitChild() {
        return initChild;
    }

    public void setInitChild(boolean initChild) {
        this.initChild = initChild;
    }
}
