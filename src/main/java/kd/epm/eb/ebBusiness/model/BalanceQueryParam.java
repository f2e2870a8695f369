package kd.epm.eb.ebBusiness.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * A general-ledger balance query: the period and the organizations it covers.
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long periodId;

    private long[] orgIds;

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * The query as JSON ({"orgIds":[...],"periodId":...}), as the balance service reads it.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
