/*
 * Serializable holder of a collect scheme's general-ledger fetch settings.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 采集方案的总账取数设置：科目表、取数组织、总账期间到预算期间的对照和本次取数的科目
 */
public class DataGatherGL implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long accountTableID;
    private Collection<DataGatherGLMember> glOrgs;
    /**
     * Keyed by general-ledger period id, which is a middle-table row's glPeriod. The value is a
     * "dimension:member,dimension:member" string that DataGatherDoMapping splits into period
     * members. A period missing from the map leaves the row without period members.
     */
    private Map<Long, String> ebGLYearPeriodMap;
    /**
     * Accounts to fetch in this run, as ids in the account table named by accountTableID.
     */
    private Set<Long> accountIds;

    public Long getAccountTableID() {
        return accountTableID;
    }

    public void setAccountTableID(Long accountTableID) {
        this.accountTableID = accountTableID;
    }

    public Collection<DataGatherGLMember> getGlOrgs() {
        return glOrgs;
    }

    public void setGlOrgs(Collection<DataGatherGLMember> glOrgs) {
        this.glOrgs = glOrgs;
    }

    public Map<Long, String> getEbGLYearPeriodMap() {
        return ebGLYearPeriodMap;
    }

    public void setEbGLYearPeriodMap(Map<Long, String> ebGLYearPeriodMap) {
        this.ebGLYearPeriodMap = ebGLYearPeriodMap;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

}
