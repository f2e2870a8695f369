package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

/**
 * The number format (fm) a template sets for the cells of one metric.
 */
public class MetricCellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String metricNumber;

    private String fm;

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }
}
