package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * A tree of nodes held in memory, shown in a tree view and kept in the page cache between requests.
 *
 * @param <T> the type of the nodes
 */
public class TreeModel<T extends ITreeNode<T>> implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String CACHE_KEY = "cache_tree_model";

    private final T root;

    public TreeModel(T root) {
        this.root = root;
    }

    public T getRoot() {
        return root;
    }

    /** The tree model kept in the page cache; null when none is. */
    @SuppressWarnings("rawtypes")
    public static TreeModel toTreeModel(IPageCache pageCache) {
        String text = pageCache.get(CACHE_KEY);
        return text == null ? null : (TreeModel) ObjectSerialUtil.deSerializedBytes(text);
    }

    public void cache2page(IPageCache pageCache) {
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
    }

    /** Adds the tree to the view (root expanded) and returns its root tree node. */
    public TreeNode buildEntryTree(TreeView treeView) {
        TreeNode rootNode = toTreeNode(root, null);
        rootNode.setIsOpened(true);
        treeView.addNode(rootNode);
        return rootNode;
    }

    private TreeNode toTreeNode(T node, String parentId) {
        TreeNode treeNode = new TreeNode(parentId, String.valueOf(node.getId()), node.getName());
        treeNode.setData(node.getData());
        if (!node.getChildren().isEmpty()) {
            List<TreeNode> children = new ArrayList<>();
            for (T child : node.getChildren()) {
                children.add(toTreeNode(child, treeNode.getId()));
            }
            treeNode.setChildren(children);
        }
        return treeNode;
    }

    /** The node of the id; null for none. */
    public T searchByNodeId(Long id) {
        return search(root, id);
    }

    private T search(T node, Long id) {
        if (node.getId().equals(id)) {
            return node;
        }
        for (T child : node.getChildren()) {
            T found = search(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ids of the nodes under the node of the id, with its own first when asked for. */
    public List<Long> seekChildrenByGivenNodeIds(Long id, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        T node = searchByNodeId(id);
        if (node != null) {
            collect(node, ids);
            if (!includeSelf) {
                ids.remove(0);
            }
        }
        return ids;
    }

    private void collect(T node, List<Long> ids) {
        ids.add(node.getId());
        for (T child : node.getChildren()) {
            collect(child, ids);
        }
    }
}
