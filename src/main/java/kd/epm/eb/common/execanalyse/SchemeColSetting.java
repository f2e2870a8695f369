/*
 * Carries one column setting of an analysis scheme: its id and scheme, number and display name,
 * analysis info, description, formula, order, visibility and column kind. Fields go through plain
 * setters, and only getNew derives a value.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

public class SchemeColSetting implements Serializable {

    /**
     * Defaults to 0, which getNew reads as new; any other id, even a negative one, counts as
     * existing.
     */
    private long id;
    private long schemeId;
    private String number;
    private String showName;
    private String analyseInfo;
    private String desc;
    private String formula;
    private int order;
    /**
     * A Boolean, so it stays null when never set; unboxing it to boolean would then throw.
     */
    private Boolean show;
    /**
     * PRESET or FORMULA, as given by SchemeColType.
     */
    private SchemeColType colType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getAnalyseInfo() {
        return analyseInfo;
    }

    public void setAnalyseInfo(String analyseInfo) {
        this.analyseInfo = analyseInfo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public SchemeColType getColType() {
        return colType;
    }

    public void setColType(SchemeColType colType) {
        this.colType = colType;
    }

    /** A setting not saved yet (it has no id). */
    public Boolean getNew() {
        // Boxed from the comparison, so it is never null, e.g. id 0 gives true and id 42 gives
        // false.
        return id == 0L;
    }
}
