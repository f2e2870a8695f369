/*
 * A mutable bean that holds a value string and a disabled flag, both null until set.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class ExecuterangePojo implements Serializable {

    private String valueString;
    /**
     * Boxed Boolean, so an unset flag reads as null, not false; unboxing it without a check throws
     * NullPointerException.
     */
    private Boolean disabledBoolean;

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public Boolean getDisabledBoolean() {
        return disabledBoolean;
    }

    public void setDisabledBoolean(Boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
    }
}
