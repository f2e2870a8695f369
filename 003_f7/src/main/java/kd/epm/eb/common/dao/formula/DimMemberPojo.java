package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

public class DimMemberPojo implements Serializable {

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private String dimNumber;
    private String dimShortNumber;
    private String dataModelNumber;

    public DimMemberPojo() {
    }

    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber,
                         String dataModelNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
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
