package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;

/**
 * The member a row or column of a difference analysis stands for: dimension and member number,
 * leaf flag, drill state and text indent of its tree level.
 */
public class DiffCellDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private String memNumber;

    private boolean isleaf;

    private int drill;

    private int ti;

    private boolean refreshed;

    public DiffCellDimMember(String dimNumber, String memNumber, boolean isleaf, int drill, int ti) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.isleaf = isleaf;
        this.drill = drill;
        this.ti = ti;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public int getDrill() {
        return drill;
    }

    public int getTi() {
        return ti;
    }

    /**
     * Whether the values of this row or column have been queried since it was laid out.
     */
    public boolean isRefreshed() {
        return refreshed;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }
}
