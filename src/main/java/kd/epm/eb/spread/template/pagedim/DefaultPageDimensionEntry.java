/*
 * Default page-dimension entry: one dimension with the list of members picked for it, which starts
 * empty.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultPageDimensionEntry implements IPageDimensionEntry {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    @Override
    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    /**
     * Adds to whatever list is current, so after setMembers the caller's own list grows, and after
     * setMembers(null) this throws NullPointerException; returns the result of List.add.
     */
    @Override
    public boolean addOneMember(IDimensionMember member) {
        return getMembers().add(member);
    }
}
