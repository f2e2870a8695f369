package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The float (open) rows found for a float area of a report: the area's number and sequence, its
 * float dimensions and one row per combination of their members that holds data.
 */
public class FloatRows implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final int seq;
    private final List<String> floatDims;
    private List<FloatRow> floatRows = new ArrayList<>();

    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    /** One float row: the member numbers of the float dimensions, in their order. */
    public static class FloatRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> colItems = new ArrayList<>();

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }
    }
}
