/*
 * Builds and drives an account member tree for the model given in the form's modelId parameter.
 * Account rows are queried, and rows whose ids are in the permission helper's set are dropped,
 * with their direct children moved under the root. The remaining rows are nested into TreeNodes by
 * parent id, and branches that hold no id from the accountIds parameter are pruned. The pruned
 * tree is shown, stored as JSON in the page cache and fully expanded. The expand and collapse
 * buttons redraw from that cached copy, while search and previous/next matching are handled by
 * CommonServiceHelper, which uses the same page cache.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleControlAccountsInfoPlugin extends AbstractFormPlugin {


    /**
     * Key of the tree control on the form.
     */
    private static final String treeKey = "treeleft";
    /**
     * Page-cache key under which the pruned tree is stored as JSON; the search helpers receive the
     * same key.
     */
    private static final String treeNodeKey = "treeNodeleft";
    /**
     * 选中的右侧树节点，用来帮助标记选中与不选中
     */
    private List<String> rightTreeCheckedNodeIds = new ArrayList<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置按钮监听
        this.addClickListeners("allexpand", "allshrink", "buttonreflesh", "searchbefore", "searchnext");

        Search sl = this.getControl("searchapleft");
        // Pressing enter in the search box sends the typed text to searchTreeNodes.
        sl.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                searchTreeNodes(event.getText());
            }

        });


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once when the form's data is created; the expand and collapse buttons
        // later read it back from the page cache.
        initLeftTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Routes each registered button key to its handler; keys not listed here are ignored.
        String actionKey = ((Control) evt.getSource()).getKey();
        if (actionKey.equals("allexpand")) {
            spreadAll();
        } else if (actionKey.equals("allshrink")) {
            this.collapseAll();
        } else if (actionKey.equals("buttonreflesh")) {
            //刷新执行的过程,只需要清除缓存的查询项,重新查询后树只执行刷新即可.
            CommonServiceHelper.searchTreeNode(this.getPageCache(), (TreeView) this.getControl("treeNodeleft"), "treeNodeleft", "");
            // Rebuilding queries accounts and permissions again, so both the shown tree and its
            // cached JSON reflect current data.
            initLeftTree();
        } else if (actionKey.equals("searchbefore")) {
            searchBefore();
        } else if (actionKey.equals("searchnext")) {
            searchNext();
        }

    }

    private void initLeftTree() {
        TreeView leftTree = (TreeView) this.getControl(treeKey);
        TreeNode root = getLeftRoot();
        // Pruning happens before the tree is added and cached, so the view and the cache hold the
        // same nodes.
        dealTree(root);
        leftTree.deleteAllNodes();
        leftTree.addNode(root);
        // The tree is cached before the open flags are set, so the cached copy carries no
        // expansion from this call; spreadAll sets the flags again when it is clicked.
        cacheLeftRoot(root);
        if (root.getChildren() != null) {
            root.setIsOpened(true);
            spreadChild(root);
        }
    }

    private void searchTreeNodes(String SearchInfo) {
        IPageCache pageCache = this.getPageCache();
        TreeView leftTreeView = (TreeView) this.getControl(treeKey);
        // The helper returns 1 when the text is empty, 2 when nothing matches, and otherwise
        // selects the match itself.
        int result = CommonServiceHelper.searchTreeNode(pageCache, leftTreeView, "treeNodeleft", SearchInfo);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容并按回车键进行搜索", "RuleControlAccountsInfoPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("没有响应数据", "RuleControlAccountsInfoPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    private Object getInfoFromFormParam(String key) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        // Returns the raw custom parameter; callers convert or cast it.
        return formParam.getCustomParam(key);
    }

    private TreeNode getLeftRoot() {
        TreeNode membertree = new TreeNode();
        // If the parameter is absent, String.valueOf gives the text "null" and parseLong throws.
        String modelID = String.valueOf(getInfoFromFormParam("modelId"));
        QFilter qModel = new QFilter("model", "=", Long.parseLong(modelID));//模型ID
        // Sorting by parent makes the first row the root; an empty result makes get(0) fail.
        DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,number,name,parent", qModel.toArray(), "parent");
        String rootID = accounts.get(0).getString("id");
        membertree.setId(rootID);
        membertree.setText(accounts.get(0).getString("number") + " " + accounts.get(0).getString("name"));
        //移除根节点
        accounts.remove(0);
        // Every id in this set is skipped by getMemberList; the other arguments are passed as
        // given.
        Set<Long> noPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(), Long.parseLong(modelID), 0L, false);
        List<Map<String, String>> memberList = getMemberList(accounts, noPermMembIds, rootID);
        setEntryNode(membertree, memberList, rootID);// 调用递归方法构建树
        return membertree;
    }


    /**
     * Turns rows into maps with id, number, display text and parentid, skipping ids in the
     * excluded set; a null set is treated as empty.
     */
    private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId, String rootId) {
        List<Map<String, String>> menberList = new ArrayList<>(16);
        if (noPermMembId == null) {
            noPermMembId = new HashSet<>(16);
        }
        if (dcs != null && dcs.size() > 0) {
            String pid = null;
            for (final DynamicObject task : dcs) {
                String id = task.getString("id");
                if (noPermMembId.contains(Long.valueOf(id))) {
                    continue;
                }
                Map<String, String> memberMap = new HashMap<>();
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", task.getString("number"));
                // The display text is the number, a blank line, then the name.
                memberMap.put("name", task.getString("number") + "\n" + "\n" + task.getString("name"));
                pid = task.getString("parent");
                // Only the direct parent is checked: if member 5 has parent 3 and 3 is excluded, 5
                // gets the root id as parentid and appears directly under the root.
                if (noPermMembId.contains(Long.valueOf(pid)))
                    pid = rootId;
                memberMap.put("parentid", pid);
                menberList.add(memberMap);
            }
        }
        return menberList;
    }

    /**
     * 递归查询,递归取出树形父节点
     *
     * @param root         父级节点
     * @param rootNodeList 成员列表
     * @param headId       表头member的ID
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // Each call scans the whole list, so the build is quadratic in the member count; rows
        // whose parent chain never reaches headId are never attached.
        Iterator<Map<String, String>> iter = rootNodeList.iterator();
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            if (map.get("parentid").equals(headId)) {
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                String entryHeadId = map.get("id");
                // Marks the map before it is stored as the node's data.
                map.put("isNew", "1");
                entry.setData(map);
                // The child's own subtree is built completely before the child is added to its
                // parent.
                setEntryNode(entry, rootNodeList, entryHeadId); // 递归调用
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
            }
        }
        return root;
    }


    /**
     * Returns whether a node should stay: it stays if its id is among the checked ids or if any
     * descendant stays. Children that fail are removed in place; for example, a parent with leaves
     * A (checked) and B (unchecked) keeps A, drops B, and is itself kept. The root's result is not
     * used, so the root always remains.
     */
    private boolean dealTree(TreeNode node) {
        boolean haveCheck = true;
        List<TreeNode> childs = node.getChildren();
        boolean isCheck = checkNodeOfLeftIsChecked(node);
        if (childs == null) {
            haveCheck = isCheck;
        } else {
            ListIterator<TreeNode> iterator = childs.listIterator();
            while (iterator.hasNext()) {
                TreeNode childNode = iterator.next();
                if (!dealTree(childNode)) {
                    iterator.remove();
                }
            }
            // A node whose children were all removed becomes a leaf, and then only its own check
            // decides.
            if (childs.size() == 0) {
                node.setChildren(null);
                haveCheck = isCheck;
            }
        }
        return haveCheck;
    }

    /**
     * 获取右边树被选中的的ids
     */
    @SuppressWarnings("unchecked")
    private List<String> getRightCheckNodeIds() {
        // The ids are loaded lazily; if the parameter is missing the list stays empty, nothing
        // counts as checked, and every branch under the root is pruned.
        if (rightTreeCheckedNodeIds.isEmpty()) {
            Object ids = getInfoFromFormParam("accountIds");
            if (null != ids) {
                this.rightTreeCheckedNodeIds = (List<String>) ids;
            }
        }

        return rightTreeCheckedNodeIds;
    }

    /**
     * 检查当前节点是否是右侧被选中的
     *
     * @param node
     */
    private boolean checkNodeOfLeftIsChecked(TreeNode node) {
        String nodeId = node.getId();
        List<String> checkIds = this.getRightCheckNodeIds();
        // Matching is by exact string equality of node ids.
        return checkIds.contains(nodeId);
    }

    /**
     * 折叠所有树
     */
    private void collapseAll() {
        // Returns null when nothing has been cached yet, in which case the button does nothing.
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        if (leftRoot.getChildren() != null) {
            // Only descendants that have children are closed; the root's own flag is left as it
            // was cached.
            collapseChild(leftRoot);
        }
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        // The whole node set is replaced, and the changed flags are not cached again, so the next
        // click starts from the cached copy.
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    /**
     * 展开所有树
     */
    private void spreadAll() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot);
        }
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    private void spreadChild(TreeNode leftRoot) {
        // Requires non-null children; only nodes that have children are flagged, and leaves are
        // left unchanged.
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    spreadChild(t);
                }
            }
        });
    }

    private TreeNode getCacheLeftRoot() {
        // Each call deserializes a fresh copy, so changes to the returned tree do not reach the
        // cache.
        if (StringUtils.isNotEmpty(this.getPageCache().get(treeNodeKey))) {
            TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(treeNodeKey), TreeNode.class);
            return leftRoot;
        }
        return null;
    }

    private void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put(treeNodeKey, SerializationUtils.toJsonString(rootleft));
    }

    private void collapseChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    collapseChild(t);
                }
            }
        });
    }

    private void searchNext() {
        TreeView leftTreeView = (TreeView) this.getControl(treeKey);
        // The last argument is false here and true in searchBefore; result 1 means no search text,
        // and 2 means there is no further match.
        int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, treeNodeKey, false);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容并按回车键进行搜索", "RuleControlAccountsInfoPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。", "RuleControlAccountsInfoPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void searchBefore() {
        TreeView leftTreeView = (TreeView) this.getControl(treeKey);
        // Same call as searchNext with the direction flag set to true; result 2 means the first
        // match is already selected.
        int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, treeNodeKey, true);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容并按回车键进行搜索", "RuleControlAccountsInfoPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。", "RuleControlAccountsInfoPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }
}
