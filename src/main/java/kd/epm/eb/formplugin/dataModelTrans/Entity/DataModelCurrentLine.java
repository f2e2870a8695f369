/*
 * Holds the state of the one field an import is writing, as plain mutable properties with no logic
 * of their own. The import steps share it through DataModelInnerParam and read or overwrite it one
 * property at a time. Special-field handlers take the field name and value from it and write the
 * translated value back with setValue, and the quote recorder uses the table name as the referring
 * table.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The table, row and field being imported, with the value that will be written for the field.
 */
public class DataModelCurrentLine {

    private String formID;

    private String mainTableName;

    /**
     * DMSpecialFeildQuote uses this as the referring table of each quote and as the first part of
     * its de-duplication key table|number|quoteTable|value.
     */
    private String tableName;

    private TableEntity tableEntity;

    /** Per table: its base-data fields and the tables they refer to. */
    private Map<String, Map<String, String>> fieldAndTypeMap;

    private JSONObject lineJsonObj;

    /**
     * The dimension-relation handler maps the value only when this name ends in MEMBERID, in any
     * letter case, such as fmemberid.
     */
    private String fieldName;

    /**
     * Handlers rewrite this in place; for example, the currency handler turns a range "101,102"
     * into "901,102" when only 101 has a new id, 901, under t_eb_structofent.
     */
    private Object value;

    /** A number the current special field refers to, set while a template is translated. */
    private String fieldPart;

    private boolean skip;

    private boolean update;

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public TableEntity getTableEntity() {
        return tableEntity;
    }

    public void setTableEntity(TableEntity tableEntity) {
        this.tableEntity = tableEntity;
    }

    public Map<String, Map<String, String>> getFieldAndTypeMap() {
        return fieldAndTypeMap;
    }

    public void setFieldAndTypeMap(Map<String, Map<String, String>> fieldAndTypeMap) {
        this.fieldAndTypeMap = fieldAndTypeMap;
    }

    public JSONObject getLineJsonObj() {
        return lineJsonObj;
    }

    public void setLineJsonObj(JSONObject lineJsonObj) {
        this.lineJsonObj = lineJsonObj;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFieldPart() {
        return fieldPart;
    }

    public void setFieldPart(String fieldPart) {
        this.fieldPart = fieldPart;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
