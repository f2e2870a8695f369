/*
 * One summed value for a member combination, as produced by DataGatherSum.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 按预算维度成员组合汇总后的一个值；ebdim 为维度编码到成员编码的 JSON
 */
public class DataGatherDataSetEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Copied unchanged from the middle table's ebdim, so two combinations are merged only when
     * their text is identical, key order included.
     */
    private String ebdim;
    private BigDecimal value;

    public String getEbdim() {
        return ebdim;
    }

    public void setEbdim(String ebdim) {
        this.ebdim = ebdim;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
