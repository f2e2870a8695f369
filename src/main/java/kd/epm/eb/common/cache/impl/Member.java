package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * A dimension member in the model cache: its place in the tree (parent, children, level, leaf flag,
 * long number) and the properties the callers read. A member of a view is its own object, with the
 * view's id and the view's tree.
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    private transient Dimension dimension;
    private Long viewId;
    private Long parentId = 0L;
    private transient Member parent;
    private final transient List<Member> children = new ArrayList<>();
    private boolean leaf = true;
    private int level = 1;
    private String longNumber;
    private String simpleName;
    private Long datasetId;
    private String datatype;
    private String use;
    private String aggType;
    private String auditTrailUse;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getParentId() {
        return parent != null ? parent.getId() : parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Member getParent() {
        return parent;
    }

    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    public List<Member> getChildren() {
        return children;
    }

    /** Hangs a member under this one; this one is then no leaf. */
    public void addChild(Member child) {
        child.parent = this;
        child.parentId = getId();
        children.add(child);
        leaf = false;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** The leaves under this member, or the member itself when it is one. */
    public List<Member> getLeaf() {
        List<Member> leaves = new ArrayList<>();
        collectLeaves(this, leaves);
        return leaves;
    }

    private static void collectLeaves(Member member, List<Member> leaves) {
        if (member.children.isEmpty()) {
            leaves.add(member);
            return;
        }
        for (Member child : member.children) {
            collectLeaves(child, leaves);
        }
    }

    /** Hands each member under this one (not itself) to the action, parents before children. */
    public void iterate(Consumer<Member> action) {
        for (Member child : children) {
            action.accept(child);
            child.iterate(action);
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    /** The member's properties that are set: datatype, use, aggoprt, audittrailuse. */
    public Map<String, String> getProperties() {
        Map<String, String> map = new HashMap<>();
        String[][] props = {{"datatype", datatype}, {"use", use}, {"aggoprt", aggType}, {"audittrailuse", auditTrailUse}};
        for (String[] prop : props) {
            if (prop[1] != null) {
                map.put(prop[0], prop[1]);
            }
        }
        return map;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /** True when the member adds into its parent: its aggregation is not "skip". */
    public boolean hasAgg() {
        return aggType == null || !AggOprtEnum.SKIP.getSign().equals(aggType);
    }

    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }
}
