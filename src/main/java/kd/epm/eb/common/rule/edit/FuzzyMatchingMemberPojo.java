/*
 * Holds one fuzzy-match entry as a number, a name and a flag. FuzzyMatchingPojo keeps these
 * entries in its member list, and each field stays null until its setter runs.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class FuzzyMatchingMemberPojo implements Serializable {

    private String numberString;
    private String nameString;
    /**
     * Boxed, so an unset flag reads as null rather than false, and a caller must check for null
     * before unboxing it.
     */
    private Boolean defalutBoolean;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Boolean getDefalutBoolean() {
        return defalutBoolean;
    }

    public void setDefalutBoolean(Boolean defalutBoolean) {
        this.defalutBoolean = defalutBoolean;
    }
}
