/*
 * Describes one error entry by a rule number, a control-range id and name, and the dimensions and
 * members involved, as a serializable value; RuleAuditPojo stores these entries in its
 * ruleErrorPojoMap.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleErrorPojo implements Serializable {

    private String ruleNumberString;
    /**
     * The control-range id and name are stored apart, so a caller changing one must update the
     * other.
     */
    private Long bizctrlrangeIdLong;
    private String bizctrlrangeNameString;
    /**
     * Two separate lists; nothing here pairs the nth dimension with the nth member, so any pairing
     * is up to the code that fills them.
     */
    private List<DimensionPojo> dimensionPojoList;
    private List<MemberPojo> memberPojoList;

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public void setBizctrlrangeIdLong(Long bizctrlrangeIdLong) {
        this.bizctrlrangeIdLong = bizctrlrangeIdLong;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }

    public void setBizctrlrangeNameString(String bizctrlrangeNameString) {
        this.bizctrlrangeNameString = bizctrlrangeNameString;
    }

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public void setDimensionPojoList(List<DimensionPojo> dimensionPojoList) {
        this.dimensionPojoList = dimensionPojoList;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
