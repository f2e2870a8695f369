package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The tree nodes a search hit and the cursor on them, kept in the page cache between "search next"
 * and "search before" clicks.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TreeNode> hitNodes;

    private int index = -1;

    public SearchResult(List<TreeNode> hitNodes) {
        this.hitNodes = hitNodes;
    }

    /**
     * Steps the cursor forward for a positive step, back otherwise; null when it already stands on
     * the last (or first) hit.
     */
    public TreeNode next(int step) {
        int target = step > 0 ? index + 1 : index - 1;
        if (target < 0 || target >= hitNodes.size()) {
            return null;
        }
        index = target;
        return hitNodes.get(index);
    }
}
