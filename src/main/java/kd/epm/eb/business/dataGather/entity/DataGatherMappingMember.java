/*
 * Serializable mapping rule that turns one general-ledger member type into members of a single
 * budget dimension. DataGatherDoMapping looks up the row's member of the configured type and tests
 * it against the entry groups in order. The first matching entry supplies the member number
 * written to dimKey; when nothing matches, the dimension keeps its earlier value or stays empty.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 成员映射：业务基础资料到一个预算维度的成员对照，行按取值优先级分三组（精确匹配、其他、组织）
 */
public class DataGatherMappingMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Record id of the mapping; collect schemes refer to mappings through ids like this in
     * memberMappingIds.
     */
    private Long FID;
    private String number;
    private String name;
    private boolean enable;
    /**
     * When true, each entry names its own type key in moreBussData. When false, every entry uses
     * businessBaseData. For example, with this false and businessBaseData set to A, every entry is
     * compared with the row member stored under A.
     */
    private boolean useMoreBussData;
    private boolean useAssistData;
    /**
     * Must equal a typeFormId from the row's DataGatherGLTypeRange list for the member to be
     * found. Otherwise no entry of this mapping can match, and the mapping returns nothing.
     */
    private String businessBaseData;
    private String businessBaseDataName;
    private String businessBaseDataExt;
    private String businessBaseDataExtName;
    /**
     * Budget dimension that receives the matched entry's member number. It overwrites any period
     * or fixed member already set for that dimension on the row.
     */
    private String dimKey;
    private String dimKeyName;
    private Long modelID;
    private String modelName;
    private String modelNumber;
    /**
     * The three groups are searched in order: first, middle, then last. The first matching entry
     * across all of them wins, so an exact entry in the first group beats a range entry in a later
     * group. A null group is skipped.
     */
    private List<DataGatherMappingMemberEntry> memberMappingEntryFirst;
    private List<DataGatherMappingMemberEntry> memberMappingEntry;
    private List<DataGatherMappingMemberEntry> memberMappingEntryLast;

    public Long getFID() {
        return FID;
    }

    public void setFID(Long FID) {
        this.FID = FID;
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

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean getUseMoreBussData() {
        return useMoreBussData;
    }

    public void setUseMoreBussData(boolean useMoreBussData) {
        this.useMoreBussData = useMoreBussData;
    }

    public boolean getUseAssistData() {
        return useAssistData;
    }

    public void setUseAssistData(boolean useAssistData) {
        this.useAssistData = useAssistData;
    }

    public String getBusinessBaseData() {
        return businessBaseData;
    }

    public void setBusinessBaseData(String businessBaseData) {
        this.businessBaseData = businessBaseData;
    }

    public String getBusinessBaseDataName() {
        return businessBaseDataName;
    }

    public void setBusinessBaseDataName(String businessBaseDataName) {
        this.businessBaseDataName = businessBaseDataName;
    }

    public String getBusinessBaseDataExt() {
        return businessBaseDataExt;
    }

    public void setBusinessBaseDataExt(String businessBaseDataExt) {
        this.businessBaseDataExt = businessBaseDataExt;
    }

    public String getBusinessBaseDataExtName() {
        return businessBaseDataExtName;
    }

    public void setBusinessBaseDataExtName(String businessBaseDataExtName) {
        this.businessBaseDataExtName = businessBaseDataExtName;
    }

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public String getDimKeyName() {
        return dimKeyName;
    }

    public void setDimKeyName(String dimKeyName) {
        this.dimKeyName = dimKeyName;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public List<DataGatherMappingMemberEntry> getMemberMappingEntryFirst() {
        return memberMappingEntryFirst;
    }

    public void setMemberMappingEntryFirst(List<DataGatherMappingMemberEntry> memberMappingEntryFirst) {
        this.memberMappingEntryFirst = memberMappingEntryFirst;
    }

    public List<DataGatherMappingMemberEntry> getMemberMappingEntry() {
        return memberMappingEntry;
    }

    public void setMemberMappingEntry(List<DataGatherMappingMemberEntry> memberMappingEntry) {
        this.memberMappingEntry = memberMappingEntry;
    }

    public List<DataGatherMappingMemberEntry> getMemberMappingEntryLast() {
        return memberMappingEntryLast;
    }

    public void setMemberMappingEntryLast(List<DataGatherMappingMemberEntry> memberMappingEntryLast) {
        this.memberMappingEntryLast = memberMappingEntryLast;
    }

}
