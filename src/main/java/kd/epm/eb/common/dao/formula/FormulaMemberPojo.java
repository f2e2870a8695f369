/*
 * Ties a formula rule id to a member key, the id of a member of the main dimension, and the list
 * of DimMemberPojo members it refers to. It is a serializable bean with getters and setters only,
 * so every field is null until set.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.List;

public class FormulaMemberPojo implements Serializable {

    private Long ruleId;
    private String memberKey;
    private Long mainDimMemberId;
    /**
     * Stored and returned by reference, so changes to the list are shared with whoever set it.
     */
    private List<DimMemberPojo> refDimMembers;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }
}
