package kd.epm.eb.ebBusiness.model;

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
}
