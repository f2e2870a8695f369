package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;

public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener,
		HyperLinkClickListener, EbMembPerm, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

	/**
	 * A catalog node shows the catalog panels and refreshes the dimension set list. Any other node
	 * is treated as a data set: the report cache is reset and the designer is opened for it.
	 */
	private void dataSetNodeClick(TreeNodeEvent evt, TreeNode root) {
		String nodeId = (String) evt.getNodeId();
		TreeNode curNode = root.getTreeNode(nodeId, 10);
		if (curNode == null) {
			return;
		}
		if (isCatalog(curNode)) {
			getView().setVisible(true, "accountpanel");
			getView().setVisible(false, "templatelistpanelap", "myinterestpanel", "myreportlistpanel");
			refreshDimSetList();
		} else {
			// 数据集
			setShowDimPanel(true);
			// Clear the keys of the previously shown report before storing the new data set id, so
			// stale template values are not read with the new data set.
			clearCache("templatetype");
			clearCache("isreport");
			// This removes every page cache key that ends in "viewId", whatever its prefix.
			clearCache(null, "viewId");
			setCache("dataset", nodeId);
			ReportQueryHelper.initReportContent(getView());
			showInContainerDesigner(null, false);
			handleTab2DataSet(curNode);
			isShowAllDimPanel(true);
			getView().updateView();
		}
	}

	/**
	 * 根据前缀或后缀缓存清理
	 * 
	 * @param prefix 前缀
	 * @param suffix 后缀
	 */
	private void clearCache(String prefix, String suffix) {
		// With both a prefix and a suffix, a key must match both. With only one given, that one
		// alone decides. With neither given, nothing is removed.
		Set<String> allCacheKeys = getPageCache().getAll().keySet();
		List<String> keys = null;
		if (StringUtils.isNotEmpty(prefix) && StringUtils.isNotEmpty(suffix)) {
			keys = allCacheKeys.stream().filter(e -> e.startsWith(prefix) && e.endsWith(suffix))
					.collect(Collectors.toList());
		} else if (StringUtils.isNotEmpty(prefix)) {
			keys = allCacheKeys.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
		} else if (StringUtils.isNotEmpty(suffix)) {
			keys = allCacheKeys.stream().filter(e -> e.endsWith(suffix)).collect(Collectors.toList());
		}
		if (keys != null && keys.size() > 0) {
			getPageCache().batchRemove(keys);
		}
	}

	private void myInterestNodeClick(TreeNodeEvent evt, TreeNode root) {
		String nodeId = (String) evt.getNodeId();
		TreeNode curNode = root.getTreeNode(nodeId, 10);
		if (curNode == null) {
			return;
		}
		// This stays empty unless the catalog is a share node, which sends refreshBillList down
		// the interest-filter branch.
		String shareSign = "";
		if (isCatalog(curNode)) {
			// 目录
			setShowDimPanel(false);
			// This rebuilds the "treelist" cache that getqFilter reads when it collects child
			// catalogs.
			treeInit();
			String algoKey = getCache("cache_tab");
			getView().setVisible(true, "myinterestpanel");
			getView().setVisible(false, "templatelistpanelap", "accountpanel", "myreportlistpanel");
			Boolean isShare = checkShareNode(curNode.getId());
			if (isShare) {
				getView().setVisible(true, "billlistap2");
				getView().setVisible(false, "billlistap1");
				shareSign = "share";
			} else {
				getView().setVisible(false, "billlistap2");
				getView().setVisible(true, "billlistap1");
			}
			refreshBillList(nodeId, algoKey, shareSign);
		} else {
			setCache("reportqueryid", curNode.getId());
			setShowDimPanel(true);
			ReportQueryHelper.initReportContent(getView());
			showReport(curNode);
			// The data operation panel is shown only when a template model is cached.
			String templatemodleCache=getCache("TemplateModel");
			if(!StringUtils.isEmpty(templatemodleCache)) {
				getView().setVisible(true, "eb_dopanel");
			}
		}
	}

	private void isShowAllDimPanel(Boolean isShowAll) {
		getView().setVisible(isShowAll, new String[] { "eb_dopanel", "eb_rowcoldimpanel", "pagetitlepanel" });
	}

	private void isShowBillList(Boolean isShow) {
		IFormView view = getView();
		view.setVisible(isShow, new String[] { "billlistpanel" });
		view.setVisible(!isShow, new String[] { "reportpanel", "floatmenuap", "flexpanelap6" });
		// 右侧维度面板
		if (!isShow) {
			getView().setVisible(true, "eb_dimcontentpanel");
			setCache("cache_dimcontent_visiable", "1");
		}
	}

	/**
	 * 收藏、我的报表、我的分享刷新
	 */
	private void refreshBillList(String nodeId, String tabap, String shareSign) {
		// The share list shows rows received by the current user in the current model with share
		// status "A". Other lists use the interest filter for the node.
		QFilter qFilter = null;
		BillList billList = null;
		// 我的分享
		if ("share".equals(shareSign)) {
			QFilter qFilter1 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
			QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
			QFilter qFilter3 = new QFilter("modelid", "=", getModelId());
			qFilter = qFilter1.and(qFilter2).and(qFilter3);
			billList = this.getView().getControl("billlistap2");
		} else {
			qFilter = getInterestFilter(nodeId);
			billList = this.getView().getControl("billlistap1");
		}
		billList.setFilter(qFilter);
		// 刷新前清除选中
		billList.setClearSelection(true);
		// 排序
		billList.setOrderBy("number,createtime asc");
		billList.refresh();
	}

	/**
	 * 目录下报表都能查出来
	 */
	private QFilter getqFilter(String nodeId) {
		if (StringUtils.isNotEmpty(nodeId)) {
			String treeListValue = getCache("treelist");
			QFilter qFilter1 = new QFilter("templatecatalog", "=", Long.parseLong(nodeId));
			QFilter qFilter2 = null;
			if (StringUtils.isNotEmpty(treeListValue)) {
				List<Map<String, String>> treeList = SerializationUtils.fromJsonString(treeListValue, List.class);
				List<String> list = new ArrayList<>(16);
				queryAllChildNodeList(nodeId, treeList, list);
				if (list.size() > 0) {
					qFilter2 = new QFilter("templatecatalog", "in", ReportQueryHelper.getLongList(list));
				}
			}
			qFilter1 = qFilter2 == null ? qFilter1 : qFilter1.or(qFilter2);
			return qFilter1;
		}
		return null;
	}

	/**
	 * 树形初始化
	 */
	private void treeInit() {
		String selectFields = "id,name,number,parent";
		QFilter fmodelid = new QFilter("model", "=", getModelId());
		QFilter[] filter = { fmodelid };
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "eb_templatecatalog",
				selectFields, filter, "sequence");
		List<Map<String, String>> treeList = new ArrayList<>(16);
		if (doc != null && doc.size() > 0) {
			for (DynamicObject templateObj : doc) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", templateObj.getString("id"));
				memberMap.put("name", templateObj.getString("name"));
				memberMap.put("number", templateObj.getString("number"));
				memberMap.put("parentid", templateObj.getString("parent"));
				treeList.add(memberMap);
			}
			setCache("treelist", SerializationUtils.toJsonString(treeList));
		} else {
			setCache("treelist", null);
		}

	}

	/**
	 * This appends all descendants depth first, each child followed by its own subtree. It relies
	 * on parent links forming a tree, since it walks the whole list again at every level.
	 */
	private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList,
			List<String> allChildNodeList) {
		for (Map<String, String> map : treeList) {
			if (map.get("parentid").equals(nodeId)) {
				allChildNodeList.add(map.get("id"));
				queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
			}
		}
	}

	/**
	 * 启用所有报表的工具条
	 */
	private void enableAllReportToolbar() {
		// An empty first list is passed with every toolbar item, and then every context menu item,
		// in the second list.
		SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
		spreadContainer.lockToolbarItems(new ArrayList<>(16), Lists.newArrayList(ToolBarItemsEnum.values()));
		spreadContainer.hideContextMenuItems(new ArrayList<>(16), Lists.newArrayList(ContextMenuItemsEnum.values()));
	}

	/**
	 * 根据节点显示报表内容
	 * 
	 * @param node 树节点
	 */
	private void showReport(TreeNode node) {
		// 启用所有工具条
		enableAllReportToolbar();
		Map<?, ?> dataMap = (Map<?, ?>) node.getData();
		// A node without a template type leaves the cached report values unchanged. The toolbar
		// has already been re-enabled at this point.
		if (!dataMap.containsKey("templatetype")) {
			return;
		}
		if (dataMap.containsKey("customdimfielter")) {
			setCache("customdimfielter", dataMap.get("customdimfielter").toString());
		} else {
			clearCache("customdimfielter");
		}
		String number = dataMap.get("number").toString();
		String templateType = (String) dataMap.get("templatetype");
		// A missing data set is cached as "0" rather than left unset.
		String datasetId = dataMap.containsKey("dataset") ? (String) dataMap.get("dataset") : "0";
		setCache("templatetype", templateType);
		setCache("dataset", datasetId);
		// For type 1, shared reports load from the share bill under both tabs. Unshared ones load
		// only under the interest tab. Types 2 and 3 need no further loading.
		switch (templateType) {
		case "1":
			String tabKey = getCache("cache_tab");
			if (tabKey.equals("tab_myinterest") || tabKey.equals("tab_myreport")) {
				String rptQueryId = node.getId();
				// 我的收藏和我的报表里的节点，如果是分享的报表，需要加载分享单据信息
				if (dataMap.containsKey("sharers")) {
					loadReportById(rptQueryId, "eb_reportshare");
				} else {
					if (tabKey.equals("tab_myinterest")) {
						loadReportById(rptQueryId, "eb_reportquery");
					}
				}
			}
			break;

		case "2":
			break;

		case "3":
			break;

		case "4":
			String rptQueryId = node.getId();
			loadFixReportById(rptQueryId);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取自定义维度和成员
	 */
	private Map<String, Long> getCustomDimMember() {
		// This maps each dimension number to the id of its first listed member only. A dimension
		// with an empty list maps to 0.
		Map<String, Long> customDimMember = new HashMap<>(16);
		String filterStr = getCache("customdimfielter");
		if (!StringUtils.isEmpty(filterStr)) {
			Map<String, List<String>> dimMemberMap = SerializationUtils.fromJsonString(filterStr, Map.class);
			for (Map.Entry<String, List<String>> entry : dimMemberMap.entrySet()) {
				Long value = 0L;
				if (entry.getValue().size() > 0) {
					String memNum = entry.getValue().get(0);
					Member member = getModelCacheHelper().getMember(entry.getKey(), memNum);
					value = member.getId();
				}
				customDimMember.put(entry.getKey(), value);
			}
		}
		return customDimMember;
	}

	private TreeNode getCacheTreeNode() {
		String tabKey = getCache("cache_tab");
		if (StringUtils.isNotEmpty(tabKey)) {
			TreeNode cacheTreeNode = getCacheTreeNode(tabKey);
			return cacheTreeNode;
		}
		return null;
	}

	/**
	 * 根据tab获取当前tab的treenode
	 */
	private TreeNode getCacheTreeNode(String tabKey) {
		String treeNodeName = getTreeNodeCacheName(tabKey);
		String treeNodeStr = getCache(treeNodeName);
		if (StringUtils.isNotEmpty(treeNodeStr)) {
			// Each tab keeps its own tree as JSON under the cache name derived from the tab key.
			TreeNode leftRoot = SerializationUtils.fromJsonString(treeNodeStr, TreeNode.class);
			return leftRoot;
		}
		return null;
	}

	private void newReportCatalog(boolean isAddNew) {
		// 当前树形控件选中节点
		String nodeId = getView().<TreeView>getControl("treeviewap").getTreeState().getFocusNodeId();
		String tabKey = getCache("cache_tab");
		String treeNodeName = getTreeNodeCacheName(tabKey);
		String treeNodeStr = getCache(treeNodeName);
		// With no focused node and no cached tree, the root id "0" is used as the parent.
		if (StringUtils.isEmpty(nodeId)) {
			if (!StringUtils.isEmpty(treeNodeStr)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin", new Object[0]));
				return;
			} else {
				nodeId = "0";
			}
		}

		if (!isCatalog(nodeId)) {
			getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		if (null == nodeId) {
			return;
		}
		Map<String, Object> params = new HashMap<>(16);
		params.put("model", getModelId().toString());
		params.put("user", String.valueOf(getUserId()));
		CloseCallBack closeCallBack = new CloseCallBack(this, "catalog_close");
		// A new catalog is opened with id 0 and the focused node as parent. An edit passes the
		// node's own id.
		long curNodeId = Long.parseLong(nodeId);
		TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
		TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(curNodeId);
		// 新增，添加下级节点
		if (isAddNew) {
			// The share catalog may not take children. Below, neither it nor the root may be
			// edited.
			if (null != curReportCataLogTree && curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
				getView().showTipNotification(ResManager.loadKDString("我的分享节点不能作为父节点。",
						"ReportQueryProcess_9", "epm-eb-formplugin", new Object[0]));
				return;
			}
			params.put("parent", curNodeId);
			showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, 0);
		} else {
			// 编辑，修改当前节点内容
			if (isRootCatalog(nodeId)) {
				getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ReportQueryProcess_10",
						"epm-eb-formplugin", new Object[0]));
				return;
			} else if (null != curReportCataLogTree && curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
				getView().showTipNotification(ResManager.loadKDString("我的分享节点不能修改。",
						"ReportQueryProcess_11", "epm-eb-formplugin", new Object[0]));
				return;
			}
			long id = Long.parseLong(nodeId);
			showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, id);
		}

	}

	/**
	 * The checks run in this order: a focused node, not the root, a catalog, not the share node.
	 * Only then is the user asked to confirm.
	 */
	private void deleteReportCatalog() {
		// 当前树形控件选中节点
		String nodeId = getView().<TreeView>getControl("treeviewap").getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(nodeId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (isRootCatalog(nodeId)) {
			getView().showTipNotification(
					ResManager.loadKDString("根节点不能删除。", "ReportQueryProcess_12", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (!isCatalog(nodeId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Long currentnodeid = Long.parseLong(nodeId);
		TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
		TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
		if (curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
			getView().showTipNotification(ResManager.loadKDString("我的分享节点不能删除。",
					"ReportQueryProcess_13", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// The actual deletion happens in the confirm callback "delete_reportcatalog_comfirm". The
		// message says that reports under the catalog move to its direct parent.
		getView().showConfirm(
				ResManager.loadKDString("被删报表分类下的报表将会被移动到其直接上级报表分类上，是否继续删除？",
						"ReportQueryProcess_14", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_reportcatalog_comfirm", this));
	}

}
