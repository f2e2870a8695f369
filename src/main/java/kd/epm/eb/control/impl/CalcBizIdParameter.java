/*
 * Calculation parameter that identifies a bill by entity number and ID string, plus an operation
 * name. check throws for a blank entity number or ID and otherwise returns true, so it never
 * returns false.
 */
package kd.epm.eb.control.impl;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

public class CalcBizIdParameter implements ICalcParameter {

    //实体编码
    private String entityNumber = null;

    /**
     * Setter Method
     *
     * @param entityNumber
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Getter Method
     *
     * @return the EntityNumber
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    //动态对象ID
    private String bizId = null;

    /**
     * Setter Method
     *
     * @param bizId
     */
    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    /**
     * Getter Method
     *
     * @return the BizId
     */
    public String getBizId() {
        return bizId;
    }

    //操作
    private String operation = null;

    /**
     * Setter Method
     *
     * @param operation
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Getter Method
     *
     * @return the Operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Values are stored as given and are not validated until check is called.
     */
    public CalcBizIdParameter(String entityNumber, String bizId, String operation) {
        this.entityNumber = entityNumber;
        this.bizId = bizId;
        this.operation = operation;
    }

    @Override
    public boolean check() {
        // The entity number is checked first, so when both are blank the entity-number error is
        // thrown.
        if (StringUtils.isEmpty(getEntityNumber())) {
            throw new KDBizException(ResourceUtils.errorBizEntityNumber());
        }
        if (StringUtils.isEmpty(getBizId())) {
            throw new KDBizException(ResourceUtils.errorBizId());
        }

        return true;
    }
}
