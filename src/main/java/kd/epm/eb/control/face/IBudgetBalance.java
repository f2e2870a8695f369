/*
 * Declares one budget balance record used by budget control. It holds the document identity (ids,
 * number, model, time, entry id and sequence), the dimension members, the amounts (budget,
 * occupation, actual, amount, balance) and the control setting and scheme applied. Most member and
 * object accessors take an isBgObj flag, so an implementation keeps two parallel sets of
 * organisation, account and dimension values, and the caller picks one on each call. Key builders
 * take a collection of dimensions, and optionally a setting, and return string keys used to group
 * and match records. Only signatures are declared here.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * A plain boolean pair with no default set by the interface, so its value before the first call to
 * setQueryBudget depends on the implementation.
 */
public interface IBudgetBalance {
    public void setQueryBudget(boolean queryBudget);

    public boolean isQueryBudget();

    public void setBizId(String bizId);

    public String getBizId();

    public void setRefBizId(String bizId);

    public String getRefBizId();

    public void setBizNumber(String bizNo);

    public String getBizNumber();

    public void setBizModel(BizModel model);

    public BizModel getBizModel();

    public void setBizTime(Date bizTime);

    public Date getBizTime();

    /**
     * The isBgObj flag selects the slot, so reading back a value needs the same flag that was used
     * when it was set.
     */
    public void setOrgUnitObj(boolean isBgObj, BizOrgUnit org);

    public BizOrgUnit getOrgUnitObj(boolean isBgObj);
    /**
     * 申请组织时，用于按科目内部存放查询组织
     *
     * @param org
     */
    public void setReqOrgUnitObj(BizOrgUnit org);

    public BizOrgUnit getReqOrgUnitObj();

    public void setAccountObj(boolean isBgObj, DynamicObject account);

    public DynamicObject getAccountObj(boolean isBgObj);
    /**
     * 申请组织时，用于按组织内部存放查询科目
     *
     * @param account
     */
    public void setReqAccountObj(DynamicObject account);

    public DynamicObject getReqAccountObj();

    public void setOrgUnit(boolean isBgObj, Member org);

    public Member getOrgUnit(boolean isBgObj);

    public void setAccount(boolean isBgObj, Member account);

    public Member getAccount(boolean isBgObj);

    /**
     * 开启申请组维度控制，申请反控时存放维度值、金额时使用此方法
     *
     * @param reqMember
     */
    public void setReqMember(Member reqMember);

    /**
     * The setter takes a whole Member but the getter takes a dimension number, so request-side
     * members are looked up one dimension at a time.
     */
    public Member getReqMember(String number);

    public void setMember(boolean isBgObj, Member member);

    /**
     * Like getReqMember, this reads one member by dimension number, but from the slot chosen by
     * isBgObj.
     */
    public Member getMember(boolean isBgObj, String number);

    /**
     * String properties are stored and read by key; the interface defines no fixed set of keys.
     */
    public void setProp(String propKey, String propValue);

    public String getProp(String propKey);

    /**
     * Records a dimension number that hasNoneMember later tests for that same number.
     */
    public void setHasNoneMember(String dimNumber);

    public boolean hasNoneMember(String dimNumber);

    /**
     * Budget-side and actual-side periods are returned separately, each as a list of string lists.
     */
    public List<List<String>> getBgPeriod();

    public List<List<String>> getAcPeriod();

    public Member getYear(boolean isBgObj);

    public Member getPeriod(boolean isBgObj);

    public Member getCurrency(boolean isBgObj);

    public Member getChangeType(boolean isBgObj);

    public Member getScenario(boolean isBgObj);

    public Member getVersion(boolean isBgObj);

    public Member getAuditTrail(boolean isBgObj);

    public Member getMetric(boolean isBgObj);

    /**
     * Among the amount values, only amount and balance have setters, so budget, occupation,
     * actual, execute and changes are filled by the implementation.
     */
    public BigDecimal getBudget();

    public BigDecimal getRealBudget();

    public BigDecimal getActual();

