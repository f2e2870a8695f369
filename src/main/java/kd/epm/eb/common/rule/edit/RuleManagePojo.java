/*
 * Wraps a single show-type string as a serializable value, which ModelPojo carries in its
 * ruleManagePojo field.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class RuleManagePojo implements Serializable {

    private String showtypeString;

    public String getShowtypeString() {
        return showtypeString;
    }

    public void setShowtypeString(String showtypeString) {
        this.showtypeString = showtypeString;
    }
}
