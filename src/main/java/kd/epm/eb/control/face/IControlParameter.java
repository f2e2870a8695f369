/*
 * Declares the per-call parameter that a control operation reads. It carries the document context
 * (entity number, biz id, entry id, number, operation, bill object and the caller's raw maps) and
 * gives access to the control manager, data manager, result and calculation parameter. It also
 * carries boolean switches and value maps for later steps: shared query, adjustment check,
 * idempotence check and control-rule lookups.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 控制参数
 */
public interface IControlParameter {

    public void setGlobalId(long pkId);

    /**
     * 单据上下文ID，用于缓存内引证使用
     */
    public long getGlobalId();

    public void setCalcParameter(ICalcParameter prop);

    public ICalcParameter getCalcParameter();

    public IControlManager getControlManager();

    public IDataManager getDataManager();

    public IControlResult getResult();

    public BizUnitUtils getBizUtils();

    /**
     * Ids here are strings. The close-budget code parses getBizId with Long.valueOf, so it expects
     * a numeric id in that field.
     */
    public String getEntityNumber();

    /**
     * 获取单据ID
     *
     * @return String
     */
    public String getBizId();

    /**
     * 分录ID
     */
    public String getEntryId();

    /**
     * 获取单据编码（反写时使用）
     *
     * @return String
     */
    public String getBizNo();

    public void setBizNo(String bizno);

    /**
     * 获取单据对象
     *
     * @return Dynamic
     */
    public DynamicObject getBizObj();

    /**
     * 前端传参
     */
    public List<Map<String, Object>> getBizObjMaps();

    /**
     * 获取单据操作
     *
     * @return String
     */
    public String getOperation();

    /**
     * 根据不同操作，自动调整取值（如：复核，审核）
     *
     * @param operate
     */
    public void setOperation(String operate);

    public boolean isHasShareQuery();

    /**
     * 控制策略中有些预算、占用与实际无关，为后面释放预占，直接返回共享数据
     *
     * @param hasShareQuery
     */
    public void setHasShareQuery(boolean hasShareQuery);

    public boolean isHasAdjustCheck();

    /**
     * 预算调整执行前检查
     * @param hasChk
     */
    public void setHasAdjustCheck(boolean hasChk);

    /**
     * The adjustment and submit value maps are both String-to-BigDecimal and each has its own
     * setter.
     */
    public Map<String, BigDecimal> getAdjustValueMap();
    public void setAdjustValueMap(Map<String, BigDecimal> valueMap);

    public Map<String, BigDecimal> getSubmitValueMap();

    public void setSubmitValueMap(Map<String, BigDecimal> valueMap);

    boolean isHasQueryActControlRule();

    void setHasQueryActControlRule(boolean hasQueryActControlRule);

    /**
     * The idempotence switch is only a flag; the interface itself performs no check.
     */
    boolean isCheckIdempotent();

    void setCheckIdempotent(boolean checkIdempotent);


    boolean isHasQueryActControlRuleByBudOcc();

    void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc);
}
