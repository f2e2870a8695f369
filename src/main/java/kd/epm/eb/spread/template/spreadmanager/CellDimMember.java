package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.Objects;

/**
 * The member one row or column of a sheet stands for in one dimension, with whether it is a leaf
 * and the partition (area) it came from.
 */
public class CellDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isleaf;

    private String dimMemberNumber;

    private String partition;

    private boolean metric;

    private boolean property;

    public CellDimMember(String dimMemberNumber) {
        this(true, dimMemberNumber);
    }

    public CellDimMember(boolean isleaf, String dimMemberNumber) {
        this.isleaf = isleaf;
        this.dimMemberNumber = dimMemberNumber;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    /**
     * Two members are equal when they have the same number in the same partition.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellDimMember)) {
            return false;
        }
        CellDimMember that = (CellDimMember) o;
        return Objects.equals(dimMemberNumber, that.dimMemberNumber) && Objects.equals(partition, that.partition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimMemberNumber, partition);
    }

    @Override
    public String toString() {
        return dimMemberNumber;
    }
}
