/*
 * Holds a top integer and a left integer, both boxed and null until set, as the serializable
 * position that FuzzyMatchingPojo carries.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class StylePojo implements Serializable {

    private Integer topInteger;
    private Integer leftInteger;

    public Integer getTopInteger() {
        return topInteger;
    }

    public void setTopInteger(Integer topInteger) {
        this.topInteger = topInteger;
    }

    public Integer getLeftInteger() {
        return leftInteger;
    }

    public void setLeftInteger(Integer leftInteger) {
        this.leftInteger = leftInteger;
    }
}
