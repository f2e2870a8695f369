/*
 * Dimension member contract that adds a scope value, a leaf flag and user-defined property values.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

public interface IDimensionMember extends IBaseEntry {
    void setScope(int scope);
    int getScope();
    void setLeaf(boolean leaf);
    /**
     * Reads the value written by setLeaf.
     */
    boolean getIsLeaf();
    List<PropertyValueEntry> getPropertyValueEntries();
    void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries);
}
