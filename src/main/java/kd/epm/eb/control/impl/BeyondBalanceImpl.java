/*
 * Checks whether a business bill exceeds its budget balance. isBeyond validates the calc parameter
 * and resolves the controlled org and business time from the bill's registered fields. It then
 * picks the single budget model that applies and loads the matching process set. Unless there are
 * no control fields or the org's manager flags turn control off, it hands the parameter and models
 * to a CalcControl handler. The outcome is read back from the parameter's result object.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class BeyondBalanceImpl extends AbstractControlImpl {
    public BeyondBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

    public IControlResult isBeyond() {
        getStats().addInfo("begin queryOrgNumber");
        IControlParameter parameter = getParameter();
        if (parameter == null) {
            throw new KDBizException(ResourceUtils.errorControlParameter());
        }
        // A missing calc parameter and a failed check raise the same error. check itself may also
        // throw with a more specific message.
        if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
            throw new KDBizException(ResourceUtils.errorControlParameter());
        }

        //查询业务单据登记的业务单位
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());

        //设置业务单位信息：为管控的组织、管控的时间
        Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);

        //设置默认值：组织、时间
        BgRegisterUtils.checkDefaultProps(objProps);

        // Index 0 holds the org unit and index 1 the business time, as filled by getBizUnit.
        BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
        Date bizTime = (Date)objProps[1];

        //获取管控数据对象
        BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());

        //根据业务时间获取可用模型
        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, false);

        //过滤只适用于当前组织的模型
        models = getParameter().getBizUtils().filterModel(models, controlData);
        if (models != null && !models.isEmpty()) {
            // More than one matching model is an error. With none, controlData keeps no model, and
            // the null or empty models are still passed to CalcControl.
            if (models.size() > 1) {
                throw new KDBizException(ResourceUtils.existMoreModel(models));
            }
            controlData.setBizModel(models.iterator().next());
        }

        //获取单据适用的流程
        BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());

        //没有控制字段时，不用继续走了，直接返回
        if (getParameter().getDataManager().getApplyFields().isEmpty()) {
            getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
            return getParameter().getResult();
        }

        //获取当前单据当前组织的管控参数，没有勾选考虑管控点的时候，直接跳出
        if (!isControl(getManagerParam(bizOrgUnit))) {
            getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
            return getParameter().getResult();
        }

        //设置源单单据
        if (getParameter().getDataManager().getSourceBizUnit() == null) {
            Map<String, HashSet<Long>> sourceBills = null;

            if (sourceBills == null || sourceBills.isEmpty()) {
                getStats().addInfo("not find source bizId.");
            } else {
                getParameter().getDataManager().setSourceBizUnit(sourceBills);
            }
        }

        // CalcControl chooses its implementation from controlData. Its handler writes into the
        // parameter's result, which is then returned.
        CalcControl calc = CalcControl.getInterface(controlData);
        calc.setParameter(getParameter());

        calc.setModels(models);
        calc.handler();

        return getParameter().getResult();
    }
}
