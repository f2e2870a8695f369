/*
 * Holds one row of control rule data for import as plain fields. It has text values for group
 * name, control type, period classify, coefficient, isBeyond and illustrate, an effective date and
 * an invalid date, and lists of DynamicObject for the account members and the organisation range.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleControlImportDataPojo implements Serializable {

    private String groupName;
    private String controlType;
    private String periodClassify;
    /**
     * Kept as text, as is isBeyond below, so turning the text into a number or a flag, and
     * rejecting bad text, falls to the code that reads it.
     */
    private String coefficient;
    private String isBeyond;
    private String illustrate;
    /**
     * Both dates are java.util.Date, which is mutable, and the accessors pass the same object in
     * and out, so changing a returned date changes the stored one.
     */
    private Date effectiveDate;
    private Date invalidDate;
    /**
     * Both lists are stored by reference and are null until set.
     */
    private List<DynamicObject> accountMemberList;
    private List<DynamicObject> orgRangeList;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getPeriodClassify() {
        return periodClassify;
    }

    public void setPeriodClassify(String periodClassify) {
        this.periodClassify = periodClassify;
    }

    public String getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(String coefficient) {
        this.coefficient = coefficient;
    }

    public String getIsBeyond() {
        return isBeyond;
    }

    public void setIsBeyond(String isBeyond) {
        this.isBeyond = isBeyond;
    }

    public String getIllustrate() {
        return illustrate;
    }

    public void setIllustrate(String illustrate) {
        this.illustrate = illustrate;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public List<DynamicObject> getAccountMemberList() {
        return accountMemberList;
    }

    public void setAccountMemberList(List<DynamicObject> accountMemberList) {
        this.accountMemberList = accountMemberList;
    }

    public List<DynamicObject> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<DynamicObject> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }
}
