/*
 * Resolves the budget context of a business document and answers balance queries against it. The
 * first three public methods share one path: look up the entity's registered org and time property
 * names, read the org unit and business time from the document, query the models valid at that
 * time, filter them against a BgControlData, and require exactly one model before handing off to a
 * calculator. queryOrgNumber and queryDimenMember return null when no model fits. queryBalance
 * instead throws, and it also requires an applicable control process first. queryMemberBalance
 * skips the document lookup and builds the context from the calculation parameter's model id.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.BalanceCheck;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class QueryBalanceImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);

    public QueryBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * Returns null when there is no parameter or when no model survives filtering. Throws
     * KDBizException when the entity has no registered properties or when more than one model
     * matches. Otherwise it returns the org members that CalcBalance.queryOrgMember computes for
     * the single model.
     */
    public Map<String, String> queryOrgNumber() {
        if (getParameter() == null) {
            return null;
        }
        getStats().addInfo("begin queryOrgNumber");
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
        if (props == null) {
            throw new KDBizException(ResourceUtils.notDefaultBizProp(getParameter().getEntityNumber()));
        }
        Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
        BgRegisterUtils.checkDefaultProps(objProps);
        // objProps is read by position: index 0 is the org unit and index 1 the business time, and
        // checkDefaultProps is run on the array before these casts.
        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];
        // The model slot starts as null. setBizModel fills it only after filtering, and
        // filterModel receives this same control data so it can match models against its org unit
        // and time.
        BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, this.getStats());
        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
        // 过滤模型
        models = getParameter().getBizUtils().filterModel(models, controlData);
        if (models == null || models.isEmpty()) {
            return null;
        }
        // Several matching models are ambiguous, so the call fails instead of choosing one.
        if (models.size() > 1) {
            throw new KDBizException(ResourceUtils.existMoreModel(models));
        }
        controlData.setBizModel(models.iterator().next());
        CalcBalance calc = new CalcBalance(this.getParameter(), controlData, null);
        return calc.queryOrgMember();
    }

    /**
     * Follows the same steps as queryOrgNumber but returns CalcBalance.queryDimensionMember. Its
     * stats entry "begin queryBalance" is written before the null-parameter check.
     */
    public Collection<IControlParam> queryDimenMember() {
        this.getStats().addInfo("begin queryBalance");
        if (this.getParameter() == null) {
            return null;
        }
        String[] props = BgRegisterUtils.queryRegisterBizUnit(this.getParameter().getEntityNumber());
        if (props == null) {
            throw new KDBizException(ResourceUtils.notDefaultBizProp(this.getParameter().getEntityNumber()));
        }
        Object[] objProps = BgRegisterUtils.getBizUnit(this.getParameter(), props);
        BgRegisterUtils.checkDefaultProps(objProps);
        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];
        BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, this.getStats());
        Collection<BizModel> models = this.getParameter().getBizUtils().queryModel(bizTime, true);
        models = this.getParameter().getBizUtils().filterModel(models, controlData);
        if (models == null || models.isEmpty()) {
            return null;
        }
        if (models.size() > 1) {
            throw new KDBizException(ResourceUtils.existMoreModel(models));
        }
        controlData.setBizModel(models.iterator().next());
        CalcBalance calc = new CalcBalance(this.getParameter(), controlData, null);
        return calc.queryDimensionMember();

    }

    /**
     * Returns an empty list, never null, when the parameter is missing. Every other failure throws
     * KDBizException: no registered properties, no applicable control process, no model, or
     * several models. The finally block writes the end marker and the full stats log even when an
     * exception escapes.
     */
    public Collection<IBudgetBalance> queryBalance() {
        getStats().addInfo("begin queryBalance");
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (getParameter() == null) {
                return balances;
            }
            final String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            if (props == null) {
                throw new KDBizException(ResourceUtils.notDefaultBizProp(getParameter().getEntityNumber()));
            }
            final Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
            getStats().add(getParameter().getEntityNumber());
            BgRegisterUtils.checkDefaultProps(objProps);
            BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
            Date bizTime = (Date) objProps[1];
            BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
            getStats().add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
            getStats().add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));
            // Control processes are matched using the org unit and its parent org ids. When none
            // apply, the result on the parameter is set to DONTCONTROL before throwing, so a
            // caller that catches the exception can still read that outcome.
            BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
            if (controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
                getStats().addInfo("not suit control processes");
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                throw new KDBizException(ResourceUtils.notControlProcess());
            }
            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
            models = getParameter().getBizUtils().filterModel(models, controlData);
            if (models == null || models.isEmpty()) {
                throw new KDBizException(ResourceUtils.notModelAndVersionOrSetOrg());
            }
            if (models.size() > 1) {
                throw new KDBizException(ResourceUtils.existMoreModel(models));
            }
            controlData.setBizModel(models.iterator().next());
            // The parameter and the model list are set on the calculator before handler() runs.
            // After it runs, its getControlParams are copied into the returned list.
            CalcControl calc = CalcControl.getInterface(controlData);
            calc.setParameter(getParameter());
            calc.setModels(models);
            calc.handler();

            balances.addAll(calc.getControlParams());
        } finally {
            getStats().addInfo("end queryBalance.");
            log.info(getStats().toString());
        }
        return balances;
    }

    /**
     * 查询成员预算余额
     */
    public Collection<IBudgetBalance> queryMemberBalance() {
        this.getStats().addInfo("begin queryMemberBalance");
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // Returns an empty list, not null, when the calculation parameter is absent or fails its
        // own check().
        if (getParameter() == null || getParameter().getCalcParameter() == null
                || !getParameter().getCalcParameter().check()) {
            return balances;
        }
        // The calculation parameter must be a CalcMemberParameter, or this cast throws
        // ClassCastException.
        BizModel bizModel = ModelUtils
                .getBizModel(((CalcMemberParameter) getParameter().getCalcParameter()).getModelId());
        Long businessModelId = ((CalcMemberParameter) getParameter().getCalcParameter()).getBussinessModelId();
        // A null or zero business model id leaves the model's control business model unchanged.
        // Any other id overrides it before queryControlDimension runs, so the dimension lookup
        // uses the override.
        if (businessModelId != null && businessModelId != 0L) {
            bizModel.setControlBusModelId(businessModelId);
        }
        BgControlUtils.queryControlDimension(bizModel);
        Set<Long> controlDims = bizModel.getControlDims();
        // With adjust checking on, a model that is not EB-by-model and has no control dimensions
        // yields an empty list.
        if (getParameter().isHasAdjustCheck()) {
            if (!bizModel.isEBByModel() && controlDims == null) {
                return balances;
            }
        }
        log.info("bizmodel", "modelid:" + bizModel.getId() + "busmodel:" + bizModel.getControlBusModelId());
        if (controlDims != null) {
            log.info("controlDimIds" + SerializationUtils.toJsonString(controlDims));
        }
        // The org unit and time are null here because the model comes straight from the parameter,
        // not from a document.
        CalcBalance calc = new CalcBalance(this.getParameter(), new BgControlData(bizModel, null, null, this.getStats()),
                null);
        Collection<IControlParam> controlParams = calc.queryMemberBudget();
        BalanceCheck balanceCheck = BalanceCheck.getInterface(this.getStats()).setParameter(this.getParameter())
                .setControlParams(controlParams);
        // Adjust checking selects BalanceCheck.calc over the member budgets. Otherwise check is
        // used.
        if (this.getParameter().isHasAdjustCheck()) {
            balanceCheck.calc();
        } else {
            balanceCheck.check();
        }
        // The balances are read from the CalcBalance instance after BalanceCheck has worked on the
        // params that queryMemberBudget returned. There is no finally block here, so the stats log
        // is written only when no exception occurs.
        balances.addAll(calc.getControlParams());
        this.getStats().addInfo("end queryMemberBalance.");
        log.info(getStats().toString());
        return balances;
    }

}
