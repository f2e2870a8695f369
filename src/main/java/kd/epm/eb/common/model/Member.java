/*
 * Holds a dimension member as a serializable value, filled from a model-cache member or from a
 * queried row. Id, number, name, long number, range, view, dimension, leaf and mapping have
 * setters; level, parent id, parent number, aggregation type and dataset id have only getters, so
 * they come from the two loaders. Neither loader sets range, dimension or mapping, so those keep
 * 0, null and false until a caller sets them.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * A dimension member as the callers pass it around: id, number, name, the range (RangeEnum code)
 * it stands for, and what they read of its tree.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private int range;
    private Long viewId;
    private Dimension dimension;
    /**
     * A member built by a constructor counts as a leaf until told otherwise; a row with no isleaf
     * column keeps this default too.
     */
    private boolean leaf = true;
    private int level;
    private Long parentId;
    private String parentNumber;
    private String aggType;
    private Long datasetId;
    private boolean mapping;

    public Member() {
    }

    public Member(Long id) {
        this.id = id;
    }

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** A copy of a member of the model cache; null for none. */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cacheMember) {
        if (cacheMember == null) {
            return null;
        }
        Member member = new Member(cacheMember.getId(), cacheMember.getName(), cacheMember.getNumber());
        member.longNumber = cacheMember.getLongNumber();
        member.viewId = cacheMember.getViewId();
        member.leaf = cacheMember.isLeaf();
        member.level = cacheMember.getLevel();
        member.parentId = cacheMember.getParentId();
        member.parentNumber = cacheMember.getParentNumber();
        member.aggType = cacheMember.getAggType();
        member.datasetId = cacheMember.getDatasetId();
        return member;
    }

    /** A member of a member row (id, number, name, longnumber, isleaf, level, parent). */
    public static Member loadFromDynamicObject(DynamicObject row) {
        Member member = new Member(row.getLong("id"), row.getString("name"), row.getString("number"));
        if (row.containsProperty("longnumber")) {
            member.longNumber = row.getString("longnumber");
        }
        if (row.containsProperty("isleaf")) {
            member.leaf = row.getBoolean("isleaf");
        }
        if (row.containsProperty("level")) {
            member.level = row.getInt("level");
        }
        if (row.containsProperty("parent")) {
            // The parent may come as a referenced object, whose id is taken, or as a raw value
            // parsed through its text. For example, "1001" gives 1001, and a null value leaves the
            // parent id null. Text that is not a number makes Long.valueOf throw
            // NumberFormatException.
            Object parent = row.get("parent");
            member.parentId = parent instanceof DynamicObject ? Long.valueOf(((DynamicObject) parent).getLong("id"))
                    : parent == null ? null : Long.valueOf(parent.toString());
        }
        return member;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public String getAggType() {
        return aggType;
    }

    /** True when the member adds into its parent: its aggregation is not "skip". */
    public boolean hasAgg() {
        // A null aggregation type also counts as adding into the parent.
        return aggType == null || !AggOprtEnum.SKIP.getSign().equals(aggType);
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public boolean isMapping() {
        return mapping;
    }

    public void setMapping(boolean mapping) {
        this.mapping = mapping;
    }

    @Override
    public String toString() {
        // Gives the number alone, so a member without a number prints as "null" when joined into a
        // string.
        return number;
    }
}
