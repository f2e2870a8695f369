/*
 * Describes one member within a rule range: id, number and name strings; a scope; a view id; a
 * range-enum number and name; and leaf and aggregation flags. It can nest, because
 * propRuleRangMemberPojo points to another instance and propValueRuleRangMemberPojoList holds
 * more, so instances form a tree whose top level RuleRangePojo lists.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleRangMemberPojo implements Serializable {

    private String idString;
    private String numberString;
    private String nameString;
    private String scopeString;
    private String viewIdString;
    private String rangEnumNumberString;
    private String rangEnumNameString;
    /**
     * Boxed and nullable, unlike propBoolean and variable below, which are primitives that default
     * to false and can never be null.
     */
    private Boolean leafBoolean;
    private Boolean hasAggBoolean;
    /**
     * A primitive boolean read through getPropBoolean rather than isPropBoolean; it reads false
     * until set.
     */
    private boolean propBoolean;
    private boolean variable;
    /**
     * Self-typed, so a chain of these can run to any depth, and code that walks it recursively
     * must stop at null.
     */
    private RuleRangMemberPojo propRuleRangMemberPojo;
    /**
     * A list of this same type, so each entry may carry its own nested property member and list;
     * the getter returns the list itself, not a copy.
     */
    private List<RuleRangMemberPojo> propValueRuleRangMemberPojoList;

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

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public Boolean getLeafBoolean() {
        return leafBoolean;
    }

    public void setLeafBoolean(Boolean leafBoolean) {
        this.leafBoolean = leafBoolean;
    }

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public boolean getVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }

    public List<RuleRangMemberPojo> getPropValueRuleRangMemberPojoList() {
        return propValueRuleRangMemberPojoList;
    }

    public void setPropValueRuleRangMemberPojoList(List<RuleRangMemberPojo> propValueRuleRangMemberPojoList) {
        this.propValueRuleRangMemberPojoList = propValueRuleRangMemberPojoList;
    }
}
