package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

/**
 * Where the partitions of a template start on its sheet (a cell position such as "A1").
 */
public class PartitionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String startposition;

    public String getStartposition() {
        return startposition;
    }

    public void setStartposition(String startposition) {
        this.startposition = startposition;
    }
}
