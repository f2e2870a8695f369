/*
 * Carries one report scheme of a model to the Excel add-in as a plain bean. It links the scheme to
 * its model, organization view and business range by id. The modify time travels with the scheme.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * A report scheme assigned in a model. Sent to the Excel add-in.
 */
public class ExcelRptSchemeEntity {

    private Long id;
    private String number;
    private String name;
    /**
     * The three links are ids only, boxed so that an unset link stays null.
     */
    private Long modelId;
    private Long orgviewId;
    private Long bizRangeId;
    /**
     * Stored as the Date handed in, with no copy.
     */
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgviewId() {
        return orgviewId;
    }

    public void setOrgviewId(Long orgviewId) {
        this.orgviewId = orgviewId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
