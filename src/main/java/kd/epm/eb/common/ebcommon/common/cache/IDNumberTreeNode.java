package kd.epm.eb.common.ebcommon.common.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * A member tree node holding id and number, linked to its parent and children.
 */
public class IDNumberTreeNode {

    private final Long id;
    private final String number;
    private IDNumberTreeNode parent;
    private final List<IDNumberTreeNode> children = new ArrayList<>();

    public IDNumberTreeNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public void addChild(IDNumberTreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    /** All nodes under this one. */
    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(0);
    }

    /** The nodes under this one: all (0), those with children (1) or those without (2). */
    public List<IDNumberTreeNode> getAllChildren(int kind) {
        List<IDNumberTreeNode> list = new ArrayList<>();
        for (IDNumberTreeNode child : children) {
            boolean leaf = child.children.isEmpty();
            if (kind == 0 || (kind == 1 && !leaf) || (kind == 2 && leaf)) {
                list.add(child);
            }
            list.addAll(child.getAllChildren(kind));
        }
        return list;
    }

    /** The other children of this node's parent. */
    public List<IDNumberTreeNode> getBrother() {
        List<IDNumberTreeNode> list = new ArrayList<>();
        if (parent != null) {
            for (IDNumberTreeNode sibling : parent.children) {
                if (sibling != this) {
                    list.add(sibling);
                }
            }
        }
        return list;
    }
}
