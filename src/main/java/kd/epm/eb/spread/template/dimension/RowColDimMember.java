package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The members one float row gives one dimension, whether they float or may be added quickly, and
 * the parent new members go under.
 */
public class RowColDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IDimensionMember> members = new ArrayList<>();

    private boolean isFloat;

    private boolean quickAddNew;

    private DefaultDimMember defaultParent;

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public DefaultDimMember getDefaultParent() {
        return defaultParent;
    }

    public void setDefaultParent(DefaultDimMember defaultParent) {
        this.defaultParent = defaultParent;
    }
}
