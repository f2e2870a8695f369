/*
 * Contract for an area range: whether metrics sit on rows, plus its row and column dimension
 * lists.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;

public interface IAreaRangeEntry extends Serializable {
    /**
     * Boxed return, so null is a valid answer meaning the flag is unset.
     */
    Boolean isMetricInRow();
    void setMetricInRow(Boolean metricInRow);
    List<IDimension> getRowdimensions();
    List<IDimension> getColdimensions();
    void setRowdimensions(List<IDimension> rowdimensions);
    void setColdimensions(List<IDimension> coldimensions);
    boolean addColdimension(IDimension dimension);
    boolean addRowdimension(IDimension dimension);
}
