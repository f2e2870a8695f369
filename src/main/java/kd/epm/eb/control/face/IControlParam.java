package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * Adds per-call control inputs and outcomes to the balance state: amend amount, entry property
 * values, control type and the beyond flags.
 */
public interface IControlParam extends IBudgetBalance {
    /**
     * 补登、退回金额
     *
     * @param amend
     */
    public void setAmend(BigDecimal amend);

    /**
     * This amount is separate from getAmount in IBudgetBalance, and getAdjustCheckAmend is
     * separate again.
     */
    public BigDecimal getAmend();


    /**
     * 属性字段和值，一般分录控制时使用
     *
     * @param propValueMap
     */
    public void setPropValueMap(Map<String, Object> propValueMap);

    public Map<String, Object> getPropValueMap();

    /**
     * 应用字段
     * @param applyField
     */
    public void setApplyField(String applyField);

    public String getApplyField();

    /**
     * 直接执行到异常线程处理完成后，需重置此标志为异步异常处理
     *
     * @param exeType
     */
    public void setControlType(ControlTypeEnum exeType);

    public ControlTypeEnum getControlType();

    /**
     * 根据查询预算、占用、实际、查询规则重算预算控制余额，实时和异步可共用
     *
     * @param bgValues 预算数据 金额 + 占用
     * @param acValues 实际执行数据，金额（期间：金额）、控制规则名称
     */
    public void calc(Map<String, BigDecimal> bgValues, Map<String, BigDecimal> acValues);

    /**
     * 是否超预算，根据控制规则 CONTROL_TYPE 判断
     *
     * @param able
     */
    public void setBeyondBudget(boolean able);

    /**
     * Beyond-budget, free-type and warning are independent booleans, not one value, so the
     * interface does not stop more than one being set.
     */
    public boolean isBeyondBudget();

    /**
     * 规则可调整预算，超预算控制
     * @param freeType
     */
    public void setFreeType(boolean freeType);

    public boolean isFreeType();

    /**
     * 是否警告，根据控制规则 CONTROL_TYPE 判断
     *
     * @param freeType
     */
    public void setBeyondWarning(boolean freeType);

    public boolean isBeyondWarning();

    /**
     * 是否为核减行记录，控制时核减行无预算且不用控制；占用、执行时核减行正常
     *
     * @param writeOffs
     */
    public void setWriteOffs(boolean writeOffs);

    public boolean isWriteOffs();


    /**
     * 预算维度值
     *
     * @return String
     */
    public String getMemberKeyByBudget(boolean isBgObj);

    public String getMemberKeyByBudget();

    /**
     * Takes the groups as id-to-key-set and returns a set, since one budget key can have several
     * parent keys.
     */
    public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> groups);

    /**
     * 实际执行维度值
     *
     * @return String
     */
    public String getMemberKeyByActual();

    /**
     * 控制规则分组键值
     *
     * @return String key
     */
    public String getGroupKey();

    /**
     * Uses the given setting where the no-argument overload takes none.
     */
    public String getGroupKey(BgControlSetting setting);

    /**
     * 调整方案检查时金额参数
     *
     * @param adjustCheckAmend
     */
    void setAdjustCheckAmend(BigDecimal adjustCheckAmend);

    BigDecimal getAdjustCheckAmend();

    void setBeyondBalanceValue(BigDecimal beyondBalanceValue);

    /**
     * Stored as given; nothing in this interface derives it from the balance.
     */
    BigDecimal getBeyondBalanceValue();
}
