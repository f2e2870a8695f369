package kd.epm.eb.control.face;

/**
 * 计算参数：单据标识+ID、单据对象、字段集合或维度成员
 */
public interface ICalcParameter {

    /**
     * 参数校验，不通过时抛出异常
     */
    public boolean check();
}
