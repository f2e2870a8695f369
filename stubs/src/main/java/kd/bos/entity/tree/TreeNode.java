// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: id, parent id, text, optional data and children. */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private String longNumber;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** Removes the child with the given id from this node or a node below it. */
    public void deleteChildNode(String childId) {
        if (children == null) {
            return;
        }
        if (!children.removeIf(c -> c.getId() != null && c.getId().equals(childId))) {
            children.forEach(c -> c.deleteChildNode(childId));
        }
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or the node below it with the given id, searching at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds to hits the nodes below this one, at most depth levels down, whose text holds the given text. */
    public void getTreeNodeListByText(List<TreeNode> hits, String searchText, int depth) {
        if (children == null || depth <= 0) {
            return;
        }
        for (TreeNode child : children) {
            if (child.getText() != null && child.getText().contains(searchText)) {
                hits.add(child);
            }
            child.getTreeNodeListByText(hits, searchText, depth - 1);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(id + " " + String.valueOf(text).replaceAll("\\s+", " ") + (isOpened ? " (open)" : ""));
        if (children != null && !children.isEmpty()) {
            sb.append(" [");
            for (int i = 0; i < children.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(children.get(i));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
