/*
 * Holds a template's row partitions, column partitions and partition start position as plain
 * fields.
 */
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

public class DefaultPartitionSetting implements IPartitionSetting {

    private static final long serialVersionUID = 1L;

    /**
     * Each field starts as an empty list or a new PartitionInfo, so the getters return non-null
     * until a setter stores null; the setters store the object they are given.
     */
    private List<RowColPartition> rowPartition = new ArrayList<>();
    private List<RowColPartition> colPartition = new ArrayList<>();
    private PartitionInfo partitionInfo = new PartitionInfo();

    @Override
    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    @Override
    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    @Override
    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }

    @Override
    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    @Override
    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }
}
