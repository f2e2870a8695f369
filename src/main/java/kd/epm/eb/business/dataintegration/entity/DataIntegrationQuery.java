/*
 * Serializable filter of one dimension: its number and the members chosen in it.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 集成过滤中一个维度的选择：维度编码及其选中的成员
 */
public class DataIntegrationQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    /**
     * May be null. DataIntegrationService leaves a null list alone and replaces a non-null one
     * with the members still found in the model.
     */
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
