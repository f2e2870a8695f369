// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree control: the nodes it was given, its focused and checked nodes, and its listeners. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void setRootVisible(boolean visible) {
        record("root visible " + visible);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("nodes " + node);
    }

    public void addNodes(List<TreeNode> added) {
        added.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId() != null && nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
            }
        }
        record("update node " + node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("delete all nodes");
    }

    public void expand(String nodeId) {
        record("expand " + nodeId);
    }

    /** The node takes the focus; a node without an id is none the client has, and the tree is left without a focus. */
    public void focusNode(TreeNode node) {
        treeState.focusNode = node.getId() == null ? new HashMap<>() : nodeMap(node.getParentid(), node.getId(), node.getText());
        record("focus " + node.getId());
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            treeState.selectedNodes.add(nodeMap(node.getParentid(), node.getId(), node.getText()));
        }
        record("check " + checked.size() + " node(s)");
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.selectedNodes.removeIf(n -> nodeIds.contains(String.valueOf(n.get("id"))));
        record("uncheck " + nodeIds);
    }

    public void uncheckNode(String nodeId) {
        uncheckNodes(Collections.singletonList(nodeId));
    }

    /** A click on a node: it takes the focus, then each click listener hears of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        treeState.focusNode = nodeMap(parentId, nodeId, node == null ? null : node.getText());
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** A check box of a node ticked or cleared by the user. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            TreeNode node = findNode(nodeId);
            treeState.selectedNodes.add(nodeMap(node == null ? null : node.getParentid(), nodeId, node == null ? null : node.getText()));
        } else {
            treeState.selectedNodes.removeIf(n -> nodeId.equals(n.get("id")));
        }
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, null, nodeId, checked));
        }
    }

    /** The node with the given id among the nodes the tree was given, or null. */
    public TreeNode findNode(String nodeId) {
        for (TreeNode root : nodes) {
            TreeNode found = root.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Map<String, Object> nodeMap(String parentId, String id, String text) {
        Map<String, Object> map = new HashMap<>();
        map.put("parentid", parentId);
        map.put("id", id);
        map.put("text", text);
        return map;
    }

    /** What the client reports of the tree: the focused node and the checked ones. */
    public static class TreeState {
        private Map<String, Object> focusNode = new HashMap<>();
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            Object id = focusNode.get("id");
            return id == null ? null : id.toString();
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            selectedNodes.forEach(n -> ids.add(String.valueOf(n.get("id"))));
            return ids;
        }
    }
}
