package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A dimension fixed to one member for the whole template (view point or hidden dimension).
 */
public interface IViewPointDimensionEntry extends Serializable {
    IDimension getDimension();
    void setDimension(IDimension dimension);
    IDimensionMember getMember();
    void setMember(IDimensionMember member);
}
