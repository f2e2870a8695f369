/*
 * Calculation parameter that names a bill and one of its entry rows by entity number, bill ID and
 * entry ID. check requires the entity number and bill ID, but not the entry ID.
 */
package kd.epm.eb.control.impl;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * 单据id+分录id
 *
 */
public class CalcEntryIdParameter implements ICalcParameter{
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    private String bizId;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * ids must have at least two elements: index 0 is the bill ID and index 1 the entry ID. A null
     * element leaves that field null, and any further elements are ignored.
     */
    public CalcEntryIdParameter(String entityNumber, String... ids) {
        this.entityNumber = entityNumber;
        if (ids[0] != null) {
            this.bizId = ids[0];
        }
        if (ids[1] != null) {
            this.entryId = ids[1];
        }
    }

    @Override
    public boolean check() {
        if (StringUtils.isEmpty(getEntityNumber())) {
            throw new KDBizException(ResourceUtils.errorBizEntityNumber());
        }
        if (StringUtils.isEmpty(getBizId())) {
            throw new KDBizException(ResourceUtils.errorBizId());
        }

        return true;
    }
}
