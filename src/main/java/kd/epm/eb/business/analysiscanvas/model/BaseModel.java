package kd.epm.eb.business.analysiscanvas.model;

import java.util.Map;

/**
 * The settings every canvas item has: its model, its data set and the dimension view chosen per
 * dimension.
 */
public class BaseModel {

    private String model;

    private String dataset;

    private Map<String, Object> dimensionViews;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public Map<String, Object> getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(Map<String, Object> dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
