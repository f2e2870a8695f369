package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A dimension of the template's page area with the members that may be picked for it.
 */
public interface IPageDimensionEntry extends Serializable {
    IDimension getDimension();
    void setDimension(IDimension dimension);
    List<IDimensionMember> getMembers();
    void setMembers(List<IDimensionMember> members);
    boolean addOneMember(IDimensionMember member);
}
