/*
 * Builds a tree of the members of one dimension of a model, keeps only the members listed in the
 * dimIds form parameter and their ancestors, and lets the user expand, collapse, refresh and
 * search it. getLeftRoot queries the members and assembles nodes through getMemberList and
 * setEntryNode. dealTree then prunes them, and initLeftTree renders the result and stores it as
 * JSON in the page cache under treeNodeKey. Expand and collapse rebuild the view from that cached
 * JSON and return early until initLeftTree has filled it. Search and next/previous navigation go
 * through CommonServiceHelper with the same view and cache key.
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
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

public class RuleControlDimsInfoPlugin extends AbstractFormPlugin {

	/**
	 * treeKey is the control key of the tree view; treeNodeKey is the page-cache key under which
	 * the serialized root node is kept.
	 */
	private static final String treeKey = "treeleft";
	private static final String treeNodeKey = "treeNodeleft";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These five button keys must match the branches in click; pressing Enter in the search
		// box runs searchTreeNodes with the typed text.
		this.addClickListeners("allexpand", "allshrink", "buttonreflesh", "searchbefore", "searchnext");
		Search sl = (Search) this.getControl("searchapleft");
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
		// The tree is built once, when the form's data is first created.
		initLeftTree();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String actionKey = ((Control) evt.getSource()).getKey();
		if (actionKey.equals("allexpand")) {
			spreadAll();
		} else if (actionKey.equals("allshrink")) {
			collapseAll();
		} else if (actionKey.equals("buttonreflesh")) {
			// Refresh first runs the shared search with empty text and ignores its result so no
			// tip appears, then rebuilds the tree from the database, replacing both the view and
			// the cached root.
			CommonServiceHelper.searchTreeNode(getPageCache(),
					(TreeView) getControl(treeKey), treeNodeKey, "");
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

		// 删除未被选中的树节点
		dealTree(root);

		// Clearing before adding keeps a rebuild from refresh from stacking a second root next to
		// the old one.
		leftTree.deleteAllNodes();

		leftTree.addNode(root);
		cacheLeftRoot(root);

		// Only a root that still has children after pruning is opened; spreadChild needs a
		// non-null child list.
		if (root.getChildren() != null) {
			root.setIsOpened(true);
			spreadChild(root);
		}
	}

	/**
	 * 按输入的信息搜索树节点
	 * 
	 * @param SearchInfo
	 *            输入的信息
	 */
	private void searchTreeNodes(String SearchInfo) {
		IPageCache pageCache = this.getPageCache();
		TreeView leftTreeView = (TreeView) this.getControl(treeKey);
		int result = CommonServiceHelper.searchTreeNode(pageCache,
				leftTreeView, treeNodeKey, SearchInfo);

		// Result codes from searchTreeNode: 1 gives a prompt to type text and press Enter, 2 gives
		// a no-data tip, and any other value shows nothing.
		if (result == 1) {
			this.getView()
					.showTipNotification(
							ResManager
									.loadKDString(
											"请输入内容并按回车键进行搜索",
											"RuleControlDimsInfoPlugin_0",
											"epm-eb-formplugin",
											new Object[0]));
		} else if (result == 2) {
			this.getView().showTipNotification(
					ResManager.loadKDString(
							"没有响应数据",
							"RuleControlDimsInfoPlugin_1",
							"epm-eb-formplugin",
							new Object[0]));
		}
	}

	private Object getInfoFromFormParam(String key) {
		FormShowParameter formParam = this.getView().getFormShowParameter();
		return formParam.getCustomParam(key);
	}

	private TreeNode getLeftRoot() {

		String modelID = String
				.valueOf(getInfoFromFormParam("modelId"));
		QFilter qModel = new QFilter("model", "=", IDUtils.toLong(modelID));
		QFilter qSys = new QFilter("issysdimension", "=", false);
		// Non-system dimensions of the model in dseq order; this list is only used when
		// columnIndex is given.
		DynamicObjectCollection dimensions = QueryServiceHelper.query("epm_dimension", "id,number",
				new QFilter[] { qModel, qSys }, "dseq");

		Object columnIndex = getInfoFromFormParam("columnIndex");
		Long dimensionId = null;
		String dimNum;
		if(columnIndex == null){
			// 未传列序号时按维度编码取维度
			Object dimNumber = getInfoFromFormParam("dimNumber");
			dimNum = dimNumber.toString();
			Object modelId = getInfoFromFormParam("modelId");
			// The model cache resolves the dimension number to its id, so on this path both
			// dimNumber and modelId must be present.
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId.toString()));
			dimensionId = modelCache.getDimension(dimNum).getId();
		}else {
			// columnIndex is 1-based: a value of 3 selects dimensions.get(2), the third non-system
			// dimension by dseq.
			DynamicObject customDim = dimensions.get(Integer.parseInt(columnIndex.toString()) - 1);
			dimensionId = customDim.getLong("id");
			dimNum = customDim.getString("number");
		}
		// and() extends qModel in place, so the member query below filters on both model and
		// dimension.
		qModel.and("dimension","=",dimensionId);

		TreeNode membertree = new TreeNode();

		DynamicObjectCollection org = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,name,parent",
				new QFilter[] { qModel }, "parent");

		// Rows are sorted by parent and the first row becomes the root, so the member whose parent
		// value sorts lowest is the root; at least one row is required or get(0) throws.
		String rootID = org.get(0).getString("id");
		membertree.setId(rootID);
		membertree.setText(org.get(0).getString("number") + " " + org.get(0).getString("name"));

		// The root row is removed before filtering, so the id set below can never drop it and it
		// is not added again as a child.
		org.remove(0);
		Set<Long> noPermMembIds = DimMembPermHelper
				.getReadPermMembIds(dimNum, Long.parseLong(modelID),
						0L, false);

		List<Map<String, String>> memberList = getMemberList(org, noPermMembIds, rootID);

		setEntryNode(membertree, memberList, rootID);

		return membertree;
	}

	/**
	 * Turns each member row into a map of id, number, display name (number and name joined by two
	 * newlines) and parentid, skipping rows whose id is in noPermMembId. A member whose parent is
	 * in that set is re-parented to rootId, e.g. member 5 under skipped member 3 becomes a child
	 * of the root, so its branch is kept. A null set is treated as empty.
	 */
	private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId,String rootId) {
		List<Map<String, String>> menberList = new ArrayList<Map<String, String>>(16);
		if (noPermMembId == null) {
			noPermMembId = new HashSet<>(16);
		}
		if (dcs != null && dcs.size() > 0) {
			Map<String, String> memberMap = null;
			String id = null;
			String pid = null;
			for (DynamicObject task : dcs) {

				id = task.getString("id");
				if (noPermMembId.contains(Long.valueOf(id))) {
					continue;
				}

				memberMap = new HashMap<String, String>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", task.getString("number"));
				memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));
				pid = task.getString("parent");
				if (noPermMembId.contains(Long.valueOf(pid))) {
					pid = rootId;
				}
				memberMap.put("parentid", pid);
				menberList.add(memberMap);
			}
		}
		return menberList;
	}

	/**
	 * Recursively attaches every map whose parentid equals headId as a child of root, then repeats
	 * for that child's id; each call rescans the whole list. Members whose parent chain does not
	 * lead back to the root id are never attached. Each attached map is tagged isNew=1 and stored
	 * as the node's data.
	 */
	private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
		Iterator<Map<String, String>> iter = rootNodeList.iterator();
		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			if (map.get("parentid").equals(headId)) {

				TreeNode entry = new TreeNode();

				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));

				String entryHeadId = map.get("id");

				map.put("isNew", "1");
				entry.setData(map);

				setEntryNode(entry, rootNodeList, entryHeadId);
				List<TreeNode> children = root.getChildren();
				// Child lists are created only when a child arrives, so leaves keep null children,
				// which dealTree, spreadChild and collapseChild use to detect leaves.
				if (children == null) {
					children = new ArrayList<TreeNode>();
					root.setChildren(children);
				}
				children.add(entry);
			}

		}
		return root;
	}

	/**
	 * 如果当前节点以及他的子节点均没有被选中的节点，则删除该子节点
	 * 
	 * @param node
	 * @return 如果当前节点或他的子节点中有被选中的节点则返回TRUE
	 */
	private boolean dealTree(TreeNode node) {
		// haveCheck starts true, so a node that keeps at least one child survives even if its own
		// id is not listed. Only when no children remain, whether there were none or all were
		// pruned, does its own listing decide. The root's return value is ignored, so the root
		// always stays.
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
					// Removing through the ListIterator avoids a ConcurrentModificationException
					// while walking the list.
					iterator.remove();
				}
			}
			if (childs.size() == 0) {
				// Resetting to null turns the node back into a leaf for spreadChild and
				// collapseChild, which only recurse into non-null child lists.
				node.setChildren(null);
				haveCheck = isCheck;
			}
		}
		return haveCheck;
	}

	/**
	 * Ids from the dimIds form parameter, loaded on first use. If that parameter is absent, the
	 * list stays empty and every node except the root is pruned. The parameter is then read again
	 * on each call.
	 */
	private List<String> rightTreeCheckedNodeIds = new ArrayList<String>(16);

	private List<String> getRightCheckNodeIds() {
		if (rightTreeCheckedNodeIds.isEmpty()) {
			Object ids = getInfoFromFormParam("dimIds");
			if (ids != null) {
				rightTreeCheckedNodeIds = (List<String>) ids;
			}
		}
		return rightTreeCheckedNodeIds;
	}

	private boolean checkNodeOfLeftIsChecked(TreeNode node) {
		String nodeId = node.getId();
		List<String> checkIds = getRightCheckNodeIds();
		// Node ids are strings taken from the query, so the listed ids are matched as strings.
		return checkIds.contains(nodeId);
	}

	/**
	 * 收缩全部节点
	 */
	private void collapseAll() {
		// Works on the cached copy, not the view; the new open flags are not written back to the
		// cache.
		TreeNode leftRoot = getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = (TreeView) this.getView().getControl(treeKey);
		if (leftRoot.getChildren() != null) {
			collapseChild(leftRoot);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	/**
	 * 展开全部节点
	 */
	private void spreadAll() {
		// Like collapseAll, this re-renders from the cached root and leaves the cache unchanged.
		TreeNode leftRoot = getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = (TreeView) this.getView().getControl(treeKey);
		if (leftRoot.getChildren() != null) {
			leftRoot.setIsOpened(true);
			spreadChild(leftRoot);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);

	}

	/**
	 * 展开左侧节点
	 * 
	 * @param leftRoot
	 *            树的根结点
	 */
	private void spreadChild(TreeNode leftRoot) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				// Leaves have null children and are skipped, so only branch nodes get the open
				// flag.
				if (t.getChildren() != null) {
					t.setIsOpened(true);
					spreadChild(t);
				}
			}
		});
	}

	/**
	 * 从页面缓存读取左侧树的根结点
	 * 
	 * @return 缓存为空时返回null
	 */
	private TreeNode getCacheLeftRoot() {
		// An empty or missing cache entry means initLeftTree has not run yet, and callers then do
		// nothing.
		if (StringUtils.isNotEmpty(this.getPageCache().get(treeNodeKey))) {
			TreeNode leftRoot = SerializationUtils
					.fromJsonString(this.getPageCache().get(treeNodeKey),
							TreeNode.class);
			return leftRoot;
		}
		return null;
	}

	private void cacheLeftRoot(TreeNode rootleft) {
		this.getPageCache().put(treeNodeKey,
				SerializationUtils.toJsonString(rootleft));
	}

	private void collapseChild(TreeNode leftRoot) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				// Each descendant that has children is closed; the root's own open flag keeps its
				// cached value.
				if (t.getChildren() != null) {
					t.setIsOpened(false);
					collapseChild(t);
				}
			}
		});
	}

	/**
	 * 下一项
	 */
	private void searchNext() {
		TreeView leftTreeView = (TreeView) this.getControl(treeKey);
		// false asks for the next match (searchBefore passes true for the previous one). Result 1
		// means no search has been entered yet, and 2 means the last match is already reached.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(getPageCache(),
				leftTreeView, treeNodeKey, false);

		if (result == 1) {
			this.getView()
					.showTipNotification(
							ResManager
									.loadKDString(
											"请输入内容并按回车键进行搜索",
											"RuleControlDimsInfoPlugin_0",
											"epm-eb-formplugin",
											new Object[0]));
		} else if (result == 2) {
			this.getView()
					.showTipNotification(
							ResManager
									.loadKDString(
											"当前已经是最后一条数据。",
											"RuleControlDimsInfoPlugin_4",
											"epm-eb-formplugin",
											new Object[0]));
		}
	}

	/**
	 * 上一项
	 */
	private void searchBefore() {
		TreeView leftTreeView = (TreeView) this.getControl(treeKey);
		// Here result 2 means the first match is already reached.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(getPageCache(),
				leftTreeView, treeNodeKey, true);

		if (result == 1) {
			this.getView()
					.showTipNotification(
							ResManager
									.loadKDString(
											"请输入内容并按回车键进行搜索",
											"RuleControlDimsInfoPlugin_0",
											"epm-eb-formplugin",
											new Object[0]));
		} else if (result == 2) {
			this.getView()
					.showTipNotification(
							ResManager
									.loadKDString(
											"当前已经是第一条数据。",
											"RuleControlDimsInfoPlugin_5",
											"epm-eb-formplugin",
											new Object[0]));
		}
	}

}
