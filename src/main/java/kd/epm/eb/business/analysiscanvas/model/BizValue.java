package kd.epm.eb.business.analysiscanvas.model;

import java.util.Map;

/**
 * A value of a business or DuPont item: the dimension view chosen per dimension.
 */
public class BizValue {

    private Map<String, Object> dimensionViews;

    public Map<String, Object> getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(Map<String, Object> dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
