/*
 * Groups a uuid string, a show flag, a StylePojo position and a list of FuzzyMatchingMemberPojo
 * entries into one serializable value, which ModelPojo carries in its fuzzyMatchingPojo field.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class FuzzyMatchingPojo implements Serializable {

    private String uuidString;
    private Boolean showBoolean;
    private StylePojo stylePojo;
    private List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList;

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public Boolean getShowBoolean() {
        return showBoolean;
    }

    public void setShowBoolean(Boolean showBoolean) {
        this.showBoolean = showBoolean;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public List<FuzzyMatchingMemberPojo> getFuzzyMatchingMemberPojoList() {
        // Returns the stored list itself, not a copy, so every holder of this object sees changes
        // made through it; it is null until set.
        return fuzzyMatchingMemberPojoList;
    }

    public void setFuzzyMatchingMemberPojoList(List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList) {
        this.fuzzyMatchingMemberPojoList = fuzzyMatchingMemberPojoList;
    }
}
