/*
 * Carries a dimension view, or one member of it, to the Excel add-in as a plain bean. It holds
 * identity and tree fields (number, long number, parent, level, leaf), the owning dimension and
 * base view as ids, coded integers for node type, source and usage, and status flags. Every field
 * is boxed, so anything not set stays null, and no method derives one field from another.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * A view of a dimension, or one of its members. Sent to the Excel add-in.
 */
public class ExcelDimensionViewEntity {

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    /**
     * Holds the dimension's id as a Long, not a dimension object.
     */
    private Long dimension;
    private Long parentId;
    /**
     * Holds the base view's id, or null when none is set.
     */
    private Long baseview;
    private Integer level;
    /**
     * These three are integer codes, passed on unchanged.
     */
    private Integer nodeType;
    private Integer source;
    private Integer usage;
    /**
     * Boolean wrappers, so each flag can be null as well as true or false.
     */
    private Boolean leaf;
    private Boolean enable;
    private Boolean effectiveStatus;
    private Boolean legalOrgView;
    /**
     * Stored as the Date handed in, with no copy.
     */
    private Date modifyTime;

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

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getBaseview() {
        return baseview;
    }

    public void setBaseview(Long baseview) {
        this.baseview = baseview;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getNodeType() {
        return nodeType;
    }

    public void setNodeType(Integer nodeType) {
        this.nodeType = nodeType;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getUsage() {
        return usage;
    }

    public void setUsage(Integer usage) {
        this.usage = usage;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(Boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public Boolean getLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(Boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
