/*
 * Bundles five strings (focus, group, two node uuids and a version) with references to a
 * FormulaPojo, a RuleManagePojo, a list of RuleManageRowPojo, a SelectionPojo and a
 * FuzzyMatchingPojo into one serializable value. RuleAuditPojo holds one of these in its modelPojo
 * field, so the whole tree travels with it. Every field starts null, and each getter returns the
 * stored reference, so callers share the nested objects and the row list rather than receiving
 * copies.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class ModelPojo implements Serializable {

    private String focusIdString;
    private String groupIdString;
    /**
     * Holds two uuid strings, one for the last computed node and one for the next node; the class
     * keeps them independent and checks nothing between them.
     */
    private String lastComputeNodeUuidString;
    private String nextNodeUuidString;
    private String versionString;
    private FormulaPojo leftFormulaPojo;
    private RuleManagePojo ruleManagePojo;
    /**
     * Rows of rule data; each RuleManageRowPojo in turn holds its own formula, execute-range and
     * rule-range lists.
     */
    private List<RuleManageRowPojo> ruleManageRowPojoList;
    private SelectionPojo selectionPojo;
    private FuzzyMatchingPojo fuzzyMatchingPojo;

    public String getFocusIdString() {
        return focusIdString;
    }

    public void setFocusIdString(String focusIdString) {
        this.focusIdString = focusIdString;
    }

    public String getGroupIdString() {
        return groupIdString;
    }

    public void setGroupIdString(String groupIdString) {
        this.groupIdString = groupIdString;
    }

    public String getLastComputeNodeUuidString() {
        return lastComputeNodeUuidString;
    }

    public void setLastComputeNodeUuidString(String lastComputeNodeUuidString) {
        this.lastComputeNodeUuidString = lastComputeNodeUuidString;
    }

    public String getNextNodeUuidString() {
        return nextNodeUuidString;
    }

    public void setNextNodeUuidString(String nextNodeUuidString) {
        this.nextNodeUuidString = nextNodeUuidString;
    }

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public FormulaPojo getLeftFormulaPojo() {
        return leftFormulaPojo;
    }

    public void setLeftFormulaPojo(FormulaPojo leftFormulaPojo) {
        this.leftFormulaPojo = leftFormulaPojo;
    }

    public RuleManagePojo getRuleManagePojo() {
        return ruleManagePojo;
    }

    public void setRuleManagePojo(RuleManagePojo ruleManagePojo) {
        this.ruleManagePojo = ruleManagePojo;
    }

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public void setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
    }

    public SelectionPojo getSelectionPojo() {
        return selectionPojo;
    }

    public void setSelectionPojo(SelectionPojo selectionPojo) {
        this.selectionPojo = selectionPojo;
    }

    public FuzzyMatchingPojo getFuzzyMatchingPojo() {
        return fuzzyMatchingPojo;
    }

    public void setFuzzyMatchingPojo(FuzzyMatchingPojo fuzzyMatchingPojo) {
        this.fuzzyMatchingPojo = fuzzyMatchingPojo;
    }
}
