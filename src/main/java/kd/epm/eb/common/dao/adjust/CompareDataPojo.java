/*
 * Carries one record of data to compare: an int row, the model and business model as long ids,
 * member numbers for organisation, account, period, currency, change type, data type, version and
 * metric, two string maps for custom dimensions, and a submitted BigDecimal value. It is a
 * serializable bean with only getters and setters, so it checks nothing, and the code that fills
 * it decides what each value means and which range it takes.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class CompareDataPojo implements Serializable {

    /**
     * A primitive int, so a record whose row was never set reads as 0 rather than null.
     */
    private int row;
    /**
     * A primitive long like bizmodel below, so an id that was never set reads as 0 and is never
     * null.
     */
    private long model;
    private long bizmodel;
    private String orgnumber;
    private String accountNumber;
    /**
     * The field and its accessors are spelled preiod, so bean-property names derived from them use
     * that spelling.
     */
    private String preiod;
    private String currencyNumber;
    private String changetypeNumber;
    private String datatypeNumber;
    private String versionNumber;
    private String metricNumber;
    /**
     * Both maps are stored by reference in their setters and returned as they are, so a later
     * change the caller makes to a map shows here too.
     */
    private Map<String,String> customdimMap;
    private Map<String,String> customdimMemberMap;
    /**
     * Null until set; no scale or bounds are applied here.
     */
    private BigDecimal submitValue;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public Map<String,String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String,String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String,String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String,String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }
}
