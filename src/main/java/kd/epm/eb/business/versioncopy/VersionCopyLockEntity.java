/*
 * Carries one version-copy lock request: model and business model ids, source and target version
 * numbers, and the data-type, period, audit-trail and entity selections that
 * VersionCopyService.doLock expands into data-lock rows. It is a plain mutable holder with no
 * checks, so every list doLock iterates must be set before calling it.
 */
package kd.epm.eb.business.versioncopy;

import java.util.List;

import kd.epm.eb.common.cache.impl.Member;

public class VersionCopyLockEntity {

    /**
     * Written into each lock row's model field and used to fetch the model cache that resolves
     * every member number.
     */
    private Long modelId;

    private Long businessModelId;

    /**
     * 源版本
     */
    private String srcVersionNumber;

    /**
     * 目标版本
     */
    private String tarVersionNumber;

    private List<String> dataTypeNumbers;

    /**
     * Each entry is split on dots: the first part is the year, the second the month code such as
     * M01; an entry without a dot makes doLock fail.
     */
    private List<String> periodNumbers;

    /**
     * 源版本为空时，加锁使用全部审计线索成员
     */
    private List<String> srcTrialNumbers;
    /**
     * Read only when srcTrialNumbers is non-empty; otherwise the target version also locks every
     * audit-trail member.
     */
    private List<String> tarTrialNumbers;

    /**
     * Must not be null; each member's number, not its id, goes into the entity field of the lock
     * rows.
     */
    private List<Member> entityMembers;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public String getSrcVersionNumber() {
        return srcVersionNumber;
    }

    public void setSrcVersionNumber(String srcVersionNumber) {
        this.srcVersionNumber = srcVersionNumber;
    }

    public String getTarVersionNumber() {
        return tarVersionNumber;
    }

    public void setTarVersionNumber(String tarVersionNumber) {
        this.tarVersionNumber = tarVersionNumber;
    }

    public List<String> getDataTypeNumbers() {
        return dataTypeNumbers;
    }

    public void setDataTypeNumbers(List<String> dataTypeNumbers) {
        this.dataTypeNumbers = dataTypeNumbers;
    }

    public List<String> getPeriodNumbers() {
        return periodNumbers;
    }

    public void setPeriodNumbers(List<String> periodNumbers) {
        this.periodNumbers = periodNumbers;
    }

    public List<String> getSrcTrialNumbers() {
        return srcTrialNumbers;
    }

    public void setSrcTrialNumbers(List<String> srcTrialNumbers) {
        this.srcTrialNumbers = srcTrialNumbers;
    }

    public List<String> getTarTrialNumbers() {
        return tarTrialNumbers;
    }

    public void setTarTrialNumbers(List<String> tarTrialNumbers) {
        this.tarTrialNumbers = tarTrialNumbers;
    }

    public List<Member> getEntityMembers() {
        return entityMembers;
    }

    public void setEntityMembers(List<Member> entityMembers) {
        this.entityMembers = entityMembers;
    }
}
