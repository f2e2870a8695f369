/*
 * The dimension members a submission is made for: model, business model and view ids, the
 * organisation by id and number, the chosen templates, and the year period, data type and version,
 * each by id and number. The fields are independent boxed values, so nothing keeps an id and its
 * number pointing at the same member.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

public class ApproveBillSubMitDim implements Serializable {

    private Long modelId;
    private Long bizModelId;
    private Long viewId;
    /**
     * ApproveBillCommon.getOrgMember reads this id and looks it up in the Entity dimension of the
     * model cache; when it is null the result is null and no lookup is made.
     */
    private Long orgId;
    private String orgNumber;
    private String selectOrg;
    private String commitType;
    /**
     * A Set, so each template id appears at most once; the setter stores the caller's set itself,
     * so later changes to that set show here.
     */
    private Set<Long> tempIds;
    private Long yearPeriodId;
    private String yearPeriodNumber;
    private Long dataTypeId;
    private String dataTypeNumber;
    private Long versionId;
    private String versionNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public String getYearPeriodNumber() {
        return yearPeriodNumber;
    }

    public void setYearPeriodNumber(String yearPeriodNumber) {
        this.yearPeriodNumber = yearPeriodNumber;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
}
