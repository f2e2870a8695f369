/*
 * Carries everything one control call needs. The bill's identity — entity number, bill id, entry
 * id, bill object or field maps, and operation — is not stored here. It is read from whichever
 * concrete calc parameter was set, by checking that parameter's type. The switches, process data
 * and result objects are created with the instance and never replaced. Optional values that
 * callers set, such as the bill number, an operation override, flags and value maps, override or
 * supplement what the calc parameter gives.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;
import kd.epm.eb.control.face.IControlManager;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 控制参数：单据信息取自计算参数，另持有控制开关、过程数据和控制结果
 */
public class ControlParameter implements IControlParameter {

    /**
     * 0 until it is set through the constructor or setGlobalId.
     */
    private long globalId = 0L;
    /**
     * Until this is set, every bill getter below returns null.
     */
    private ICalcParameter calcParameter = null;
    /**
     * Created once per instance and never reassigned; callers change it through the returned
     * reference.
     */
    private final IControlManager controlManager = new ControlManager();
    private final IDataManager dataManager = new DataManager();
    private final IControlResult result = new ControlResult();
    /**
     * Created on first use by getBizUtils.
     */
    private BizUnitUtils bizUtils = null;
    /**
     * When not null, this takes precedence over the calc parameter's operation.
     */
    private String operation = null;
    /**
     * When not empty, this takes precedence over the number read from the bill; CalcBalance fills
     * it after loading a bill.
     */
    private String bizNo = null;
    private boolean hasShareQuery = false;
    private boolean hasAdjustCheck = false;
    /**
     * Both value maps stay null until a caller sets them.
     */
    private Map<String, BigDecimal> adjustValueMap = null;
    private Map<String, BigDecimal> submitValueMap = null;
    private boolean hasQueryActControlRule = false;
    private boolean checkIdempotent = false;
    private boolean hasQueryActControlRuleByBudOcc = false;

    public ControlParameter() {
    }

    public ControlParameter(long globalId) {
        this.globalId = globalId;
    }

    @Override
    public void setGlobalId(long pkId) {
        this.globalId = pkId;
    }

    @Override
    public long getGlobalId() {
        return globalId;
    }

    @Override
    public void setCalcParameter(ICalcParameter prop) {
        this.calcParameter = prop;
    }

    @Override
    public ICalcParameter getCalcParameter() {
        return calcParameter;
    }

    @Override
    public IControlManager getControlManager() {
        return controlManager;
    }

    @Override
    public IDataManager getDataManager() {
        return dataManager;
    }

    @Override
    public IControlResult getResult() {
        return result;
    }

    @Override
    public BizUnitUtils getBizUtils() {
        if (bizUtils == null) {
            // BizUnitUtils receives this parameter, so it sees whichever calc parameter is set at
            // the time of each call.
            bizUtils = new BizUnitUtils(this);
        }
        return bizUtils;
    }

    @Override
    public String getEntityNumber() {
        // Entity number is available from object, bill-id and entry-id parameters. A
        // member-combination parameter yields null.
        if (calcParameter instanceof CalcObjectParameter) {
            return ((CalcObjectParameter) calcParameter).getEntityNumber();
        } else if (calcParameter instanceof CalcBizIdParameter) {
            return ((CalcBizIdParameter) calcParameter).getEntityNumber();
        } else if (calcParameter instanceof CalcEntryIdParameter) {
            return ((CalcEntryIdParameter) calcParameter).getEntityNumber();
        }
        return null;
    }

    @Override
    public String getBizId() {
        // The same type dispatch as getEntityNumber, so a member-combination parameter has no bill
        // id.
        if (calcParameter instanceof CalcObjectParameter) {
            return ((CalcObjectParameter) calcParameter).getBizId();
        } else if (calcParameter instanceof CalcBizIdParameter) {
            return ((CalcBizIdParameter) calcParameter).getBizId();
        } else if (calcParameter instanceof CalcEntryIdParameter) {
            return ((CalcEntryIdParameter) calcParameter).getBizId();
        }
        return null;
    }

    @Override
    public String getEntryId() {
        // Only an entry-id parameter restricts the work to one entry; any other type yields null.
        return calcParameter instanceof CalcEntryIdParameter ? ((CalcEntryIdParameter) calcParameter).getEntryId() : null;
    }

