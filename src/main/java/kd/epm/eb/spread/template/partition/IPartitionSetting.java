/*
 * Row and column partitions of a dynamic template, with where they start on the sheet.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.List;

/**
 * The row and column partitions of a dynamic template.
 */
public interface IPartitionSetting extends Serializable {
    /**
     * EbSpreadManager expands the partitions of this list, in order, into consecutive value-area
     * rows.
     */
    List<RowColPartition> getRowPartition();
    void setRowPartition(List<RowColPartition> rowPartition);
    List<RowColPartition> getColPartition();
    void setColPartition(List<RowColPartition> colPartition);
    PartitionInfo getPartitionInfo();
    void setPartitionInfo(PartitionInfo partitionInfo);
}
