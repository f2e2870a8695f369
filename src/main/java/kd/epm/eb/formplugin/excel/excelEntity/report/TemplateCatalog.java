/*
 * A tree node for template catalogs. Each node holds its own fields, the reports filed under it,
 * and child nodes of the same type, so a whole catalog tree nests through childerns.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A template catalog with its reports and sub-catalogs. Sent to the Excel add-in.
 */
public class TemplateCatalog {

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private Long parentId;
    private Integer desq;
    /**
     * Both lists start empty, so a new node returns an empty list rather than null unless a setter
     * passes null.
     */
    private List<ExcelReportList> templates = new ArrayList<>();
    /**
     * parentId is not checked against this list, so the tree links and the id link are kept
     * separately.
     */
    private List<TemplateCatalog> childerns = new ArrayList<>();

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

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Integer getDesq() {
        return desq;
    }

    public void setDesq(Integer desq) {
        this.desq = desq;
    }

    public List<ExcelReportList> getTemplates() {
        return templates;
    }

    /**
     * Replaces the list reference, so entries added through the old list are no longer seen.
     */
    public void setTemplates(List<ExcelReportList> templates) {
        this.templates = templates;
    }

    public List<TemplateCatalog> getChilderns() {
        return childerns;
    }

    public void setChilderns(List<TemplateCatalog> childerns) {
        this.childerns = childerns;
    }
}
