package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * The member currently chosen for a page or view-point dimension.
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private boolean isleaf;

    private String use;

    public PageViewDimMember(String number, boolean isleaf) {
        this.number = number;
        this.isleaf = isleaf;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    /**
     * The use of a metric member (prepare, calculate...), for the metric page dimension.
     */
    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    @Override
    public String toString() {
        return number;
    }
}
