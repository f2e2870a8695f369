/*
 * Handles a budget request for a business document. It decides whether the document is subject to
 * control, runs the control calculation through the inherited lock, and turns an over-budget
 * outcome into an exception. requestBudget applies its gates in order: parameter validation,
 * entity-specific checks, the org unit's manager settings, applicable control processes, an
 * idempotency check, the execute/occupation flags, and then model selection with source-document
 * handling. Each early exit sets DONTCONTROL on the result shared through the parameter and
 * returns that result. checkResult runs after the model branch, and the stats log is written in a
 * finally block.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class RequestBudgetImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(RequestBudgetImpl.class);

    public RequestBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * Returns the IControlResult held by the parameter, so the outcome is whatever the steps wrote
     * there. Throws KDBizException for a missing or failing parameter, for several matching
     * models, and, through checkResult, for a BEYOND outcome.
     */
    public IControlResult requestBudget() {
        getStats().addInfo("begin requestBudget.");
        try {
            IControlParameter parameter = getParameter();
            if (parameter == null) {
                throw new KDBizException(ResourceUtils.errorControlParameter());
            }
            if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
                throw new KDBizException(ResourceUtils.errorControlParameter());
            }
            // specialCheck returns false only for the two project entities whose funding entry is
            // empty; such documents are not controlled.
            if (!specialCheck(parameter.getEntityNumber(), parameter.getBizObj())) {
                parameter.getResult().setResult(ControlResultEnum.DONTCONTROL);
                return getParameter().getResult();
            }
            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
            BgRegisterUtils.checkDefaultProps(objProps);
            BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
            Date bizTime = (Date) objProps[1];

            BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
            //是否控制
            if (!isControl(getManagerParam(bizOrgUnit))) {
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                return getParameter().getResult();
            }
            //是否展示超预算明细信息
            if (isShowBeyondMessage(getManagerParam(bizOrgUnit))) {
                getParameter().getResult().setShowBeyondMessage(true);
            }
            BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
            if (controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
                getStats().addInfo("not suit control processes");
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                return getParameter().getResult();//没找到适用的实施流程，不需要控制
            }
            // The idempotent flag is set before checkIdempotent runs. When that check returns
            // true, the result already on the parameter is returned without running the
            // calculation.
            parameter.setCheckIdempotent(true);
            if (BgControlRecordUtils.checkIdempotent(getParameter(), getStats())) {
                return getParameter().getResult();
            }

            // A document that neither executes nor occupies budget carries no value to control.
            if (!getParameter().getControlManager().isExecute() && !getParameter().getControlManager().isOccupation()) {
                getStats().addInfo("not control value prop!" + getParameter().getBizId());
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                return getParameter().getResult();
            }

            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
            models = getParameter().getBizUtils().filterModel(models, controlData);

            // When no model matches, the request is marked PASS rather than failing, unlike
            // queryBalance.
            if (models != null && !models.isEmpty()) {
                if (models.size() > 1) {
                    throw new KDBizException(ResourceUtils.existMoreModel(models));
                }
                controlData.setBizModel(models.iterator().next());
                // Source bills are looked up only when no upstream id is set and no source unit
                // was supplied. checkSource runs whenever the upstream id is empty. A non-empty
                // upstream id skips both steps.
                if (StringUtils.isEmpty(getParameter().getDataManager().getUpstreamId())) {
                    if (getParameter().getDataManager().getSourceBizUnit() == null) {
                        //设置上游单据
                        Map<String, HashSet<Long>> sourceBills = getSourceBillsV2(controlData, getParameter(), controlData.getStats());
                        if (sourceBills != null && !sourceBills.isEmpty()) {
                            getParameter().getDataManager().setSourceBizUnit(sourceBills);
                        } else {
                            getStats().addInfo("not find source bizId.");
                        }
                    }
                    //校验源单
                    checkSource();
                } else {
                    getStats().addInfo("has upstreamId. upstreamId = " + getParameter().getDataManager().getUpstreamId());
                }
                CalcControl calc = CalcControl.getInterface(controlData);
                calc.setParameter(getParameter());
                calc.setModels(models);
                // The calculation is not run directly but passed to the inherited lock method.
                lock(calc);
            } else {
                getStats().addInfo("not control model!" + getParameter().getBizId());
                getParameter().getResult().setResult(ControlResultEnum.PASS);
            }
            // Runs on both branches. For PASS or any other non-BEYOND result, it only logs the
            // request message.
            checkResult(getParameter());
        } finally {
            getStats().addInfo("end requestBudget.");
            log.info(getStats().toString());
        }

        return getParameter().getResult();
    }

    /**
     * Returns true, meaning control applies, when the entity number is empty or there is no bill.
     * For "pmas_pro_approval" and "pmas_projfundsource" it returns false only when the named entry
     * property is an empty DynamicObjectCollection; a missing or non-collection value still yields
     * true. For example, an approval bill with zero fundsourceentry rows returns false.
     */
    protected boolean specialCheck(String entityNumber, DynamicObject bill) {
        if (StringUtils.isEmpty(entityNumber) || bill == null) {
            return true;
        }
        if ("pmas_pro_approval".equals(entityNumber)) {
            Object obj = bill.get("fundsourceentry");
            if (obj instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) obj;
                if (entry.isEmpty()) {
                    getStats().addInfo(entityNumber + " fundsourceentry is null. is not control.");
                    return false;
                }
            }
        } else if ("pmas_projfundsource".equals(entityNumber)) {
            Object obj = bill.get("fundentry");
            if (obj instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) obj;
                if (entry.isEmpty()) {
                    getStats().addInfo(entityNumber + " fundentry is null. is not control.");
                    return false;
                }
            }
        }
        return true;
    }

    protected void checkResult(IControlParameter parameter) {
        if (parameter == null || parameter.getResult() == null) {
            // A missing parameter or result is treated as a programming error, not a business
            // error.
            throw new NullPointerException("not control result.");
        }
        // Results are compared by their number, not by enum identity.
        if (parameter.getResult().getResult().getNumber().equals(ControlResultEnum.BEYOND.getNumber())) {
            StringBuilder message = new StringBuilder();
            List<IResultCause> causeList = parameter.getResult().getCause();
            // The model is taken from the first cause, so a BEYOND result must carry at least one
            // cause or get(0) fails.
            BizModel bizModel = causeList.get(0).getControlParam().getBizModel();
            IModelCacheHelper modelCache = bizModel.getModelCache();

            message.append(ResourceUtils.outOfBalanceByBg(bizModel)).append("\r\n");
            message.append(
                    BgControlUtils.getControlResultCauseMessage(causeList, bizModel, modelCache, parameter.getResult().getShowBeyondMessage()));
            getStats().addInfo(message.toString());

            // The built message is both logged and thrown under error code EB090001, which stops
            // the request.
            throw new KDBizException(new ErrorCode("EB090001", message.toString()));
        } else {
            getStats().addInfo(ResourceUtils.requestBudget(getParameter().getBizNo()));
        }
    }
}