    public BigDecimal getOccupation();

    public BigDecimal getExecute();

    public BigDecimal getActualChanges();

    public void setAmount(BigDecimal amount);

    public BigDecimal getAmount();

    public void setBalance(BigDecimal balance);

    public BigDecimal getBalance();

    /**
     * This pair has no public modifier, but interface methods are public anyway.
     */
    void setAdjustCheckBeyond(boolean adjustCheckBeyond);

    boolean getAdjustCheckBeyond();

    /**
     * Budget values are a flat map from key to amount, while actual values nest one level deeper,
     * with an inner map of amounts under each outer key.
     */
    public Map<String, BigDecimal> getBudgetValues();

    public Map<String, Map<String, BigDecimal>> getActualValues();

    public void setSetting(BgControlSetting setting);

    public BgControlSetting getSetting();

    public List<BgControlSetting> getActParentGroupSetting();

    /**
     * 维度成员键值
     *
     * @param dims 维度
     */
    public String getMemberKey(boolean isBgObj, Collection<Dimension> dims);

    /**
     * Unlike the three-argument form above it, this overload adds an isExecute switch to the key.
     */
    public String getMemberKey(boolean isBgObj, boolean isExecute, Collection<Dimension> dims);

    public String getBgDataKey(Collection<Dimension> dims);

    /**
     * Each data-key builder has an overload that also takes a BgControlSetting, so the same record
     * can yield different keys under different settings.
     */
    public String getBgDataKey(Collection<Dimension> dims, BgControlSetting setting);

    public String getAcDataKey(Collection<Dimension> dims);

    public String getAcDataKey(Collection<Dimension> dims, BgControlSetting setting);

    public String getCtrlKey();

    public String getCtrlKeyByOcc();

    public Map<String, Object> toMap();

    /**
     * Setting groups are keyed by an Integer, and each key maps to a list of settings.
     */
    public Map<Integer, List<BgControlSetting>> getGroupRuleMap();

    public void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupMap);

    /**
     * Extra budget, occupation and actual data are each keyed by string to a BgData.
     */
    public Map<String, BgData> getExtBgData();

    public Map<String, BgData> getExtBgOcData();

    public Map<String, BgData> getExtAcData();

    public BgControlScheme getControlScheme();

    public void setControlScheme(BgControlScheme scheme);

    public BigDecimal getBudgetOccupation() ;

    public Map<String, BigDecimal> getBudgetOccupationValues();

    public Long getEntryId();

    public void setEntryId(Long entryId);

    public Integer getEntrySeq();

    public void setEntrySeq(Integer entryseq);

    /**
     * The adjustment-check values form their own group of flag, balance, budget, amount and
     * occupation, apart from the regular amounts.
     */
    public void setAdjustCheckFlag(boolean adjustCheckFlag);

    public boolean getAdjustCheckFlag();

    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance);

    public BigDecimal getAdjustCheckBalance();

    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget);

    public BigDecimal getAdjustCheckBudget();

    public BigDecimal getAdjustCheckOccupation();

    public BigDecimal getAdjustCheckBudgetOccupation();

    public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues();

    public Map<String, BgData> getExtAdjustCheckBgOcData();

    public void setAddBalance(BigDecimal addBalance);

    public BigDecimal getAddBalance();

    public boolean isAddup();

    public Set<String> getHasActualPeriods();

    public void setEbByModel(boolean ebByModel);

    public boolean isEbByModel();

    public void setAdjustCheckAmount(BigDecimal adjustChkAmount);

    public BigDecimal getAdjustCheckAmount();

    public void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting);

    public boolean getAdjustCheckNoDefaultSetting();

    public boolean isMonthAddUp();

    /**
     * 控制审批流提交时需重新获取实际执行
     * @param isCheckPermission
     */
    public void setCheckPermission(boolean isCheckPermission);

    public boolean isCheckPermission();

    public void setQueryBalanceAndBudOccFlag(boolean flag);

    public boolean getQueryBalanceAndBudOccFlag();


}
