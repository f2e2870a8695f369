/*
 * Gathers into one mutable object several groups of data: model and dimension ids and numbers; a
 * number, name, creator and creation date; a ModelPojo tree; a list of IRuleFunction; and maps
 * that collect errors, rule numbers, formula conditions and scope members. Unlike the other pojos
 * in this package, it does not implement Serializable, and it also keeps an IModelCacheHelper
 * reference. Callers fill it through setters and read the collections back through getters that
 * return the stored references, so an entry one step adds to a map is visible to every later step.
 */
package kd.epm.eb.common.rule.edit;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RuleAuditPojo {

    private Long modelIdLong;
    private String modelNumberString;
    private Long bizmodelIdLong;
    private Long dimensionIdLong;
    private Long maindimensionidLong;
    private String dimensionNumberString;
    private String number;
    private String name;
    private Date createDate;
    private Long creatorIdLong;
    /**
     * Boxed, so null means unset, and a caller that unboxes it in a plain if test gets a
     * NullPointerException when no setter has run.
     */
    private Boolean ignoreCheckResultBoolean;
    private ModelPojo modelPojo;
    /**
     * Maps a string key to a Long value; it is null until setViewMap runs, unlike
     * allFormulaConditionMap.
     */
    private Map<String,Long> viewMap;
    private List<IRuleFunction> functionList;
    /**
     * Null until set; a caller that adds ids must install a Set first, since nothing here creates
     * one.
     */
    private Set<Long> needDeleteRuleIdLongSet;
    /**
     * One RuleErrorPojo per string key; a second put under a key already present replaces the
     * first, as Map.put does.
     */
    private Map<String,RuleErrorPojo> ruleErrorPojoMap;
    private Map<Long,String> ruleIdNumberMap;
    /**
     * The only field given a value at construction: an empty HashMap with initial capacity 16, so
     * getAllFormulaConditionMap returns a usable map even if the setter never runs, though
     * setAllFormulaConditionMap can still replace it, including with null.
     */
    private Map<Long,List<FormulaCondition>> allFormulaConditionMap = new HashMap<>(16);
    /**
     * Holds a cache helper reference for other code to reach through the getter; this class makes
     * no calls on it.
     */
    private IModelCacheHelper iModelCacheHelper;
    /**
     * A list of maps, each from a string key to a set of strings, stored as given; the maps in the
     * list are independent, so two of them can repeat the same key.
     */
    private List<Map<String,Set<String>>> ruleScopeOfApplicationDimensionAndMemberSetNumberMapList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public String getModelNumberString() {
        return modelNumberString;
    }

    public void setModelNumberString(String modelNumberString) {
        this.modelNumberString = modelNumberString;
    }

    public Long getBizmodelIdLong() {
        return bizmodelIdLong;
    }

    public void setBizmodelIdLong(Long bizmodelIdLong) {
        this.bizmodelIdLong = bizmodelIdLong;
    }

    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

    public void setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
    }

    public Long getMaindimensionidLong() {
        return maindimensionidLong;
    }

    public void setMaindimensionidLong(Long maindimensionidLong) {
        this.maindimensionidLong = maindimensionidLong;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreatorIdLong() {
        return creatorIdLong;
    }

    public void setCreatorIdLong(Long creatorIdLong) {
        this.creatorIdLong = creatorIdLong;
    }

    public Boolean getIgnoreCheckResultBoolean() {
        return ignoreCheckResultBoolean;
    }

    public void setIgnoreCheckResultBoolean(Boolean ignoreCheckResultBoolean) {
        this.ignoreCheckResultBoolean = ignoreCheckResultBoolean;
    }

    public ModelPojo getModelPojo() {
        return modelPojo;
    }

    public void setModelPojo(ModelPojo modelPojo) {
        this.modelPojo = modelPojo;
    }

    public Map<String,Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String,Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<IRuleFunction> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<IRuleFunction> functionList) {
        this.functionList = functionList;
    }

    public Set<Long> getNeedDeleteRuleIdLongSet() {
        return needDeleteRuleIdLongSet;
    }

    public void setNeedDeleteRuleIdLongSet(Set<Long> needDeleteRuleIdLongSet) {
        this.needDeleteRuleIdLongSet = needDeleteRuleIdLongSet;
    }

    public Map<String,RuleErrorPojo> getRuleErrorPojoMap() {
        return ruleErrorPojoMap;
    }

    public void setRuleErrorPojoMap(Map<String,RuleErrorPojo> ruleErrorPojoMap) {
        this.ruleErrorPojoMap = ruleErrorPojoMap;
    }

    public Map<Long,String> getRuleIdNumberMap() {
        return ruleIdNumberMap;
    }

    public void setRuleIdNumberMap(Map<Long,String> ruleIdNumberMap) {
        this.ruleIdNumberMap = ruleIdNumberMap;
    }

    public Map<Long,List<FormulaCondition>> getAllFormulaConditionMap() {
        return allFormulaConditionMap;
    }

    public void setAllFormulaConditionMap(Map<Long,List<FormulaCondition>> allFormulaConditionMap) {
        this.allFormulaConditionMap = allFormulaConditionMap;
    }

    public List<Map<String,Set<String>>> getRuleScopeOfApplicationDimensionAndMemberSetNumberMapList() {
        return ruleScopeOfApplicationDimensionAndMemberSetNumberMapList;
    }

    public void setRuleScopeOfApplicationDimensionAndMemberSetNumberMapList(List<Map<String,Set<String>>> ruleScopeOfApplicationDimensionAndMemberSetNumberMapList) {
        this.ruleScopeOfApplicationDimensionAndMemberSetNumberMapList = ruleScopeOfApplicationDimensionAndMemberSetNumberMapList;
    }

    public IModelCacheHelper getiModelCacheHelper() {
        return iModelCacheHelper;
    }

    public void setiModelCacheHelper(IModelCacheHelper iModelCacheHelper) {
        this.iModelCacheHelper = iModelCacheHelper;
    }
}
