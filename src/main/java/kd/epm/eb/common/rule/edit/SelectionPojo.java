/*
 * Holds three boxed integers (client height, actual top and actual left) as a serializable value
 * that ModelPojo carries; each is null until set, so unboxing an unset one throws
 * NullPointerException.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class SelectionPojo implements Serializable {

    private Integer clientHeightInteger;
    private Integer actualTopInteger;
    private Integer actualLeftInteger;

    public Integer getClientHeightInteger() {
        return clientHeightInteger;
    }

    public void setClientHeightInteger(Integer clientHeightInteger) {
        this.clientHeightInteger = clientHeightInteger;
    }

    public Integer getActualTopInteger() {
        return actualTopInteger;
    }

    public void setActualTopInteger(Integer actualTopInteger) {
        this.actualTopInteger = actualTopInteger;
    }

    public Integer getActualLeftInteger() {
        return actualLeftInteger;
    }

    public void setActualLeftInteger(Integer actualLeftInteger) {
        this.actualLeftInteger = actualLeftInteger;
    }
}
