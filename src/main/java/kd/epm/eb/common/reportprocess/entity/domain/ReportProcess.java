/*
 * Carries one report process: the template and entity it belongs to, the period, data type and
 * version it covers, its status, who last changed or submitted it and when, and its approval bill.
 * ReportProcessServiceImpl.query fills the id, the dimension ids, the status, the modify and
 * submit fields and the approval bill from eb_reportprocess. The name fields and processQuote stay
 * null unless a caller sets them. clone gives a shallow copy that shares the two Date objects and
 * the quote with the original.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.Date;

import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

public class ReportProcess implements Serializable, Cloneable {

    private Long id;
    private Long entityId;
    private String entityName;
    private Long templateId;
    private String templateName;
    private String templateNumber;
    /**
     * Together with the model, the period, data type and version ids form the filter that
     * ReportProcessServiceImpl.getDimFilter builds, so each is matched exactly.
     */
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * Raw status string as read from the status column; no values are checked here.
     */
    private String status;
    /**
     * Mutable Date that a clone shares with the original, since clone copies references only.
     */
    private Date modifyDate;
    private Long modifier;
    /**
     * The three name fields are not read by ReportProcessServiceImpl.query and stay null unless
     * set elsewhere.
     */
    private String modifierName;
    private Long submitUser;
    private String submitUserName;
    /**
     * Id of the submitting entity, read from the submitentity column; it is kept apart from
     * entityId.
     */
    private Long submitEntity;
    private Date submitDate;
    private Long approveBillId;
    /**
     * Not read from the table; null until a caller sets it. ReportProcessQuote has final fields
     * and no setters, so clones may share one quote.
     */
    private ReportProcessQuote processQuote;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public Long getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(Long submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public Long getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(Long submitEntity) {
        this.submitEntity = submitEntity;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public ReportProcessQuote getProcessQuote() {
        return processQuote;
    }

    public void setProcessQuote(ReportProcessQuote processQuote) {
        this.processQuote = processQuote;
    }

    /** A copy of the process, for a process that stands under several tasks. */
    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        // Object.clone copies field by field; the class implements Cloneable, so the declared
        // exception is not thrown here. Long and String fields are immutable, but the Date fields
        // and the quote are shared, so replace a Date on the copy rather than changing it in
        // place.
        return (ReportProcess) super.clone();
    }
}
