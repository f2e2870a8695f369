/*
 * Plain mutable holder for the IControlManager switches. By default the bill is standard and the
 * balance is calculated, and every other action is off, so occupation or execution must be
 * switched on explicitly. There is no validation, so any combination of flags can be set.
 * CalcBalance reads queryBalance before occupation, so when both are set the parameter becomes not
 * controlled. When neither occupation nor execute is set, CalcBalance treats the bill as an
 * execution.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IControlManager;

/**
 * 控制开关：默认按标准单据、计算余额处理；占用/执行由流程或调用入口决定
 */
public class ControlManager implements IControlManager {

    /**
     * True means the bill is passed as a bill object or a bill id, as opposed to field maps.
     */
    private boolean standard = true;
    private boolean occupation = false;
    private boolean execute = false;
    private boolean returnBudget = false;
    private boolean queryBalance = false;
    private boolean validBalance = false;
    /**
     * This is the only action besides standard that starts switched on.
     */
    private boolean calcBalance = true;

    @Override
    public boolean isStandard() {
        return standard;
    }

    @Override
    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    @Override
    public boolean isOccupation() {
        return occupation;
    }

    @Override
    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    @Override
    public boolean isExecute() {
        return execute;
    }

    @Override
    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    @Override
    public boolean isReturnBudget() {
        return returnBudget;
    }

    @Override
    public void setReturnBudget(boolean returnBudget) {
        this.returnBudget = returnBudget;
    }

    @Override
    public boolean isQueryBalance() {
        return queryBalance;
    }

    @Override
    public void setQueryBalance(boolean queryBalance) {
        this.queryBalance = queryBalance;
    }

    @Override
    public boolean isValidBalance() {
        return validBalance;
    }

    @Override
    public void setValidBalance(boolean validBalance) {
        this.validBalance = validBalance;
    }

    @Override
    public boolean isCalcBalance() {
        return calcBalance;
    }

    @Override
    public void setCalcBalance(boolean calcBalance) {
        this.calcBalance = calcBalance;
    }
}
