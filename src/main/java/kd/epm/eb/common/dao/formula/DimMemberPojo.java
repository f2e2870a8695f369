package kd.epm.eb.common.dao.formula;

import kd.epm.eb.common.model.Member;

/**
 * A member a formula refers to, with the number and short number of its dimension and, for an
 * account, the number of its dataset's data model.
 */
public class DimMemberPojo extends Member {

    private String dimNumber;
    private String dimShortNumber;
    private String dataModelNumber;

    public DimMemberPojo() {
    }

    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber,
                         String dataModelNumber) {
        super(id, name, number);
        setLongNumber(longNumber);
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }
}