    /**
     * 单据编码：已设置的值优先，其次取单据对象的编码字段，最后取字段集合的 number 或 billno
     */
    @Override
    public String getBizNo() {
        // An empty string counts as not set, so the bill is consulted next.
        if (StringUtils.isNotEmpty(bizNo)) {
            return bizNo;
        }
        DynamicObject bizObj = getBizObj();
        if (bizObj != null) {
            // The number field name depends on the entity. When a bill object exists but lacks
            // that property, the result is null and the field maps are not consulted.
            String field = getBizUtils().getBillNumberField(getEntityNumber());
            if (bizObj.getDataEntityType() != null && bizObj.getDataEntityType().getProperties().containsKey(field)) {
                return bizObj.getString(field);
            }
            return null;
        }
        List<Map<String, Object>> maps = getBizObjMaps();
        if (maps != null && !maps.isEmpty()) {
            // Only the first map is read, "number" before "billno". For example, {billno=B001}
            // gives "B001", and a map with neither key gives null.
            Object number = maps.get(0).get("number");
            if (number == null) {
                number = maps.get(0).get("billno");
            }
            return number == null ? null : number.toString();
        }
        return null;
    }

    @Override
    public void setBizNo(String bizno) {
        this.bizNo = bizno;
    }

    @Override
    public DynamicObject getBizObj() {
        // Only an object parameter carries a bill object; every other type yields null.
        return calcParameter instanceof CalcObjectParameter ? ((CalcObjectParameter) calcParameter).getBizObj() : null;
    }

    @Override
    public List<Map<String, Object>> getBizObjMaps() {
        // Field maps also come only from an object parameter. CalcBalance treats a non-empty list
        // as the non-standard way of passing data.
        return calcParameter instanceof CalcObjectParameter ? ((CalcObjectParameter) calcParameter).getBizObjMaps() : null;
    }

    /**
     * 单独设置的操作优先，否则取计算参数中的操作
     */
    @Override
    public String getOperation() {
        // Any non-null override wins, even an empty string. An entry-id parameter supplies no
        // operation of its own.
        if (operation != null) {
            return operation;
        }
        if (calcParameter instanceof CalcObjectParameter) {
            return ((CalcObjectParameter) calcParameter).getOperation();
        } else if (calcParameter instanceof CalcBizIdParameter) {
            return ((CalcBizIdParameter) calcParameter).getOperation();
        }
        return null;
    }

    @Override
    public void setOperation(String operate) {
        this.operation = operate;
    }

    @Override
    public boolean isHasShareQuery() {
        return hasShareQuery;
    }

    @Override
    public void setHasShareQuery(boolean hasShareQuery) {
        this.hasShareQuery = hasShareQuery;
    }

    @Override
    public boolean isHasAdjustCheck() {
        return hasAdjustCheck;
    }

    @Override
    public void setHasAdjustCheck(boolean hasChk) {
        this.hasAdjustCheck = hasChk;
    }

    @Override
    public Map<String, BigDecimal> getAdjustValueMap() {
        return adjustValueMap;
    }

    @Override
    public void setAdjustValueMap(Map<String, BigDecimal> valueMap) {
        this.adjustValueMap = valueMap;
    }

    @Override
    public Map<String, BigDecimal> getSubmitValueMap() {
        return submitValueMap;
    }

    @Override
    public void setSubmitValueMap(Map<String, BigDecimal> valueMap) {
        this.submitValueMap = valueMap;
    }

    @Override
    public boolean isHasQueryActControlRule() {
        return hasQueryActControlRule;
    }

    @Override
    public void setHasQueryActControlRule(boolean hasQueryActControlRule) {
        this.hasQueryActControlRule = hasQueryActControlRule;
    }

    @Override
    public boolean isCheckIdempotent() {
        return checkIdempotent;
    }

    @Override
    public void setCheckIdempotent(boolean checkIdempotent) {
        this.checkIdempotent = checkIdempotent;
    }

    @Override
    public boolean isHasQueryActControlRuleByBudOcc() {
        return hasQueryActControlRuleByBudOcc;
    }

    @Override
    public void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc) {
        this.hasQueryActControlRuleByBudOcc = hasQueryActControlRuleByBudOcc;
    }
}
