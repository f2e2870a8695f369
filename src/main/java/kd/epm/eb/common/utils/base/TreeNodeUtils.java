package kd.epm.eb.common.utils.base;

import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * Tree node helpers.
 */
public class TreeNodeUtils {

    private TreeNodeUtils() {
    }

    /** Removes the nodes of the given ids (with what is under them) from the tree. */
    public static void filter(TreeNode node, Set<String> removeIds) {
        if (node == null || node.getChildren() == null) {
            return;
        }
        node.getChildren().removeIf(child -> removeIds.contains(child.getId()));
        for (TreeNode child : node.getChildren()) {
            filter(child, removeIds);
        }
    }
}
