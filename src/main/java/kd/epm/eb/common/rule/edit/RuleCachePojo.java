/*
 * Carries a model id, a control-range id, a dimension number, a page flag, a not-changed flag and
 * an old and new pair of dimension property strings as one serializable value, each field null
 * until set.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class RuleCachePojo implements Serializable {

    private Long modelIdLong;
    private Long bizCtrlRangeIdLong;
    private String dimNumberString;
    private Boolean pageBoolean;
    /**
     * Stored as its own field and never computed from the old and new strings below, so a caller
     * that sets those strings must also set this flag for the two to agree.
     */
    private Boolean notDimensonPropertyChangedBoolean;
    /**
     * The old and new values sit side by side for a reader to compare; the class stores both as
     * given and compares nothing itself.
     */
    private String oldDimensonPropertyString;
    private String newDimensonPropertyString;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBizCtrlRangeIdLong() {
        return bizCtrlRangeIdLong;
    }

    public void setBizCtrlRangeIdLong(Long bizCtrlRangeIdLong) {
        this.bizCtrlRangeIdLong = bizCtrlRangeIdLong;
    }

    public String getDimNumberString() {
        return dimNumberString;
    }

    public void setDimNumberString(String dimNumberString) {
        this.dimNumberString = dimNumberString;
    }

    public Boolean getPageBoolean() {
        return pageBoolean;
    }

    public void setPageBoolean(Boolean pageBoolean) {
        this.pageBoolean = pageBoolean;
    }

    public Boolean getNotDimensonPropertyChangedBoolean() {
        return notDimensonPropertyChangedBoolean;
    }

    public void setNotDimensonPropertyChangedBoolean(Boolean notDimensonPropertyChangedBoolean) {
        this.notDimensonPropertyChangedBoolean = notDimensonPropertyChangedBoolean;
    }

    public String getOldDimensonPropertyString() {
        return oldDimensonPropertyString;
    }

    public void setOldDimensonPropertyString(String oldDimensonPropertyString) {
        this.oldDimensonPropertyString = oldDimensonPropertyString;
    }

    public String getNewDimensonPropertyString() {
        return newDimensonPropertyString;
    }

    public void setNewDimensonPropertyString(String newDimensonPropertyString) {
        this.newDimensonPropertyString = newDimensonPropertyString;
    }
}
