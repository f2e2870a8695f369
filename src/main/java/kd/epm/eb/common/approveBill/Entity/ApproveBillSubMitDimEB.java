/*
 * A submission's dimensions held as ids only: model, organisation, year, period, version, scene
 * and currency. Unlike ApproveBillSubMitDim it keeps year and period in separate fields and
 * carries no member numbers, templates, view or business model, so any number has to be looked up
 * from its id.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

public class ApproveBillSubMitDimEB implements Serializable {

    private Long modelId;
    private Long orgId;
    private Long yearId;
    private Long periodId;
    private Long versionId;
    private Long sceneId;
    private Long currencyId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }
}
