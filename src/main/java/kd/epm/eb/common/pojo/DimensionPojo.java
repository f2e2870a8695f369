/*
 * A mutable bean that pairs a dimension's id with its number; both fields start null and are set
 * only through the setters.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class DimensionPojo implements Serializable {

    private Long dimensionIdLong;
    /**
     * No check ties the number to the id, so either can be set alone.
     */
    private String dimensionNumberString;

    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

    public void setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
