/*
 * Links one control parameter to the cause of a control outcome and renders it as text.
 * createFromControlParam builds a cause from a parameter and a flag. toString and toWarnString
 * read the organisation, period and account members of the linked parameter, so a parameter must
 * be set before either is called.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

public class ResultCause implements IResultCause, Serializable {
    private static final long serialVersionUID = 5701221156800222773L;
    private IControlParam controlParam = null;

    @Override
    public void setControlParam(IControlParam controlParam) {
        this.controlParam = controlParam;
    }

    @Override
    public IControlParam getControlParam() {
        return controlParam;
    }

    private ControlCauseEnum cause = null;

    @Override
    public void setCause(ControlCauseEnum cause) {
        this.cause = cause;
    }

    @Override
    public ControlCauseEnum getCause() {
        return cause;
    }

    /**
     * A null parameter throws NullPointerException. An isBeyond of true maps to PERMIT and false
     * maps to BYOND, and a null isBeyond fails when unboxed.
     */
    public static IResultCause createFromControlParam(IControlParam controlParam, Boolean isBeyond) {
        if (controlParam == null) {
            throw new NullPointerException("create result cause error! controlParam is null.");
        }
        IResultCause cause = new ResultCause();
        cause.setControlParam(controlParam);
        if (isBeyond) {
            cause.setCause(ControlCauseEnum.PERMIT);
        } else {
            cause.setCause(ControlCauseEnum.BYOND);
        }
        return cause;
    }

    @Override
    public String toString() {
        // Shows year and period when isEBByModel is true, otherwise only the period, then the
        // localized message with the account name in place of %1.
        StringBuilder cause = new StringBuilder();
        cause.append("" + this.getControlParam().getOrgUnit(true).getName() + "，");
        if (this.getControlParam().getBizModel().isEBByModel()) {
            cause.append("" + this.getControlParam().getYear(true).getName() + " " + this.getControlParam().getPeriod(true).getName() + "，");
        } else {
            cause.append("" + this.getControlParam().getPeriod(true).getName() + "，");
        }
        cause.append(ResManager.loadResFormat("%1预算余额不足。", "ResultCause_0", "epm-eb-business", this.getControlParam().getAccount(true).getName()));
        return cause.toString();
    }

    @Override
    public String toWarnString() {
        // Names and numbers are joined with no separators, each pair followed by its Chinese
        // dimension name, then the localized prompt text.
        String casuse = this.getControlParam().getOrgUnit(true).getName() + this.getControlParam().getOrgUnit(true).getNumber() + SysDimensionEnum.Entity.getChineseName()
                + this.getControlParam().getAccount(true).getName() + this.getControlParam().getAccount(true).getNumber()
                + SysDimensionEnum.Account.getChineseName() + ResManager.loadKDString("已经超预算，是否继续", "ResultCause_1", "epm-eb-business");
        return casuse;
    }
}
