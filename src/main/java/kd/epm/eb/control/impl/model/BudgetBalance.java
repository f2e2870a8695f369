/*
 * Holds one budget-balance record and the amounts stored against its dimension members. Scalar
 * attributes sit in a string-keyed property map. Members sit in a map keyed by a side prefix plus
 * the dimension number. Amounts sit in maps keyed by full period number. Budget, actual,
 * occupation and adjust-check occupation totals are worked out on demand by sum, which picks
 * periods according to whether the attached setting is cumulative. Only the budget total is scaled
 * by the setting's coefficient. Key builders delegate to BgControlUtils and then rewrite
 * "!dimension_member" segments, so the model, setting and control scheme should be attached before
 * totals or keys are read.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 预算余额：一组维度成员（预算侧、实际侧）上的预算数、占用、执行与余额。
 * 标量值放在属性表中（键为属性名）；各期间的值按完整期间编码（EB 模型为 年_期间，否则为预算期间）存放。
 */
public class BudgetBalance implements IBudgetBalance, Serializable {

    private static final long serialVersionUID = -2409318824420716645L;

    /**
     * These prefixes separate the budget side, actual side and request side in both props and
     * members, giving keys such as "bg." plus a dimension number.
     */
    private static final String BG = "bg.";
    private static final String AC = "ac.";
    private static final String REQ = "req.";

    /**
     * Insertion order is kept, so toMap lists scalar properties in the order they were first set.
     */
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> extProps = new HashMap<>();
    private final Set<String> noneMembers = new HashSet<>();
    private final List<List<String>> bgPeriod = new ArrayList<>();
    private final List<List<String>> acPeriod = new ArrayList<>();
    /**
     * Keys are full period numbers, and the TreeMap iterates them in lexical order. Cumulative
     * selection in sum also compares keys lexically.
     */
    private final Map<String, BigDecimal> budgetValues = new TreeMap<>();
    /**
     * Two levels: actual type, then full period number, then amount. getActual adds every type
     * together, while getExecute reads only the "Execute" type.
     */
    private final Map<String, Map<String, BigDecimal>> actualValues = new TreeMap<>();
    private final Map<String, BigDecimal> budgetOccupationValues = new TreeMap<>();
    private final Map<String, BigDecimal> adjustCheckBudgetOccupationValues = new TreeMap<>();
    private final Map<String, BgData> extBgData = new HashMap<>();
    private final Map<String, BgData> extBgOcData = new HashMap<>();
    private final Map<String, BgData> extAcData = new HashMap<>();
    private final Map<String, BgData> extAdjustCheckBgOcData = new HashMap<>();
    private final List<BgControlSetting> actParentGroupSetting = new ArrayList<>();
    private final Set<String> hasActualPeriods = new LinkedHashSet<>();
    /**
     * Stays null until setGroupRuleMap is called, and the getter returns it unchanged.
     */
    private Map<Integer, List<BgControlSetting>> groupRuleMap = null;
    private BizModel bizModel = null;
    private BgControlSetting setting = null;
    private BgControlScheme controlScheme = null;

    protected void set(String key, Object value) {
        props.put(key, value);
    }

    protected Object get(String key) {
        return props.get(key);
    }

    protected String getString(String key) {
        Object value = props.get(key);
        return value == null ? null : value.toString();
    }

    protected BigDecimal getBigDecimal(String key) {
        // The cast relies on the key having been written by one of the BigDecimal setters below.
        return (BigDecimal) props.get(key);
    }

    protected boolean getBoolean(String key) {
        // A missing key or a null value reads as false.
        return Boolean.TRUE.equals(props.get(key));
    }

    private static String memberKey(boolean isBgObj, String dimNumber) {
        return (isBgObj ? BG : AC) + dimNumber;
    }

    /**
     * 按键（预算侧/实际侧前缀+维度编码）存放成员
     */
    protected void setMember(String dimNum, Member member) {
        // Takes an already prefixed key. memberKey builds the key used by the public setters and
        // getters.
        members.put(dimNum, member);
    }

