/*
 * Holds one area range's row and column dimension lists and a flag for whether metrics sit on
 * rows, implementing IAreaRangeEntry. Both lists start empty and grow through the add methods, or
 * are swapped out whole by the setters.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;

public class DefaultAreaRangeEntry implements IAreaRangeEntry {
    /**
     * Boxed so that null can mean the flag was never set. It stays null until setMetricInRow is
     * called.
     */
    private Boolean isMetricInRow = null;
    private List<IDimension> rowdimensions = new ArrayList<>();
    private List<IDimension> coldimensions = new ArrayList<>();

    @Override
    public Boolean isMetricInRow() {
        return isMetricInRow;
    }

    @Override
    public void setMetricInRow(Boolean metricInRow) {
        isMetricInRow = metricInRow;
    }

    @Override
    public List<IDimension> getRowdimensions() {
        return rowdimensions;
    }

    @Override
    public List<IDimension> getColdimensions() {
        return coldimensions;
    }

    @Override
    public void setRowdimensions(List<IDimension> rowdimensions) {
        // Keeps the caller's list reference itself, so later changes to that list show up here.
        // Passing null makes addRowdimension throw NullPointerException.
        this.rowdimensions = rowdimensions;
    }

    @Override
    public void setColdimensions(List<IDimension> coldimensions) {
        this.coldimensions = coldimensions;
    }

    @Override
    public boolean addColdimension(IDimension dimension) {
        // Goes through the getter, so it adds to whatever list was last set. It returns that
        // list's add result.
        return getColdimensions().add(dimension);
    }

    @Override
    public boolean addRowdimension(IDimension dimension) {
        return getRowdimensions().add(dimension);
    }
}
