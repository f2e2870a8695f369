/*
 * Describes one rule to execute: its id, its RuleDto, its filter conditions and a map of integer
 * factors. Conditions load lazily from the cached eb_bizruleset record, and a missing data set id
 * is resolved through the model's account members and written back. calcDesCartes multiplies the
 * factors. Equality and hashing use only the RuleDto's id, so ruleDto must be set before an
 * instance is compared or hashed.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ExecuteVo implements Serializable {
    private Long ruleId;
    private RuleDto ruleDto;
    private List<FormulaCondition> conditionList;
    /**
     * Starts as an empty mutable map. setDescarteMap may replace it with null, which calcDesCartes
     * treats as a product of zero.
     */
    private Map<String,Integer> descarteMap = Maps.newHashMap();

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId(){
        return ruleId;
    }

    public void setDescarteMap(Map<String, Integer> descarteMap) {
        this.descarteMap = descarteMap;
    }

    public Map<String, Integer> getDescarteMap() {
        return descarteMap;
    }

    public List<FormulaCondition> getConditionList() {
        // Loads on the first call by parsing the usescope field of the eb_bizruleset record with
        // id ruleId. A missing record or a null parse result caches an empty immutable list, so
        // the lookup is not repeated. Setting the list to null makes the next call load again.
        if(conditionList == null){
            DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(ruleId,"eb_bizruleset","datasetid,number,usescope,account,metric");
            if(doj!=null){
                String usescope = doj.getString("usescope");
                conditionList = RuleManageJsonUtil.getConditions2(usescope);
            }
            if(conditionList==null){
                conditionList = Collections.emptyList();
            }
        }

        return conditionList;
    }

    public void setConditionList(List<FormulaCondition> conditionList) {
        this.conditionList = conditionList;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /**
     * Returns 0 when no RuleDto is set. Otherwise a missing data set id is taken from whichever
     * account number the rule's left-member set yields first, looked up in the model cache and
     * stored back for later calls.
     */
    public Long ruleDataSetId() {
        RuleDto ruleDto = getRuleDto();
        if(ruleDto==null){
            return 0L;
        }
        Long dataSetId = ruleDto.getDataSetId();
        if(dataSetId==null){
            Long modelId = ruleDto.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> accountNumbers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            String tryOneAccountNumber = accountNumbers.iterator().next();

            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), tryOneAccountNumber);

            ruleDto.setDataSetId(accountMember.getDatasetId());
        }

        return ruleDto.getDataSetId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExecuteVo vo = (ExecuteVo) o;

        return new EqualsBuilder().append(vo.getRuleDto().getId(), ruleDto.getId()).isEquals();

    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(ruleDto.getId()).toHashCode();
    }

    /**
     * A null map gives 0 and an empty map gives 1; otherwise it returns the product of all values.
     * For example, {A:3, B:4, C:5} gives 60. BigInteger lets large products grow without overflow.
     */
    public BigInteger calcDesCartes() {
        BigInteger descartes = new BigInteger("0");

        if(descarteMap != null){
            descartes = new BigInteger("1");

            for(Map.Entry<String, Integer> entry : descarteMap.entrySet()){
                Integer value = entry.getValue();
                descartes = descartes.multiply(new BigInteger(value.toString()));
            }
        }

        return descartes;
    }

}
