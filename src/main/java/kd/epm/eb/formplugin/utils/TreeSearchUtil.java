package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

import org.apache.commons.lang3.StringUtils;

/**
 * Searches the nodes of a tree control by text and steps through the hits with the previous/next
 * buttons. The tree's root is read from the page cache (as the page cached it, JSON); the hits and
 * the current position are kept in the page cache under the tree's key.
 */
public class TreeSearchUtil {

    private static final String HITS = "treeSearchHits_";
    private static final String INDEX = "treeSearchIndex_";

    /** Which way the previous/next buttons move. */
    public enum SearchBtnStatus {
        LEFT, RIGHT
    }

    /** The tree control, the page cache key of its root, a suffix telling apart searches of one tree, and the direction. */
    public static class TreeSearchParam {

        private String treeKey = "";
        private String treeCacheKey;
        private String suffix = "";
        private SearchBtnStatus status;

        public TreeSearchParam() {
        }

        public TreeSearchParam(String treeKey, String treeCacheKey) {
            this.treeKey = treeKey;
            this.treeCacheKey = treeCacheKey;
        }

        public TreeSearchParam(String treeKey, SearchBtnStatus status) {
            this.treeKey = treeKey;
            this.status = status;
        }

        public TreeSearchParam(String treeKey, String treeCacheKey, SearchBtnStatus status) {
            this(treeKey, treeCacheKey);
            this.status = status;
        }

        public TreeSearchParam(String treeKey, String treeCacheKey, String suffix, SearchBtnStatus status) {
            this(treeKey, treeCacheKey, status);
            this.suffix = suffix;
        }

        private String hitsKey() {
            return HITS + treeKey + suffix;
        }

        private String indexKey() {
            return INDEX + treeKey + suffix;
        }
    }

    private TreeSearchUtil() {
    }

    /** Finds the nodes whose text holds the text (ignoring case) and focuses the first; a tip when none does. */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param) {
        clearSearchPageCache(pageCache, param);
        TreeNode root = getRoot(pageCache, param);
        List<String> hits = new ArrayList<>(16);
        if (root != null && StringUtils.isNotEmpty(text)) {
            collect(root, text.toLowerCase(), hits);
        }
        if (hits.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有找到相关成员。", "TreeSearchUtil_0", "epm-eb-formplugin"));
            return;
        }
        pageCache.put(param.hitsKey(), SerializationUtils.toJsonString(hits));
        pageCache.put(param.indexKey(), "0");
        focus(view, root, hits.get(0), param);
    }

    /** Focuses the previous (LEFT) or next (RIGHT) hit of the last search; a tip at either end. */
    @SuppressWarnings("unchecked")
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, TreeSearchParam param) {
        String hitsJson = pageCache.get(param.hitsKey());
        if (StringUtils.isEmpty(hitsJson)) {
            view.showTipNotification(ResManager.loadKDString("请先输入查询内容。", "TreeSearchUtil_1", "epm-eb-formplugin"));
            return;
        }
        List<String> hits = SerializationUtils.fromJsonString(hitsJson, List.class);
        int index = Integer.parseInt(pageCache.get(param.indexKey())) + (param.status == SearchBtnStatus.LEFT ? -1 : 1);
        if (index < 0 || index >= hits.size()) {
            view.showTipNotification(param.status == SearchBtnStatus.LEFT
                    ? ResManager.loadKDString("已经是第一个了。", "TreeSearchUtil_2", "epm-eb-formplugin")
                    : ResManager.loadKDString("已经是最后一个了。", "TreeSearchUtil_3", "epm-eb-formplugin"));
            return;
        }
        pageCache.put(param.indexKey(), String.valueOf(index));
        focus(view, getRoot(pageCache, param), hits.get(index), param);
    }

    /** Forgets the last search of the tree. */
    public static void clearSearchPageCache(IPageCache pageCache, TreeSearchParam param) {
        pageCache.remove(param.hitsKey());
        pageCache.remove(param.indexKey());
    }

    /** Clears the check box of the root and of every node under it. */
    public static void allClear(TreeNode root, TreeView treeView) {
        List<String> ids = new ArrayList<>(16);
        ids.add(root.getId());
        collectIds(root, ids);
        treeView.uncheckNodes(ids);
    }

    private static TreeNode getRoot(IPageCache pageCache, TreeSearchParam param) {
        String rootJson = param.treeCacheKey == null ? null : pageCache.get(param.treeCacheKey);
        return StringUtils.isEmpty(rootJson) ? null : SerializationUtils.fromJsonString(rootJson, TreeNode.class);
    }

    private static void collect(TreeNode node, String text, List<String> hits) {
        if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
            hits.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, text, hits);
            }
        }
    }

    private static void collectIds(TreeNode node, List<String> ids) {
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                ids.add(child.getId());
                collectIds(child, ids);
            }
        }
    }

    /** Opens the hit's parent and focuses the hit in the tree control. */
    private static void focus(IFormView view, TreeNode root, String nodeId, TreeSearchParam param) {
        TreeView treeView = view.getControl(param.treeKey);
        if (treeView == null) {
            return;
        }
        TreeNode node = root == null ? treeView.findNode(nodeId) : root.getTreeNode(nodeId);
        if (node == null) {
            node = treeView.findNode(nodeId);
        }
        if (node != null) {
            if (node.getParentid() != null) {
                treeView.expand(node.getParentid());
            }
            treeView.focusNode(node);
        }
    }
}
