/*
 * Switches that tell one control run what to do: whether the bill is standard, and whether to
 * occupy, execute, return budget, query, validate or calculate the balance. Each switch is a
 * boolean with a getter and setter pair.
 */
package kd.epm.eb.control.face;

/**
 * 控制开关：占用、执行、返还、查询余额、校验余额等
 */
public interface IControlManager {

    public boolean isStandard();

    /**
     * 标准单据（单据对象或单据ID）为true，字段集合传参为false
     */
    public void setStandard(boolean standard);

    public boolean isOccupation();

    public void setOccupation(boolean occupation);

    public boolean isExecute();

    public void setExecute(boolean execute);

    public boolean isReturnBudget();

    public void setReturnBudget(boolean returnBudget);

    public boolean isQueryBalance();

    public void setQueryBalance(boolean queryBalance);

    public boolean isValidBalance();

    public void setValidBalance(boolean validBalance);

    public boolean isCalcBalance();

    public void setCalcBalance(boolean calcBalance);
}
