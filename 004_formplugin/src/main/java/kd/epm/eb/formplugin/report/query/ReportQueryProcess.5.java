package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Form plugin for the report query page. It holds a catalog tree of report nodes and hands report
 * actions to a dynamic or fixed report process, chosen by the cached template type.
 */
public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener,
		HyperLinkClickListener, EbMembPerm, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

	private DynamicReportProcess dynamicReportProcess = null;

	private FixReportProcess fixReportProcess = null;

	private void downAndUpMember(final String key) {
		final TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
		final TreeView.TreeState treeState = treeView.getTreeState();
		final String selectNodeId = treeState.getFocusNodeId();
		if (StringUtils
				.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择一个分类节点。", "ReportQueryProcess_15", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (!this.isCatalog(selectNodeId)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		final Long currentnodeid = Long.parseLong(selectNodeId);
		final TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
		final TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel
				.searchByNodeId(currentnodeid);
		final TemplateCataLogTree parent = (TemplateCataLogTree) curReportCataLogTree.getParent();
		boolean issuccess = false;
		// A top-level node has no parent and cannot move. The "cannot move up" tip is shown for
		// either direction.
		if (parent == null || parent.getChildren().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// A lone child has no neighbour to swap with.
		if (parent.getChildren().size() == 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该分类节点的父节点只有一个下级节点，不能上移下移。", "ReportQueryProcess_17", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Position comes from the parent's children in the order the tree holds them. Moving up
		// swaps with index - 1, moving down with index + 1.
		final List<TemplateCataLogTree> brothers = new ArrayList<TemplateCataLogTree>(parent.getChildren());
		final int index = brothers.indexOf(curReportCataLogTree);
		// These two bounds checks keep index - 1 and index + 1 inside the list used below.
		if ("btn_up".equals(key) && index == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if ("btn_down".equals(key) && index == brothers.size() - 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该分类节点已是当前父节点的最下层，不能下移。", "ReportQueryProcess_18", "epm-eb-formplugin", new Object[0]));
			return;
		}
		TemplateCataLogTree toswap = null;
		// Any key other than "btn_up" is handled as a move down.
		if ("btn_up".equals(key)) {
			toswap = brothers.get(index - 1);
		} else {
			toswap = brothers.get(index + 1);
		}
		this.swapTemplateCatalog(curReportCataLogTree, toswap);
		issuccess = true;
		if (issuccess) {
			// Built from the moved node's parent id and its own id, then passed to refreshTree.
			final TreeNode selecttreeNode = new TreeNode(String.valueOf(curReportCataLogTree.getParent().getId()),
					selectNodeId, (Object) null);
			this.refreshTree(selecttreeNode);
		}
	}

	// Exchanges the stored sequence values of the two catalogs.
	private void swapTemplateCatalog(final TemplateCataLogTree curReportCataLogTree,
			final TemplateCataLogTree toswap) {
		// Each record gets the other's sequence, taken from the cached tree nodes rather than the
		// loaded records. With current seq 3 and neighbour seq 4, current is saved as 4 and
		// neighbour as 3. Equal sequences leave the order unchanged.
		final List<Long> ids = Lists.newArrayList(new Long[] { curReportCataLogTree.getId(), toswap.getId() });
		final DynamicObject[] objs = (DynamicObject[]) BusinessDataServiceHelper.load(ids.toArray(),
				(IDataEntityType) ORM.create().newDynamicObject("eb_reportcatalog").getDataEntityType());
		for (final DynamicObject obj : objs) {
			if (obj.getLong("id") == curReportCataLogTree.getId()) {
				obj.set("sequence", toswap.getSeq());
			} else {
				obj.set("sequence", curReportCataLogTree.getSeq());
			}
		}
		SaveServiceHelper.save(objs);
	}

	/**
	 * An id of 0 opens the form without a primary key or edit status. Empty params and a null
	 * callback are left unset.
	 */
	private void showTemplateCatalogForm(final String formId, final Map<String, Object> params,
			final CloseCallBack closeCallBack, final ShowType showType, final long id) {
		final BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (id != 0L) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0) {
			param.setCustomParams((Map) params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	/**
	 * Root catalogs have an empty parent id or "0". The result is false when there is no cached
	 * tree or the id is not in it.
	 */
	public boolean isRootCatalog(final String nodeid) {
		final TreeNode root = this.getCacheTreeNode();
		if (root == null) {
			return false;
		}
		final TreeNode treenode = root.getTreeNode(nodeid, 10);
		return treenode != null
				&& (StringUtils.isEmpty(treenode.getParentid()) || treenode.getParentid().equalsIgnoreCase("0"));
	}

	/**
	 * The answer is true when there is no cached tree and for ids not found in it.
	 */
	public boolean isCatalog(final String nodeid) {
		Boolean result = true;
		final TreeNode root = this.getCacheTreeNode();
		if (root != null) {
			final TreeNode treenode = root.getTreeNode(nodeid, 10);
			result = this.isCatalog(treenode);
		}
		return result;
	}

	/**
	 * A node counts as a catalog when it is missing or carries no data.
	 */
	public Boolean isCatalog(final TreeNode treenode) {
		return treenode == null || treenode.getData() == null;
	}

	/**
	 * Shared nodes are report nodes whose data map has a "sharers" key. The data is cast to a
	 * HashMap.
	 */
	public Boolean isShareNode(final TreeNode treenode) {
		Boolean result = false;
		if (treenode != null && treenode.getData() != null) {
			final Map<String, Object> dataMap = (HashMap<String, Object>) treenode.getData();
			if (dataMap.containsKey("sharers")) {
				result = true;
			}
		}
		return result;
	}

	public Boolean isShareNode() {
		final Boolean result = false;
		final TreeNode root = this.getCacheTreeNode();
		if (root == null) {
			return result;
		}
		final String curTreeNodId = this.getCurrentNodeId();
		final TreeNode curNode = root.getTreeNode(curTreeNodId, 10);
		return this.isShareNode(curNode);
	}

	private void clickUnInterest() {
		final TreeNode root = this.getCacheTreeNode();
		final String tabKey = this.getCache("cache_tab");
		final String curNodeCacheName = this.getCurNodeCacheName(tabKey);
		final String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19",
				"epm-eb-formplugin", new Object[0]);
		// Only nodes on the my-interest tab can be unfollowed. The tab is checked before the tree.
		if (!tabKey.equals("tab_myinterest")) {
			this.getView().showTipNotification(errStr);
			return;
		}
		if (root == null) {
			this.getView().showTipNotification(errStr);
			return;
		}
		final String nodeId = this.getCache(curNodeCacheName);
		final TreeNode curNode = root.getTreeNode(nodeId, 10);
		// isCatalog also returns true for a null node, so curNode is non-null past this check.
		if (this.isCatalog(curNode)) {
			this.getView().showTipNotification(errStr);
			return;
		}
		if (this.isShareNode(curNode)) {
			this.getView().showTipNotification(ResManager.loadKDString("分享节点不能执行该操作",
					"ReportQueryProcess_20", "epm-eb-formplugin", new Object[0]));
			return;
		}
		final Object nodeData = curNode.getData();
		final Map<String, Object> dataMap = (Map<String, Object>) nodeData;
		// Only followed report nodes, whose data holds "catalog", get the confirm. Anything else
		// gets the catalog error.
		if (dataMap != null && dataMap.containsKey("catalog")) {
			// The confirm result comes back under the id "uninterest_comfirm", and the handler
			// must match this exact spelling.
			this.getView()
					.showConfirm(
							ResManager.loadKDString("是否继续执行取消关注？", "ReportQueryProcess_21", "epm-eb-formplugin",
									new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("uninterest_comfirm", this));
		} else {
			this.getView().showTipNotification(errStr);
		}
	}

	private void refreshTemplateModel() {
		final String templatemodleCache = this.getCache("TemplateModel");
		if (!StringUtils.isEmpty(templatemodleCache)) {
			final ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
			this.showInContainerDesigner(templateModel, false);
			this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		}
	}

	private void openRptQueryInfo(final String callBackId, final String operate) {
		final TreeNode root = this.getCacheTreeNode();
		final String curCacheNodeKey = this.getCurNodeCacheName();
		final String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19",
				"epm-eb-formplugin", new Object[0]);
		if (root == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("节点树为空", "ReportQueryProcess_22", "epm-eb-formplugin", new Object[0]));
			return;
		}
		final String nodeId = this.getCache(curCacheNodeKey);
		final TreeNode curNode = root.getTreeNode(nodeId, 10);
		final Boolean isShare = this.isShareNode(curNode);
		final Boolean isCatalog = this.isCatalog(curNode);
		// isCatalog also returns true for a null node, so curNode is non-null after this return.
		if (isCatalog) {
			this.getView().showTipNotification(errStr);
			return;
		}
		// On the my-interest tab, "add" is allowed only on shared nodes.
		if (this.getCache("cache_tab").equalsIgnoreCase("tab_myinterest") && operate.equalsIgnoreCase("add")
				&& !isShare) {
			this.getView().showTipNotification(ResManager.loadKDString("关注的报表节点不能执行该操作",
					"ReportQueryProcess_23", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (isShare && operate.equalsIgnoreCase("saveas")) {
			this.getView().showTipNotification(ResManager.loadKDString("共享节点不能执行该操作",
					"ReportQueryProcess_24", "epm-eb-formplugin", new Object[0]));
			return;
		}
		final Object nodeData = curNode.getData();
		final Map<String, Object> dataMap = (Map<String, Object>) nodeData;
		if (dataMap != null && (dataMap.containsKey("catalog") || dataMap.containsKey("reportcatalog"))) {
			// Shared nodes never open with the caller's operate. "add" becomes "shareadd" and
			// everything else becomes "shareread".
			if (this.isShareNode(curNode)) {
				if (operate.equalsIgnoreCase("add")) {
					this.openReportQueryForm(callBackId, nodeId, "shareadd", curNode);
				} else {
					this.openReportQueryForm(callBackId, nodeId, "shareread", curNode);
				}
			} else {
				this.openReportQueryForm(callBackId, nodeId, operate, curNode);
			}
		} else {
			this.getView().showTipNotification(errStr);
		}
	}

	private void dataUnitChange(final String key) {
		final String reporttype = this.getCache("templatetype");
		final String isReport = this.getCache("isreport");
		// The last character of the key identifies the chosen unit.
		final String changeunit = key.substring(key.length() - 1, key.length());
		// The unit is cached before dispatch, so it is kept even when no report process handles
		// the change.
		this.cacheDataUnit(changeunit);
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
			// Dynamic templates react only when isreport is "1". Fixed templates always react.
			if (!"1".equals(isReport)) {
				return;
			}
			if (this.dynamicReportProcess == null) {
				this.dynamicReportProcess = new DynamicReportProcess();
			}
			// The process is created once and reused, but the view and initialize are applied
			// again on every change.
			this.dynamicReportProcess.setView(this.getView());
			this.dynamicReportProcess.initialize();
			this.dynamicReportProcess.dataUnitChange(key);
		} else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
			if (this.fixReportProcess == null) {
				this.fixReportProcess = new FixReportProcess();
			}
			this.fixReportProcess.setView(this.getView());
			this.fixReportProcess.initialize();
			this.fixReportProcess.dataUnitChange(key);
		}
	}

	public void cacheDataUnit(final String changeunit) {
		this.getPageCache().put("dataunit", changeunit);
	}

	public String getCacheDataUnit() {
		return this.getPageCache().get("dataunit");
	}

	/**
	 * isVisible must be non-null, since it is unboxed into the boolean parameter below.
	 */
	private void hideShowEmptyRows(final Boolean isVisible) {
		this.hideShowEmptyRowCols(true, isVisible);
	}

	private void hideShowEmptyCols(final Boolean isVisible) {
		this.hideShowEmptyRowCols(false, isVisible);
	}

	/**
	 * Only dynamic templates react. For other types this does nothing, not even the cache update.
	 */
	private void hideShowEmptyRowCols(final boolean isRow, final boolean isVisible) {
		final String templateType = this.getCache("templatetype");
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(templateType)) {
			if (this.dynamicReportProcess == null) {
				// The calls below use dynamicReportProcess directly, so it must be set by this
				// point.
				this.initReportPlugin("1", "1");
			}
			if (isRow) {
				this.dynamicReportProcess.hideShowEmptyRows(isVisible);
				if (isVisible) {
					// Stored as "true" or "false" text in the page cache.
					this.setCache("isEmptyrowsVisible", "true");
				} else {
					this.setCache("isEmptyrowsVisible", "false");
				}
			} else {
				this.dynamicReportProcess.hideShowEmptyCols(isVisible);
				if (isVisible) {
					this.setCache("isEmptycolsVisible", "true");
				} else {
					this.setCache("isEmptycolsVisible", "false");
				}
			}
		}
	}

	private void openReportQueryForm(final String callBackId, final String nodeId, final String operate,
			final TreeNode curNode) {
		// Nothing opens without a node id.
		if (StringUtils.isEmpty(nodeId)) {
			return;
		}
		final String formId = "eb_reportquery";
		final BaseShowParameter showParam = new BaseShowParameter();
		final Map<String, Object> params = new HashMap<String, Object>(16);
		params.put("operate", operate);
		showParam.setFormId(formId);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		String caption = "";
		// "edit" opens the existing record by primary key. Every other operation opens a new
		// record.
		if (operate.equals("edit")) {
			params.put("id", nodeId);
			showParam.setPkId(nodeId);
			showParam.setStatus(OperationStatus.EDIT);
			caption = ResManager.loadKDString("基本信息", "ReportQueryProcess_25", "epm-eb-formplugin", new Object[0]);
		} else if (operate.equals("saveas")) {
			params.put("id", nodeId);
			final String querySetting = this.getCache("querysetting" + nodeId);
			ShareSettingDto shareSettingDto = new ShareSettingDto();
			if (StringUtils.isNotEmpty(querySetting)) {
				shareSettingDto = (ShareSettingDto) SerializationUtils.fromJsonString(querySetting,
						(Class) ShareSettingDto.class);
			}
			this.setShareQuerySettingValue(shareSettingDto);
			params.put("querysetting", SerializationUtils.toJsonString((Object) shareSettingDto));
			showParam.setStatus(OperationStatus.ADDNEW);
			caption = ResManager.loadKDString("另存为-报表信息", "ReportQueryProcess_26", "epm-eb-formplugin",
					new Object[0]);
		} else if (operate.equals("shareread")) {
			// Passes the shared node's parent id as reportcatalog.
			if (curNode != null) {
				params.put("reportcatalog", curNode.getParentid());
			}
			params.put("id", nodeId);
			showParam.setStatus(OperationStatus.ADDNEW);
			caption = ResManager.loadKDString("基本信息", "ReportQueryProcess_25", "epm-eb-formplugin", new Object[0]);
		} else if (operate.equals("shareadd")) {
			params.put("id", nodeId);
			final String querySetting = this.getCache("querysetting" + nodeId);
			ShareSettingDto shareSettingDto = new ShareSettingDto();
			if (StringUtils.isNotEmpty(querySetting)) {
				shareSettingDto = (ShareSettingDto) SerializationUtils.fromJsonString(querySetting,
						(Class) ShareSettingDto.class);
			}
			this.setShareQuerySettingValue(shareSettingDto);
			params.put("querysetting", SerializationUtils.toJsonString((Object) shareSettingDto));
			showParam.setStatus(OperationStatus.ADDNEW);
			caption = ResManager.loadKDString("报表信息", "ReportQueryProcess_27", "epm-eb-formplugin", new Object[0]);
		} else {
			params.put("templateid", nodeId);
			final ShareSettingDto shareSettingDto = new ShareSettingDto();
			this.setShareQuerySettingValue(shareSettingDto);
			params.put("querysetting", SerializationUtils.toJsonString((Object) shareSettingDto));
			showParam.setStatus(OperationStatus.ADDNEW);
			caption = ResManager.loadKDString("报表信息", "ReportQueryProcess_27", "epm-eb-formplugin", new Object[0]);
		}
		showParam.setCaption(caption);
		final StyleCss css = new StyleCss();
		css.setWidth("480px");
		css.setHeight("400px");
		showParam.getOpenStyle().setInlineStyleCss(css);
		// These values go into every variant regardless of operate, and templatetype is always
		// "1".
		final String model = this.getCache("KEY_MODEL_ID");
		params.put("modelid", model);
		params.put("user", String.valueOf(this.getUserId()));
		params.put("templatetype", "1");
		showParam.setCustomParams((Map) params);
		if (!StringUtils.isEmpty(callBackId)) {
			final CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
			showParam.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(showParam);
	}

	public void clickRefresh() {
		final TreeModel treeModel = this.refreshTree(null);
		// If refreshTree returns null, the tree of the current tab is rebuilt.
		if (treeModel == null) {
			final String tab = this.getCache("cache_tab");
			this.resetRootTree(tab);
		}
		final String curNodeCacheName = this.getCurNodeCacheName();
		String nodeid = this.getCache(curNodeCacheName);
		// With no remembered node, the root is used. With no root either, the tree is reset and no
		// click follows.
		if (StringUtils.isEmpty(nodeid)) {
			final TreeNode root = this.getCacheTreeNode();
			if (root == null) {
				final String tab2 = this.getCache("cache_tab");
				this.resetRootTree(tab2);
				return;
			}
			nodeid = String.valueOf(root.getId());
		}
		// Replays a node click so that the same handling as a user selection runs for nodeid.
		final TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
		this.clickTreeNode(event);
	}
}
