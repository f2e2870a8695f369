/*
 * Carries one dimension of a model to the Excel add-in together with its members and property
 * values. Both lists start empty and are filled through addMember and addProperties, one item at a
 * time. The getters hand back the lists themselves, not copies.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dimension of a model, with its members and property values. Sent to the Excel add-in.
 */
public class ExcelDimensionEntity {

    private Long id;
    private String number;
    private String shortNumber;
    private String name;
    /**
     * Unlike the member and property dseq fields, which are Longs, this one is an Integer.
     */
    private Integer dseq;
    private Date modifyTime;
    /**
     * Initialized here, so addMember works on a new object without a setter call.
     */
    private List<ExcelDimMemberEntity> members = new ArrayList<>();
    /**
     * Also initialized here; addProperties appends one value per call, and there is no setter to
     * replace the list.
     */
    private List<ExcelDimPropertyEntity> properties = new ArrayList<>();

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<ExcelDimMemberEntity> getMembers() {
        return members;
    }

    public void addMember(ExcelDimMemberEntity member) {
        members.add(member);
    }

    public List<ExcelDimPropertyEntity> getProperties() {
        return properties;
    }

    public void addProperties(ExcelDimPropertyEntity property) {
        properties.add(property);
    }
}
