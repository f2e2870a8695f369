/*
 * Builds a tree into a TreeView and then loads deeper levels on demand, keeping the whole node
 * tree in the page cache between requests. buildTree takes the root from getRoot, caches it, and
 * then replaces the view's nodes with that root. stepLoadTree later reads the cached tree back and
 * asks subclasses, through getChildrenNode, for the children of requested nodes that are not
 * loaded yet. It then writes the grown tree back to the cache. Subclasses also decide whether
 * permission checks apply and supply the allowed member ids, which are fetched once per builder
 * instance. Timing markers go to a LogStats that is logged after each build or load.
 */
package kd.epm.eb.business.tree;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

/**
 * 说明：构建树
 */
public abstract class BaseTreeBuilder {
    public static final Log log = LogFactory.getLog(BaseTreeBuilder.class);
    /**
     * A node data map that contains this key marks the node as unable to have its permission
     * verified; hasVerifyPermission then returns false.
     */
    public static final String DEFAULT_CANT_CHECK_PERM = "cp";

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    private LogStats stats;

    /**
     * Creates a LogStats with a fixed prefix on first use if none was set, so the build and load
     * steps always have somewhere to record markers.
     */
    protected LogStats getStats() {
        if (this.stats == null) {
            this.stats = new LogStats("budget-log : ");
        }
        return this.stats;
    }


    /**
     * Passed to setRootVisible in buildTree; the default true shows the root node itself.
     */
    private boolean showRoot = true;

    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    /**
     * 点击监听
     *
     * @param treeView
     * @param listener
     */
    public static void registerNodeListener(@NotNull TreeView treeView,
                                            @NotNull TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    /**
     * 勾选监听
     *
     * @param treeView
     * @param listener
     */
    public static void registerNodeCheckListener(@NotNull TreeView treeView,
                                                 @NotNull TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    /**
     * 查询监听
     *
     * @param treeView
     * @param listener
     */
    public static void registerQueryListener(@NotNull TreeView treeView,
                                             @NotNull TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }

    /**
     * 构建树
     *
     * @param treeView
     * @param pageCache
     */

    public TreeNode buildTree(@NotNull TreeView treeView,
                              @NotNull IPageCache pageCache) {
        getStats().addInfo("begin-buildTree");
        TreeNode root;
        try {
            root = getRoot(pageCache);
            // The tree is cached before the view changes so that stepLoadTree can find it later.
            cacheNode(pageCache, root);
            // Clears existing nodes so that a rebuild replaces the tree instead of appending to
            // it.
            treeView.deleteAllNodes();
            treeView.setRootVisible(isShowRoot());
            treeView.addNode(root);
            treeView.focusNode(root);
            treeView.expand(root.getId());
        } finally {
            // Runs even when getRoot or a view call throws, so the end marker and log line are
            // always written.
            getStats().addInfo("end-buildTree");
            log.info(getStats().toString());
        }
        return root;
    }

    /**
     * 获取根节点
     *
     * @param pageCache
     * @return
     */
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        // The default root has an empty parent id and id "root"; subclasses override this to
        // supply real data.
        return createNode("", "root", "root");
    }

    protected TreeNode createNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }


    /**
     * 缓存节点信息
     *
     * @param pageCache
     * @param root
     */
    protected void cacheNode(@NotNull IPageCache pageCache, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(pageCache, root, getStats());
    }


    /**
     * 逐级加载，仅仅加载对应节点下的数据
     *
     * @param treeView
     * @param nodeIds
     * @param focusNodeId
     * @param pageCache
     */
    public void stepLoadTree(@NotNull TreeView treeView, @NotNull List<String> nodeIds, String focusNodeId, @NotNull IPageCache pageCache) throws Exception {
        getStats().addInfo("begin-stopLoad-tree");
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache, getStats());
        if (root == null) {
            throw new KDBizException(ResManager.loadKDString("树节点数据缓存加载为空", "BaseTreeBuilder_1", "epm-eb-business", new Object[0]));
        }
        try {
            for (String _nodeId : nodeIds) {
                TreeNode node = root.getTreeNode(_nodeId);
                // Only nodes whose child list is empty but not null are loaded. A null list marks
                // a known leaf, and a non-empty list means the children are already there, so a
                // repeated id is not loaded twice.
                if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
                    List<TreeNode> _children = getChildrenNode(node, root);
                    if (_children.isEmpty()) {
                        // When a node has no children, null turns it into a leaf so it is never
                        // queried again, and updateNode refreshes it in the view.
                        node.setChildren(null);
                        treeView.updateNode(node);
                        continue;
                    }

                    node.addChildren(_children);
                    treeView.addNodes(_children);
                }
            }
            // Writes the changed tree back so the next step sees the loaded children.
            F7TreeUtils.cacheTreeNodeData(pageCache, root, getStats());
            if (focusNodeId != null) {
                TreeNode focusNode = root.getTreeNode(focusNodeId);
                if (focusNode != null) {
                    treeView.focusNode(focusNode);
                }
            }
        } finally {
            getStats().addInfo("end-stopLoad-tree");
            log.info(getStats().toString());
        }
    }

    /**
     * 根据父节点查询子节点
     *
     * @param pNode
     * @return
     */
    protected abstract List<TreeNode> getChildrenNode(TreeNode pNode, TreeNode root);


    /**
     * 是否具有验证权限能力
     *
     * @return true 可以验证节点的权限
     */
    protected boolean hasVerifyPermission(@NotNull Map<String, Object> nodeData) {
        return !nodeData.containsKey(DEFAULT_CANT_CHECK_PERM);
    }


    // 权限集合仅在首次校验时加载

    private boolean unLoadPermission = true;

    /**
     * Stays null either before loading or when loadPermission returned null; unLoadPermission
     * tells these cases apart, so a null result is not reloaded on every call.
     */
    private Set<Long> permissions = null;

    /**
     * 验证权限，权限集合为null时不做校验
     */
    protected boolean verifyPermission(@NotNull Long memberId) {
        // For example, if loadPermission returns {1, 2}, then verifyPermission(2L) is true and
        // verifyPermission(3L) is false. With checking turned off, every id passes.
        if (isVerifyPermission()) {
            if (unLoadPermission) {
                permissions = loadPermission();
                unLoadPermission = false;
            }
            return permissions == null || permissions.contains(memberId);
        }
        return true;
    }

    /**
     * 是否开启权限校验
     *
     * @return
     */
    protected abstract boolean isVerifyPermission();

    /**
     * 加载权限
     */
    protected abstract Set<Long> loadPermission();


}
