/*
 * Holds one row of rule data: string id, number and note; three boxed flags (enable, read-only,
 * expand); an expand tip; an execute-range string; and lists of ExecuterangePojo, FormulaPojo and
 * RuleRangePojo. ModelPojo keeps these rows in its ruleManageRowPojoList, and each RuleRangePojo
 * here reaches down to RuleRangMemberPojo entries. Getters hand back the stored lists, so edits
 * made through them change this row.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleManageRowPojo implements Serializable {

    /**
     * The id is kept as a string, not a Long, so any numeric parsing or comparison is left to the
     * caller.
     */
    private String idString;
    private String numberString;
    private String noteString;
    /**
     * All three flags are boxed Booleans that start null, so an unset flag is neither true nor
     * false until a setter runs.
     */
    private Boolean enableBoolean;
    private Boolean readOnlyBoolean;
    private Boolean expandBoolean;
    private String expandTipString;
    /**
     * A plain string kept alongside executerangePojoList; the class does not derive one from the
     * other, so both must be set to stay in step.
     */
    private String executerangeString;
    private List<ExecuterangePojo> executerangePojoList;
    private List<FormulaPojo> formulaPojoList;
    private List<RuleRangePojo> ruleRangePojoList;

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

    public String getNoteString() {
        return noteString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }

    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    public Boolean getExpandBoolean() {
        return expandBoolean;
    }

    public void setExpandBoolean(Boolean expandBoolean) {
        this.expandBoolean = expandBoolean;
    }

    public String getExpandTipString() {
        return expandTipString;
    }

    public void setExpandTipString(String expandTipString) {
        this.expandTipString = expandTipString;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }
}
