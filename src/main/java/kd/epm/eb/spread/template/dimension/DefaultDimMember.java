/*
 * Holds a member as a template picks it: its id, number and name, a scope code, a leaf flag, a
 * type and the user-defined property values chosen with it. All state is plain fields, set through
 * the setters or the four-argument constructor, and nothing is computed. EbSpreadManager passes
 * the number and scope to the model cache to widen the pick into the members it stands for.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/**
 * A member picked in a template, with the scope (range code) it is taken with.
 */
public class DefaultDimMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Goes with the number to the model cache, which returns the list of members the pick covers;
     * 0 until set.
     */
    private int scope;
    private boolean leaf;
    private String type;
    /**
     * Starts empty, so getPropertyValueEntries is not null unless a caller stores null through the
     * setter.
     */
    private List<PropertyValueEntry> propertyValueEntries = new ArrayList<>();

    public DefaultDimMember() {
    }

    /**
     * Takes name before number, the reverse of the field order; leaf and type keep their defaults
     * of false and null.
     */
    public DefaultDimMember(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public boolean getIsLeaf() {
        return leaf;
    }

    @Override
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Not declared by IDimensionMember, so a caller needs this class to read or set it.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public List<PropertyValueEntry> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    @Override
    public void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}
