/*
 * Orders member tree nodes by their source. A comparator built for the tree kind sends nodes of
 * one source to the end, and sortNodes applies it level by level below a root.
 */
package kd.epm.eb.business.tree;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;

/**
 * 成员树节点排序
 */
public class TreeUtils {

    /**
     * 按成员来源排序：视图树中预置来源的成员排在后面，成员树中分析视图来源的成员排在后面，其余保持原顺序
     */
    public static Comparator<TreeNode> getSortByMemberSource(boolean isView) {
        // Only one source index is pushed back, and which one depends on whether the tree is a
        // view tree.
        String last = isView ? MemberSourceEnum.PRESET.getIndex() : MemberSourceEnum.ANALYZE_VIEW.getIndex();
        return Comparator.comparingInt(node -> {
            Object data = node.getData();
            // Nodes whose data is not a map, or that have no source entry, get key 0 and stay in
            // front.
            Object source = data instanceof Map ? ((Map<?, ?>) data).get(DynamicTreeBuilder.DEFAULT_SOURCE_FIELD) : null;
            return last.equals(source) ? 1 : 0;
        });
    }

    /**
     * 从根开始逐层排序子节点（稳定排序）
     */
    public static void sortNodes(TreeNode root, Comparator<TreeNode> comparator) {
        List<TreeNode> children = root == null ? null : root.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        // List.sort is stable, so nodes with equal keys keep their original order.
        children.sort(comparator);
        for (TreeNode child : children) {
            sortNodes(child, comparator);
        }
    }
}
