/*
 * Calculation parameter that carries a bill either as a DynamicObject or as a list of field maps.
 * Each constructor derives the entity number and bill ID from the data it receives. check then
 * requires that some data is present and that the ID is not blank, throwing otherwise.
 */
package kd.epm.eb.control.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

public class CalcObjectParameter implements ICalcParameter {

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

    //动态对象
    private DynamicObject bizObj = null;

    /**
     * Setter Method
     *
     * @param bizObj
     */
    public void setBizObj(DynamicObject bizObj) {
        this.bizObj = bizObj;
    }

    /**
     * Getter Method
     *
     * @return the BizObj
     */
    public DynamicObject getBizObj() {
        return bizObj;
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

    //扩展参数 业务数据组
    private List<Map<String, Object>> bizObjMaps = null;

    /**
     * Getter Method
     *
     * @return the BizObjMaps
     */
    public List<Map<String, Object>> getBizObjMaps() {
        return bizObjMaps;
    }

    /**
     * Setter Method
     *
     * @param bizObjMaps
     */
    public void setBizObjMaps(List<Map<String, Object>> bizObjMaps) {
        this.bizObjMaps = bizObjMaps;
    }

    /**
     * The entity number is read only when the object has an entity type. The ID is read as a
     * string from the id property. A null object leaves both null, so check will fail.
     */
    public CalcObjectParameter(DynamicObject bizObj, String operation) {
        this.bizObj = bizObj;
        if (bizObj != null && bizObj.getDataEntityType() != null) {
            this.entityNumber = EntityUtils.getEntityNumber(bizObj);
        }
        if (bizObj != null) {
            this.bizId = bizObj.getString("id");
        }
        this.operation = operation;
    }

    /**
     * Only the first map supplies the ID and entity number, from its id and bostype keys, and both
     * values must be strings or the cast throws. An empty list leaves both null.
     */
    public CalcObjectParameter(List<Map<String, Object>> bizObjMaps) {
        this.bizObjMaps = bizObjMaps;
        if (bizObjMaps != null && !bizObjMaps.isEmpty()) {
            Map<String, Object> bizObjMaa = bizObjMaps.get(0);
            this.bizId = (String)bizObjMaa.get("id");
            this.entityNumber = (String)bizObjMaa.get("bostype");
        }
    }

    @Override
    public boolean check() {
        // Either form of data is enough here. An empty list passes this test but then fails the ID
        // test, because bizId stays null.
        if (getBizObj() == null && getBizObjMaps() == null) {
            throw new KDBizException(ResourceUtils.errorDynamicObject());
        }
        if (StringUtils.isEmpty(getBizId())) {
            throw new KDBizException(ResourceUtils.errorBizId());
        }
        return true;
    }
}
