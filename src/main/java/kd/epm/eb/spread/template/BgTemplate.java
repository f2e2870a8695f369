/*
 * Plain serializable holder for the base information of a budget template.
 * TemplateHelper.parseTemplateModel fills it from a template row and attaches it to the template
 * model, and DefaultTemplateModel.getModelId falls back to its modelID. Every field has a plain
 * getter and setter with no checks.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The base information of a budget template: ids of the template, model, business model, data set
 * and catalog, its type, data unit, variable base and dimension relations.
 */
public class BgTemplate implements Serializable {

    /**
     * A fixed serialization id; changing it makes instances serialized with the old id unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long modelID;
    private Long bizModel;
    private Long datasetID;
    private Long catalog;
    /**
     * A boxed Integer, so it reads null until set; parseTemplateModel always sets it from an int
     * column.
     */
    private Integer templatetype;
    private String dataunit;
    private String varBase;
    /**
     * Holds "1" or "0" when filled by parseTemplateModel, the text form of the template's relation
     * flag.
     */
    private String isDimRelation;
    /**
     * Starts as an empty list, so getDimRelations is non-null until setDimRelations receives null;
     * the setter keeps the caller's list itself, not a copy.
     */
    private List<Long> dimRelations = new ArrayList<>();
    /**
     * parseTemplateModel sets neither floatcalculate nor spreadType, so both stay null unless set
     * elsewhere.
     */
    private String floatcalculate;
    private String spreadType;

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

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public Integer getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(Integer templatetype) {
        this.templatetype = templatetype;
    }

    public String getDataunit() {
        return dataunit;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }

    public String getVarBase() {
        return varBase;
    }

    public void setVarBase(String varBase) {
        this.varBase = varBase;
    }

    public String getIsDimRelation() {
        return isDimRelation;
    }

    public void setIsDimRelation(String isDimRelation) {
        this.isDimRelation = isDimRelation;
    }

    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public void setDimRelations(List<Long> dimRelations) {
        this.dimRelations = dimRelations;
    }

    /**
     * Whether float rows are calculated by the template's rules ("1") or only read.
     */
    public String getFloatcalculate() {
        return floatcalculate;
    }

    public void setFloatcalculate(String floatcalculate) {
        this.floatcalculate = floatcalculate;
    }

    /**
     * How the template is shown: as a report or as a template (SpreadTypeEnum index).
     */
    public String getSpreadType() {
        return spreadType;
    }

    public void setSpreadType(String spreadType) {
        this.spreadType = spreadType;
    }
}
