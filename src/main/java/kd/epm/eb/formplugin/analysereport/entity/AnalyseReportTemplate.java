/*
 * Holds one template's values as a plain serializable bean; every accessor reads or writes its
 * field directly, with no checks or defaults beyond Java's.
 */
package kd.epm.eb.formplugin.analysereport.entity;

import java.io.Serializable;

/**
 * An analysis-report template ("eb_analysereporttemplate"): its number, name, description, model,
 * business model and whether it is enabled.
 */
public class AnalyseReportTemplate implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances be read back as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so getId returns null until setId is called.
     */
    private Long id;
    private String number;
    private String name;
    private String description;
    /**
     * Boxed like id, so an unset model reads as null rather than 0.
     */
    private Long modelid;
    private Long bizModelid;
    /**
     * Primitive, so a new instance starts disabled (false) until setEnable is called.
     */
    private boolean enable;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getBizModelid() {
        return bizModelid;
    }

    public void setBizModelid(Long bizModelid) {
        this.bizModelid = bizModelid;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
