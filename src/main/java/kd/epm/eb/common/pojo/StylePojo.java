/*
 * A mutable bean that holds a width and a height, both as strings stored without parsing or
 * checks.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class StylePojo implements Serializable {

    /**
     * Both values start null.
     */
    private String widthString;
    private String heightString;

    public String getWidthString() {
        return widthString;
    }

    public void setWidthString(String widthString) {
        this.widthString = widthString;
    }

    public String getHeightString() {
        return heightString;
    }

    public void setHeightString(String heightString) {
        this.heightString = heightString;
    }
}
