package kd.epm.eb.business.analysiscanvas.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart item of a canvas, with its series.
 */
public class ChartModel extends BaseModel {

    private List<ChartConfigModel> chartConfig = new ArrayList<>();

    public List<ChartConfigModel> getChartConfig() {
        return chartConfig;
    }

    public void setChartConfig(List<ChartConfigModel> chartConfig) {
        this.chartConfig = chartConfig;
    }
}
