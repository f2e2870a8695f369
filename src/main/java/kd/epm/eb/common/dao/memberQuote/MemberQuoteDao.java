/*
 * Bundles one quote record: the model, dataset and dimension ids, the ids of the quoted members,
 * the quoting resource and its id, and optionally a member type and a range for each member. The
 * four constructors all chain into the last one, which sets every field except memberType.
 * memberType is the only field with a setter, so the other fields keep the values given at
 * construction.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * A quote record: the members of one dimension that a resource (a rule, a template, an examine...)
 * refers to, with the range taken from each member where one is given.
 */
public class MemberQuoteDao implements Serializable {

    private Long modelId;
    private Long datasetId;
    private Long dimensionId;
    private Set<Long> memberIds;
    private MemberTypeEnum memberType;
    private MemberQuoteResourceEnum resource;
    private Long resourceId;
    /**
     * Null when the record is built through any constructor but the last one, so a reader must
     * treat a missing map as no ranges given.
     */
    private Map<Long, Integer> memberRangeMap;

    /**
     * Wraps the single id in a LinkedHashSet, which can still be added to later; a null memberId
     * gives a set holding null.
     */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, new LinkedHashSet<>(Collections.singleton(memberId)), resource, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberTypeEnum memberType,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        // Delegates first because Java requires a constructor call to come first; memberType is
        // assigned afterwards because the chained constructors leave it null.
        this(modelId, datasetId, dimensionId, memberId, resource, resourceId);
        this.memberType = memberType;
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberIds, resource, resourceId, null);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds,
                          MemberQuoteResourceEnum resource, Long resourceId, Map<Long, Integer> memberRangeMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        // The set is kept by reference, not copied, so later changes to the caller's set change
        // this record.
        this.memberIds = memberIds;
        this.resource = resource;
        this.resourceId = resourceId;
        this.memberRangeMap = memberRangeMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberTypeEnum memberType) {
        this.memberType = memberType;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Map<Long, Integer> getMemberRangeMap() {
        return memberRangeMap;
    }
}
