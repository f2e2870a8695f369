/*
 * One partition of a template: its dimension entries in order, each with its picked members, and
 * its metric members. EbSpreadManager turns the entries into the cross product of their members,
 * one sheet line for each combination.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * One row or column partition of a template: the dimensions laid out in it, each with its
 * members, and the metrics it holds.
 */
public class RowColPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty; addOneRowColDimensionEntry appends to whichever list is current, including one
     * passed to the setter.
     */
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();

    /**
     * Starts empty; the setter stores the list it is given.
     */
    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    public boolean addOneRowColDimensionEntry(IRowColDimensionEntry entry) {
        return rowColDimensionEntries.add(entry);
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }
}