    @Override
    public void setQueryBudget(boolean queryBudget) {
        set("queryBudget", queryBudget);
    }

    @Override
    public boolean isQueryBudget() {
        return getBoolean("queryBudget");
    }

    @Override
    public void setBizId(String bizId) {
        set("bizId", bizId);
    }

    @Override
    public String getBizId() {
        return getString("bizId");
    }

    @Override
    public void setRefBizId(String bizId) {
        set("refBizId", bizId);
    }

    @Override
    public String getRefBizId() {
        return getString("refBizId");
    }

    @Override
    public void setBizNumber(String bizNo) {
        set("bizNumber", bizNo);
    }

    @Override
    public String getBizNumber() {
        return getString("bizNumber");
    }

    @Override
    public void setBizModel(BizModel model) {
        this.bizModel = model;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public void setBizTime(Date bizTime) {
        set("bizTime", bizTime);
    }

    @Override
    public Date getBizTime() {
        return (Date) get("bizTime");
    }

    @Override
    public void setOrgUnitObj(boolean isBgObj, BizOrgUnit org) {
        set((isBgObj ? BG : AC) + "orgUnitObj", org);
    }

    @Override
    public BizOrgUnit getOrgUnitObj(boolean isBgObj) {
        return (BizOrgUnit) get((isBgObj ? BG : AC) + "orgUnitObj");
    }

    @Override
    public void setReqOrgUnitObj(BizOrgUnit org) {
        set(REQ + "orgUnitObj", org);
    }

    @Override
    public BizOrgUnit getReqOrgUnitObj() {
        return (BizOrgUnit) get(REQ + "orgUnitObj");
    }

    @Override
    public void setAccountObj(boolean isBgObj, DynamicObject account) {
        set((isBgObj ? BG : AC) + "accountObj", account);
    }

    @Override
    public DynamicObject getAccountObj(boolean isBgObj) {
        return (DynamicObject) get((isBgObj ? BG : AC) + "accountObj");
    }

    @Override
    public void setReqAccountObj(DynamicObject account) {
        set(REQ + "accountObj", account);
    }

    @Override
    public DynamicObject getReqAccountObj() {
        return (DynamicObject) get(REQ + "accountObj");
    }

    @Override
    public void setOrgUnit(boolean isBgObj, Member org) {
        setMember(memberKey(isBgObj, SysDimensionEnum.Entity.getNumber()), org);
    }

    @Override
    public Member getOrgUnit(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public void setAccount(boolean isBgObj, Member account) {
        setMember(memberKey(isBgObj, SysDimensionEnum.Account.getNumber()), account);
    }

    @Override
    public Member getAccount(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Account.getNumber());
    }

    @Override
    public void setReqMember(Member reqMember) {
        // Request-side members get the "req." prefix, so getMember(boolean, String) never returns
        // them; only getReqMember does.
        members.put(REQ + reqMember.getDimension().getNumber(), reqMember);
    }

    @Override
    public Member getReqMember(String number) {
        return members.get(REQ + number);
    }

    @Override
    public void setMember(boolean isBgObj, Member member) {
        setMember(memberKey(isBgObj, member.getDimension().getNumber()), member);
    }

    @Override
    public Member getMember(boolean isBgObj, String number) {
        return members.get(memberKey(isBgObj, number));
    }

    @Override
    public void setProp(String propKey, String propValue) {
        extProps.put(propKey, propValue);
    }

    @Override
    public String getProp(String propKey) {
        return extProps.get(propKey);
    }

    @Override
    public void setHasNoneMember(String dimNumber) {
        // Only records the dimension number in a set, so repeated calls for the same dimension
        // have no further effect.
        noneMembers.add(dimNumber);
    }

    @Override
    public boolean hasNoneMember(String dimNumber) {
        return noneMembers.contains(dimNumber);
    }

    @Override
    public List<List<String>> getBgPeriod() {
        // Returns the live list, so callers fill the periods directly on this object.
        return bgPeriod;
    }

    @Override
    public List<List<String>> getAcPeriod() {
        return acPeriod;
    }

    @Override
    public Member getYear(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Year.getNumber());
    }

