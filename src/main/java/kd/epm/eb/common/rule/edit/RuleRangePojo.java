/*
 * Groups one rule range (id, number, name and a necessary flag) with the list of
 * RuleRangMemberPojo entries that belong to it, as a serializable value that RuleManageRowPojo
 * lists.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleRangePojo implements Serializable {

    private String idString;
    private String numberString;
    private String nameString;
    /**
     * Boxed, so null means not set, which differs from false for any caller that compares it with
     * equals or unboxes it.
     */
    private Boolean necessaryBoolean;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Boolean getNecessaryBoolean() {
        return necessaryBoolean;
    }

    public void setNecessaryBoolean(Boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
