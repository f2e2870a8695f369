package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * A rule the data checks found fault with, and what is to be written back to it: its execute
 * range, its use scope and, per formula member key, the members of that reference.
 */
public class RuleErrorDataPojo {

    private Long ruleIdLong;
    private String ruleNumberString;
    private LeafFeature leafFeature;
    private List<FormulaCondition> formulaConditionList;
    private Map<String, List<FormulaMemberDto>> formulaMemberListMap;

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public List<FormulaCondition> getFormulaConditionList() {
        return formulaConditionList;
    }

    public void setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
        this.formulaConditionList = formulaConditionList;
    }

    public Map<String, List<FormulaMemberDto>> getFormulaMemberListMap() {
        return formulaMemberListMap;
    }

    public void setFormulaMemberListMap(Map<String, List<FormulaMemberDto>> formulaMemberListMap) {
        this.formulaMemberListMap = formulaMemberListMap;
    }
}
