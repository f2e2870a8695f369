/*
 * Wraps one cell's Variant, which may be absent. getValue unwraps it and gives null when no
 * Variant is set.
 */
package kd.epm.eb.ebSpread.model;

import java.io.Serializable;

import kd.epm.eb.ebSpread.common.variant.Variant;

/**
 * The data of one spread cell: its typed value.
 */
public class CellData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Variant data;

    /**
     * Leaves data null until setData is called.
     */
    public CellData() {
    }

    public CellData(Variant data) {
        this.data = data;
    }

    public Variant getData() {
        return data;
    }

    public void setData(Variant data) {
        this.data = data;
    }

    public Object getValue() {
        return data == null ? null : data.getValue();
    }
}
