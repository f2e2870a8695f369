/*
 * Carries one dimension member, or one member of a dimension view, to the Excel add-in as a plain
 * bean of getters and setters. It is extended by ExcelDynamicMemberEntity, which adds a dimension
 * number, a dynamic flag and a scope, so any field added here also reaches those objects. No
 * method fills or checks one field from another.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * A member of a dimension, or of a view of it. Sent to the Excel add-in.
 */
public class ExcelDimMemberEntity {

    /**
     * id and memberId are separate fields, each set by the caller; nothing here makes them equal.
     */
    private Long id;
    private Long memberId;
    private String number;
    private String name;
    private String longNumber;
    /**
     * A boxed parent id, so a member with no parent set holds null.
     */
    private Long parentId;
    private Long dimensionId;
    private Long schemeId;
    /**
     * Kept as a boxed Long; any ordering by it is left to the receiver.
     */
    private Long dseq;
    /**
     * The Boolean wrapper allows null, for a member whose leaf state is unknown, as well as true
     * and false.
     */
    private Boolean isLeaf;
    private Integer level;
    /**
     * The two dates are stored as the Date objects handed in, with no copy.
     */
    private Date createTime;
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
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

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getDseq() {
        return dseq;
    }

    public void setDseq(Long dseq) {
        this.dseq = dseq;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