    /**
     * EB 模型取期间维度，其他模型取预算期间维度
     */
    @Override
    public Member getPeriod(boolean isBgObj) {
        // A model that is not EB reads the budget-period dimension. With no model attached, it
        // falls back to the period dimension.
        if (getBizModel() != null && !getBizModel().isEBByModel()) {
            return getMember(isBgObj, SysDimensionEnum.BudgetPeriod.getNumber());
        }
        return getMember(isBgObj, SysDimensionEnum.Period.getNumber());
    }

    @Override
    public Member getCurrency(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Currency.getNumber());
    }

    @Override
    public Member getChangeType(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.ChangeType.getNumber());
    }

    @Override
    public Member getScenario(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Scenario.getNumber());
    }

    @Override
    public Member getVersion(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Version.getNumber());
    }

    @Override
    public Member getAuditTrail(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.AuditTrail.getNumber());
    }

    @Override
    public Member getMetric(boolean isBgObj) {
        return getMember(isBgObj, SysDimensionEnum.Metric.getNumber());
    }

    /**
     * 完整期间编码：EB 模型为 年_期间，其他模型为预算期间编码
     */
    public String getFullPeriodNumber(boolean isBgObj) {
        Member period = getPeriod(isBgObj);
        if (period == null) {
            return null;
        }
        if (getBizModel() != null && getBizModel().isEBByModel()) {
            Member year = getYear(isBgObj);
            // For an EB model, year Y1 and period M03 give "Y1_M03". A missing year still gives
            // "_M03", while a missing period gives null.
            return (year == null ? "" : year.getNumber()) + "_" + period.getNumber();
        }
        return period.getNumber();
    }

    /**
     * 期间值：period 为空时为控制范围内合计；累计控制取到该期间为止的合计，否则取该期间的值
     */
    private BigDecimal sum(Map<String, BigDecimal> values, String period) {
        BigDecimal total = null;
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            // For keys Y1_M01, Y1_M02, Y1_M03 and period Y1_M02: cumulative control sums M01 and
            // M02, other control takes only M02, and a null period sums all three. Null amounts
            // are skipped. An empty map, or one with no selected key, returns null rather than
            // zero.
            boolean use = period == null || (isAddup() ? entry.getKey().compareTo(period) <= 0 : entry.getKey().equals(period));
            if (use && entry.getValue() != null) {
                total = total == null ? entry.getValue() : total.add(entry.getValue());
            }
        }
        return total;
    }

    private BigDecimal coefficient(BigDecimal value) {
        if (value == null || getSetting() == null) {
            return value;
        }
        // With no setting the value passes through unchanged. Otherwise budget 1000 with
        // coefficient 0.9 becomes 900.
        return value.multiply(getSetting().getCoefficient());
    }

    /**
     * 预算数（已乘控制系数）
     */
    public BigDecimal getBudget(String period) {
        return coefficient(sum(budgetValues, period));
    }

    @Override
    public BigDecimal getBudget() {
        BigDecimal budget = getBudget(null);
        return budget == null ? BigDecimal.ZERO : budget;
    }

    @Override
    public BigDecimal getRealBudget() {
        // The same total as getBudget but without the coefficient, so it shows the raw budget.
        BigDecimal budget = sum(budgetValues, null);
        return budget == null ? BigDecimal.ZERO : budget;
    }

    /**
     * 实际数：各类实际（执行及其他实际）之和
     */
    public BigDecimal getActual(String period) {
        BigDecimal total = null;
        // Each actual type is summed with the same period rule and the results are added. Types
        // with no selected period give null and are left out.
        for (Map<String, BigDecimal> values : actualValues.values()) {
            BigDecimal value = sum(values, period);
            if (value != null) {
                total = total == null ? value : total.add(value);
            }
        }
        // Null when no type had a selected amount; the no-argument overload turns this into zero.
        return total;
    }

    @Override
    public BigDecimal getActual() {
        BigDecimal actual = getActual(null);
        return actual == null ? BigDecimal.ZERO : actual;
    }

    /**
     * 已占用金额（正数）
     */
    @Override
    public BigDecimal getOccupation() {
        // Occupation is stored as a negative amount, so a stored -300 is reported as 300.
        return getBudgetOccupation().negate();
    }

    @Override
    public BigDecimal getExecute() {
        Map<String, BigDecimal> values = actualValues.get("Execute");
        // The Execute amount is always summed over every period, whatever the cumulative setting.
        BigDecimal execute = values == null ? null : sum(values, null);
        return execute == null ? BigDecimal.ZERO : execute;
    }

    @Override
    public BigDecimal getActualChanges() {
        // Everything that is actual but not execution, e.g. actual 500 minus execute 350 gives
        // 150.
        return getActual().subtract(getExecute());
    }

    @Override
    public void setAmount(BigDecimal amount) {
        set("amount", amount);
    }

    @Override
    public BigDecimal getAmount() {
        BigDecimal amount = getBigDecimal("amount");
        return amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public void setBalance(BigDecimal balance) {
        set("balance", balance);
    }

    @Override
    public BigDecimal getBalance() {
        BigDecimal balance = getBigDecimal("balance");
        return balance == null ? BigDecimal.ZERO : balance;
    }

    @Override
    public void setAdjustCheckBeyond(boolean adjustCheckBeyond) {
        set("adjustCheckBeyond", adjustCheckBeyond);
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        return getBoolean("adjustCheckBeyond");
    }

    /**
     * 各期间预算数（未乘系数），键为完整期间编码
     */
    @Override
    public Map<String, BigDecimal> getBudgetValues() {
        // Returns the live map; entries put here change the getBudget results straight away.
        return budgetValues;
    }

    /**
     * 实际类型（如 Execute） -> 完整期间编码 -> 金额
     */
    @Override
    public Map<String, Map<String, BigDecimal>> getActualValues() {
        return actualValues;
    }

    @Override
    public void setSetting(BgControlSetting setting) {
        this.setting = setting;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    @Override
    public List<BgControlSetting> getActParentGroupSetting() {
        return actParentGroupSetting;
    }

    @Override
    public String getMemberKey(boolean isBgObj, Collection<Dimension> dims) {
        // The fourth argument to BgControlUtils.getMemberKey is true only for the actual side.
        return BgControlUtils.getMemberKey(this, isBgObj, false, !isBgObj, dims);
    }

    /**
     * 实际侧维度键；isExecute 为 true 时忽略期间（抵扣时按期间另行汇总）
     */
    @Override
    public String getMemberKey(boolean isBgObj, boolean isExecute, Collection<Dimension> dims) {
        String key = getMemberKey(isBgObj, dims);
        if (!isExecute) {
            return key;
        }
        Member period = getPeriod(isBgObj);
        if (period == null || getBizModel() == null) {
            return key;
        }
        // The period dimension whose segment is removed follows the model type, matching the
        // choice made in getPeriod.
        String periodDim = getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
        // Removes the "!periodDim_periodNumber" segment, so records from different periods of the
        // same members produce one key. If the period or model is missing, the full key is kept.
        return key.replace("!" + periodDim + "_" + period.getNumber(), "");
    }

    @Override
    public String getBgDataKey(Collection<Dimension> dims) {
        return getMemberKey(true, dims);
    }

    /**
     * 规则固定了成员的自定义维度按规则成员取键
     */
    @Override
    public String getBgDataKey(Collection<Dimension> dims, BgControlSetting setting) {
        return getDataKey(true, dims, setting);
    }

    @Override
    public String getAcDataKey(Collection<Dimension> dims) {
        return getMemberKey(false, dims);
    }

    @Override
    public String getAcDataKey(Collection<Dimension> dims, BgControlSetting setting) {
        return getDataKey(false, dims, setting);
    }

    private String getDataKey(boolean isBgObj, Collection<Dimension> dims, BgControlSetting setting) {
        String key = getMemberKey(isBgObj, dims);
        if (setting == null || dims == null) {
            return key;
        }
        for (Dimension dimension : dims) {
            // The rule may fix a member for this dimension. The record's member segment is then
            // replaced by the rule's member, so records with different members under one rule
            // share a key.
            String ruleMember = setting.getMemberNumber(getBizModel(), getControlScheme(), dimension);
            Member member = getMember(isBgObj, dimension.getNumber());
            // Dimensions with no rule member, or with no member on this side of the record, keep
            // their segment unchanged.
            if (ruleMember != null && !ruleMember.isEmpty() && member != null) {
                key = key.replace("!" + dimension.getNumber() + "_" + member.getNumber(), "!" + dimension.getNumber() + "_" + ruleMember);
            }
        }
        return key;
    }

    @Override
    public String getCtrlKey() {
        // Requires a model to be attached, since the dimension list comes from it.
        return getMemberKey(true, getBizModel().getDimensions());
    }

    @Override
    public String getCtrlKeyByOcc() {
        // Uses the actual side with the period removed, as done by the execute variant of
        // getMemberKey.
        return getMemberKey(false, true, getBizModel().getDimensions());
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            Object value = entry.getValue();
            // Only plain values are copied, so stored objects such as BizOrgUnit and DynamicObject
            // entries are left out.
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date) {
                map.put(entry.getKey(), value);
            }
        }
        if (bizModel != null) {
            map.put("modelId", bizModel.getId());
        }
        for (Map.Entry<String, Member> entry : members.entrySet()) {
            if (entry.getValue() != null) {
                // Members are written as their numbers under their prefixed keys, and null members
                // are skipped.
                map.put(entry.getKey(), entry.getValue().getNumber());
            }
        }
        map.put("budget", getBudget());
        map.put("actual", getActual());
        map.put("occupation", getOccupation());
        // "balance" may already be present from props. This put replaces it in place with
        // getBalance, so a missing balance shows as zero.
        map.put("balance", getBalance());
        if (setting != null) {
            map.put("settingId", setting.getId());
        }
        return map;
    }

    @Override
    public Map<Integer, List<BgControlSetting>> getGroupRuleMap() {
        return groupRuleMap;
    }

    @Override
    public void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupMap) {
        this.groupRuleMap = groupMap;
    }

    @Override
    public Map<String, BgData> getExtBgData() {
        return extBgData;
    }

    @Override
    public Map<String, BgData> getExtBgOcData() {
        return extBgOcData;
    }

    @Override
    public Map<String, BgData> getExtAcData() {
        return extAcData;
    }

    @Override
    public BgControlScheme getControlScheme() {
        return controlScheme;
    }

    @Override
    public void setControlScheme(BgControlScheme scheme) {
        this.controlScheme = scheme;
    }

    /**
     * 预算占用（负数表示已占用）
     */
    public BigDecimal getBudgetOccupation(String period) {
        return sum(budgetOccupationValues, period);
    }

    @Override
    public BigDecimal getBudgetOccupation() {
        BigDecimal value = getBudgetOccupation(null);
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public Map<String, BigDecimal> getBudgetOccupationValues() {
        return budgetOccupationValues;
    }

    @Override
    public Long getEntryId() {
        Object entryId = get("entryId");
        // A missing entry ID reads as 0L, while getEntrySeq below may return null.
        return entryId == null ? 0L : (Long) entryId;
    }

    @Override
    public void setEntryId(Long entryId) {
        set("entryId", entryId);
    }

    @Override
    public Integer getEntrySeq() {
        return (Integer) get("entrySeq");
    }

    @Override
    public void setEntrySeq(Integer entryseq) {
        set("entrySeq", entryseq);
    }

    @Override
    public void setAdjustCheckFlag(boolean adjustCheckFlag) {
        set("adjustCheckFlag", adjustCheckFlag);
    }

    @Override
    public boolean getAdjustCheckFlag() {
        return getBoolean("adjustCheckFlag");
    }

    @Override
    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        set("adjustCheckBalance", adjustCheckBalance);
    }

    @Override
    public BigDecimal getAdjustCheckBalance() {
        BigDecimal value = getBigDecimal("adjustCheckBalance");
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        set("adjustCheckBudget", adjustCheckBudget);
    }

    @Override
    public BigDecimal getAdjustCheckBudget() {
        BigDecimal value = getBigDecimal("adjustCheckBudget");
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public BigDecimal getAdjustCheckOccupation() {
        // Adjust-check occupation is also stored negative and is reported as a positive amount.
        return getAdjustCheckBudgetOccupation().negate();
    }

    /**
     * 调整/提交中的预占（负数），按完整期间编码
     */
    public BigDecimal getAdjustCheckBudgetOccupation(String period) {
        // Uses the same period rules as the other totals, including cumulative selection when the
        // setting is cumulative.
        return sum(adjustCheckBudgetOccupationValues, period);
    }

    @Override
    public BigDecimal getAdjustCheckBudgetOccupation() {
        BigDecimal value = getAdjustCheckBudgetOccupation(null);
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues() {
        return adjustCheckBudgetOccupationValues;
    }

    @Override
    public Map<String, BgData> getExtAdjustCheckBgOcData() {
        return extAdjustCheckBgOcData;
    }

    @Override
    public void setAddBalance(BigDecimal addBalance) {
        set("addBalance", addBalance);
    }

    @Override
    public BigDecimal getAddBalance() {
        BigDecimal value = getBigDecimal("addBalance");
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 累计控制：控制类型为累计类（ADDUP）
     */
    @Override
    public boolean isAddup() {
        // Any setting type whose enum name contains "ADDUP" counts as cumulative. With no setting
        // or no type, the result is false.
        return getSetting() != null && getSetting().getSettingType() != null
                && getSetting().getSettingType().name().contains("ADDUP");
    }

    @Override
    public Set<String> getHasActualPeriods() {
        return hasActualPeriods;
    }

    @Override
    public void setEbByModel(boolean ebByModel) {
        set("ebByModel", ebByModel);
    }

    @Override
    public boolean isEbByModel() {
        // Only reads the stored flag. getPeriod and getFullPeriodNumber decide the model type from
        // the attached BizModel instead.
        return getBoolean("ebByModel");
    }

    @Override
    public void setAdjustCheckAmount(BigDecimal adjustChkAmount) {
        set("adjustCheckAmount", adjustChkAmount);
    }

    @Override
    public BigDecimal getAdjustCheckAmount() {
        BigDecimal value = getBigDecimal("adjustCheckAmount");
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting) {
        set("adjustCheckNoDefaultSetting", adjustCheckNoDefaultSetting);
    }

    @Override
    public boolean getAdjustCheckNoDefaultSetting() {
        return getBoolean("adjustCheckNoDefaultSetting");
    }

    /**
     * 按月累计：累计控制且以月为周期
     */
    @Override
    public boolean isMonthAddUp() {
        // isAddup is checked first and guarantees a setting exists. The period type must then be
        // an enum whose name contains "MONTH".
        return isAddup() && getSetting().getPeriodType() != null
                && getSetting().getPeriodType().name().contains("MONTH");
    }

    @Override
    public void setCheckPermission(boolean isCheckPermission) {
        set("checkPermission", isCheckPermission);
    }

    @Override
    public boolean isCheckPermission() {
        return getBoolean("checkPermission");
    }

    @Override
    public void setQueryBalanceAndBudOccFlag(boolean flag) {
        set("queryBalanceAndBudOccFlag", flag);
    }

    @Override
    public boolean getQueryBalanceAndBudOccFlag() {
        // Like the other flags, this reads false until it has been set to true.
        return getBoolean("queryBalanceAndBudOccFlag");
    }
}
