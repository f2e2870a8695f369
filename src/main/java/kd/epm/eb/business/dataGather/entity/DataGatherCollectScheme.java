/*
 * Serializable bean for a collect scheme. DataGatherDoMapping reads its general-ledger period map,
 * fixed members and mapping ids to turn middle-table rows into budget dimension members.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 采集方案：体系、总账取数设置、参与的组织、成员映射和未映射维度的固定成员
 */
public class DataGatherCollectScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ID;
    private String number;
    private String name;
    private Long datasetId;
    /**
     * Source of the period map used during mapping. When this or its map is null, rows get no
     * period members from the scheme.
     */
    private DataGatherGL glGather;
    private Set<String> mixOrgs;
    /**
     * Passed to DataGatherMappingMemberService to load the mapping rules applied to every row of
     * this scheme.
     */
    private Set<Long> memberMappingIds;
    /**
     * Maps dimension number to member number. These are copied into each row after the period
     * members, so they override a period member for the same dimension. A matching member mapping
     * later overrides them in turn.
     */
    private Map<String, String> fixedDimMembers;

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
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

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public DataGatherGL getGlGather() {
        return glGather;
    }

    public void setGlGather(DataGatherGL glGather) {
        this.glGather = glGather;
    }

    public Set<String> getMixOrgs() {
        return mixOrgs;
    }

    public void setMixOrgs(Set<String> mixOrgs) {
        this.mixOrgs = mixOrgs;
    }

    public Set<Long> getMemberMappingIds() {
        return memberMappingIds;
    }

    public void setMemberMappingIds(Set<Long> memberMappingIds) {
        this.memberMappingIds = memberMappingIds;
    }

    public Map<String, String> getFixedDimMembers() {
        return fixedDimMembers;
    }

    public void setFixedDimMembers(Map<String, String> fixedDimMembers) {
        this.fixedDimMembers = fixedDimMembers;
    }

}
