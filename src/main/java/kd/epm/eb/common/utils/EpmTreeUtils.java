package kd.epm.eb.common.utils;

import kd.bos.entity.tree.TreeNode;

/**
 * Tree node helpers.
 */
public class EpmTreeUtils {

    private EpmTreeUtils() {
    }

    /** Opens the node and every node under it. */
    public static void spreadAllNode(TreeNode node) {
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }
}
