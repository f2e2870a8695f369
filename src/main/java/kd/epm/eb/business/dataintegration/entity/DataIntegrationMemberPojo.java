/*
 * Serializable holder of one selected member in an integration filter.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 集成过滤中选中的一个维度成员：成员ID、编码、范围和所属维度
 */
public class DataIntegrationMemberPojo implements Serializable {

    /**
     * Fixed so that stored instances still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * DataIntegrationService refreshes this id from the model by the member number below.
     */
    private Long memberIdLong;
    /**
     * The key used to find the member again in the model, with or without a view.
     */
    private String memberNumberString;
    private String scopeString;
    private String dimensionNumberString;

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
