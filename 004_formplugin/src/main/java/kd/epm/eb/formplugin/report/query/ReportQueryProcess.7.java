package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表查询器设计界面
 */
public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener,
        HyperLinkClickListener, EbMembPerm, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

    private TabManager tabManager = null;
    private boolean checkErrorDisplayed = true;

    /**
     * 根据维度号从缓存中获取控件识图
     *
     * @param dimNum
     */
    String getControlKeyByDimNum(String dimNum, String suffix) {
        // Returns an empty string when no F7 control maps to dimNum. Every entry is scanned and
        // the last match wins, so a number mapped from two controls yields the later key, e.g.
        // "ctrlB_row".
        String key = "";
        Map<String, String> f7KeyMap = new LinkedHashMap<String, String>(16);
        // The serialized map in the page cache takes priority. Otherwise the map is rebuilt from
        // getAllF7Map(true), and that rebuild is not written back to the cache here.
        if (getCache("cache_f7key_dim_map") != null) {
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
        } else {
            f7KeyMap = getAllF7Map(true);
        }
        if (f7KeyMap.size() > 0) {
            for (Map.Entry<String, String> f7Key : f7KeyMap.entrySet()) {
                if (dimNum.equalsIgnoreCase(f7Key.getValue())) {
                    key = f7Key.getKey() + "_" + suffix;
                }
            }
        }
        return key;
    }

    private String getDimNumByCtrlKey(String ctrlKey) {
        String dimNum = "";
        Map<String, String> baseKeyMap = ReportQueryProcess.this.getAllF7Map(true);
        // The control key carries a suffix such as row, col or page, so it is reduced to its base
        // key before the lookup. An unknown key yields an empty string.
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    private void handleTab2DataSet(TreeNode curNode) {
        // 多个数据集页签切换
        String tabKey = getCache("cache_tab");
        // The report tab key is the tree node id. Clicking the same node again reuses its TabInfo
        // instead of adding a duplicate page.
        TabManager tabManager = getTabManager(tabKey);
        String reportTabKey = curNode.getId();
        TabInfo tabInfo = tabManager.searchTab(reportTabKey);
        if (tabInfo == null) {
            tabInfo = new TabInfo(reportTabKey, curNode.getText());
            tabManager.addTabInfo(tabInfo);
        }

        tabManager.setSelectTabInfo(reportTabKey);
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);
        // The selection must be set before the tab strip is rebuilt and cached, so the restored
        // state matches the active page.
        refreReportTab(tabManager); // 设置多数据集 页签并缓存管理的页签
        cacheTabManager(tabKey);
    }

    private void setShowDimPanel() {
        String isShow = getCache("cache_dimcontent_visiable");
        // This toggles the panel: a non-empty cached value other than "1" shows it. An empty or
        // missing cache value hides it.
        if (!StringUtils.isEmpty(isShow) && !isShow.equalsIgnoreCase("1")) {// 获取以前是否展示维度项
            super.getView().setVisible(true, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "1");// 缓存过滤项是否
        } else {
            super.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "0");// 缓存过滤项是否
        }

    }

    private void setShowDimPanel(Boolean isShow) {
        if (!isShow) {
            super.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "0");
        } else {
            super.getView().setVisible(true, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "1");// 缓存过滤项是否
        }

    }

    public Long getModelId() {
        // The model id is looked up in order from the cache, the "modelid" show parameter, then
        // the user's model selection. Only a found id is cached.
        Long modelId = IDUtils.toLong(getCache("KEY_MODEL_ID"));
        if (IDUtils.isNull(modelId)) {
            modelId = IDUtils.toLong(super.getView().getFormShowParameter().getCustomParam("modelid"));
            if (IDUtils.isNull(modelId)) {
                modelId = UserSelectUtil.getModelIdAfterCreateNewData(super.getView(), "model", false);
            }
            if (IDUtils.isNull(modelId)) {
                // The tip appears at most once per plugin instance. After that the flag stays
                // false until alertWarn resets it.
                if (checkErrorDisplayed) {
                    super.getView().showTipNotification(
                            ResManager.loadKDString("不存在任何体系，请先新增体系。", "ReportQueryProcess_0", "epm-eb-formplugin"));
                    checkErrorDisplayed = false;
                }
            } else {
                setCache("KEY_MODEL_ID", modelId.toString());
            }
        }
        // Callers get 0 rather than null when no model exists.
        return modelId == null ? 0L : modelId;
    }

    private Long alertWarn(boolean isAlert) {
        // Passing false suppresses the "no model" tip for this lookup and any later one, until the
        // flag is set again.
        checkErrorDisplayed = isAlert;
        return this.getModelId();
    }

    public String getBizAppId() {
        return null;
    }

    public String getCacheTemplatemodel() {
        String templatemodelCache = getCache("TemplateModel");
        if (!StringUtils.isEmpty(templatemodelCache)) {
            return templatemodelCache;
        }
        // Shows a tip and returns null when no template has been built yet.
        this.getView()
                .showTipNotification(ResManager.loadKDString("请先构建报表模板", "ReportQueryProcess_53", "epm-eb-formplugin"));
        return null;
    }

    public String getCurrentNodeId() {
        TreeView treeView = this.getControl("treeviewap");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // Falls back to the cached current node when the tree has no focused node, and then to
        // "0", the root.
        if (nodeId == null) {
            String curNodeCacheName = getCurNodeCacheName();
            nodeId = getCache(curNodeCacheName);
        }
        if (StringUtils.isEmpty(nodeId)) {
            nodeId = "0";
        }

        return nodeId;
    }

    public void setTab(boolean isAccountTab) {
        Tab tab = this.getControl("tabap");
        // Only activates the account tab when asked, and skips the activation when it is already
        // current.
        if (isAccountTab && !"accounttab".equals(tab.getCurrentTab())) {
            tab.activeTab("accounttab");
        }
    }

    public boolean judgeIsReportTap() {
        String curTab = getCache("cache_tab");
        boolean boolvalue = true;
        // On the data set tab the result is always false with a tip. Without a cached tree it is
        // false with no tip.
        if (!curTab.equals("tab_dimset")) {
            TreeNode root = this.getCacheTreeNode();
            if (root == null) {
                return false;
            }
            // 当前节点id
            String curCacheNodeKey = getCurNodeCacheName();
            String nodeId = getCache(curCacheNodeKey);
            TreeNode curNode = root.getTreeNode(nodeId, 10);
            if (this.isCatalog(curNode)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要分享的报表", "ReportQueryProcess_46", "epm-eb-formplugin"));
                boolvalue = false;
            }
        } else {
            // 选择的是数据集，不是报表
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要分享的报表", "ReportQueryProcess_46", "epm-eb-formplugin"));
            boolvalue = false;
        }
        return boolvalue;
    }

    public QFilter getInterestFilter(String nodeId) {
        QFilter qFilter = null;
        // The result is null when nodeId is empty or has no children, so callers must handle a
        // missing filter. A non-numeric id throws in parseLong.
        if (StringUtils.isNotEmpty(nodeId)) {
            TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
            List<Long> childids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(nodeId), true);
            if (childids.size() > 0) {
                qFilter = new QFilter("reportcatalog", "in", childids);
            }
        }
        return qFilter;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        String node = null;
        String currTab = getCache("cache_tab");
        Map tabMap = getTabValue();
        // Each tab is mapped to its own list control, and the selected row's primary key is passed
        // to the tree-click path as if it were a tree node id.
        BillList billListap = this.getControl(tabMap.get(currTab).toString());
        ListSelectedRow selectedRow = billListap.getCurrentSelectedRowInfo();
        node = selectedRow.getPrimaryKeyValue().toString();
        TreeNodeEvent event = new TreeNodeEvent("", "", node);

        // 如果是指标数据关联的数据集
        if (StringUtils.isNotEmpty(getPkIdFromTargetData())) {
            // When opened from indicator data, the switch panel is hidden so the user cannot
            // re-expand the full tree.
            this.getView().setVisible(false, new String[] {"treepanelswitchpanelrpt"});
        }

        this.clickTreeNode(event);
    }

    public void refreshDimSetList() {
        BillList billList = this.getView().getControl("billlistap4");
        QFilter filter = dataDimFilter();
        billList.setFilter(filter);
        billList.setClearSelection(true);
        billList.setOrderBy("\"createtime asc\"");
        billList.refresh();
    }

    /**
     * 重置根节点
     *
     * @param tab
     */
    private void resetRootTree(String tab) {
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid("");
        TreeView tree = this.getControl("treeviewap");
        BillList billList = null;
        QFilter filter = null;

        isShowPanel(tab);
        if (tab.equals("tab_dimset")) {
            treeNode.setText(ResManager.loadKDString("数据集", "ReportQueryProcess_57", "epm-eb-formplugin"));
            billList = this.getView().getControl("billlistap4");
            // Both lists are filtered on model 0, the same value getModelId returns when no model
            // is found.
            filter = new QFilter("model", "=", 0L);
        } else {
            treeNode.setText(ResManager.loadKDString("我关注的报表", "ReportQueryProcess_50", "epm-eb-formplugin"));
            billList = this.getView().getControl("billlistap1");
            filter = new QFilter("model", "=", 0L);
        }
        billList.setFilter(filter);
        billList.setClearSelection(true);
        billList.refresh();
        tree.addNode(treeNode);
        tree.focusNode(treeNode);
    }

    // 分享链接打开
    public void shareShow(String currParams) {
        this.getView().getFormShowParameter().setAppId("bgm");
        // currParams must hold at least four "/"-separated parts: model id, tab, an unused part
        // and the share flag id. Fewer parts throw an index exception.
        String[] pkId = currParams.split("/");
        String modelId = pkId[0];
        String currTab = pkId[1];
        String flagid = pkId[3];

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportshare", "id,data",
                new QFilter[] {new QFilter("flagid", "=", flagid)});

        // An unknown flag id returns before any cache is touched.
        if (dynamicObject == null) {
            return;
        }
        // The shared template is cached before the node click, so the report opens with the shared
        // layout.
        setCache("TemplateModel", dynamicObject.getString("data"));

        setCache("KEY_MODEL_ID", modelId);
        setCache("KEY_MODEL_ID", modelId);

        setAllDims(true);
        // 体系
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId),
                "id,number,name");
        String modelname = modelObj.getString("name");
        setModelLabel(modelname);

        setCache("cache_tab", currTab);
        setCache("tabkey", currTab);

        this.getView().setVisible(true, new String[] {"lefttreepanel"});
        this.getView().setVisible(true, new String[] {"flexpanelap4"});
        this.getView().setVisible(false, new String[] {"treepanelswitchpanelrpt"});
        // 过滤项
        this.getView().setVisible(false, new String[] {"billlistpanel"});
        this.getView().setVisible(false, new String[] {"unlockicon"});

        Tab tab = this.getControl("tabap");
        tab.activeTab(currTab);

        // The share record id is used as the node to open.
        TreeNodeEvent event = new TreeNodeEvent("", "", dynamicObject.getString("id"));
        this.clickTreeNode(event);
    }

    public void targetDataShow() {
        this.getView().getFormShowParameter().setAppId("bgm");
        String modelId = getFromPageModelId();
        String currTab = "tab_dimset";

        setCache("KEY_MODEL_ID", modelId);
        setCache("KEY_MODEL_ID", modelId);
        setCache("cache_lockLeftTree", "0");

        setAllDims(true);
        // 体系
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId),
                "id,number,name");
        String modelName = modelObj.getString("name");
        setModelLabel(modelName);

        setCache("cache_tab", currTab);
        setCache("tabkey", currTab);

        Tab tab = this.getControl("tabap");
        tab.activeTab(currTab);

        List<Long> dataSetIds = getDataSetIdsByTarget();
        TreeNodeEvent event = new TreeNodeEvent("", "", "");

        // 隐藏锁定按钮。
        this.getView().setVisible(false, new String[] {"lockicon"});

        // Nothing is opened when the target has no data sets. For a "scheme" target the first data
        // set is opened and remembered. Otherwise the click carries an empty node id.
        if (CollectionUtils.isNotEmpty(dataSetIds)) {
            if ("scheme".equalsIgnoreCase(getTargetFlag())) {
                String dataSetStr = dataSetIds.get(0).toString();
                event = new TreeNodeEvent("", "", dataSetStr);
                setCache("dataset", dataSetStr);
                setCache("cache_tar_scheme_first", "scheme");
            }
            this.clickTreeNode(event);
        }
    }

    /**
     * 获取分享描述
     *
     * @param finalreportName
     * @param reportid
     * @return
     */
    public String getDescription(String finalreportName, String reportid, Map<?, ?> dataMap) {
        String description = ResManager.loadKDString("报表分享", "ReportQueryProcess_51", "epm-eb-formplugin");
        String tab = getCache("cache_tab");
        // A report query on the report tab is described by its name. Otherwise the description is
        // read by number and catalog, and the generic "report share" label is kept if no row
        // matches.
        if (tab.equals("tab_rptquery")) {
            description = finalreportName;
        } else {
            QFilter filter = new QFilter("number", "=", dataMap.get("number"));
            QFilter filter2 = new QFilter("reportcatalog", "=", IDUtils.toLong(dataMap.get("catalog")));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportquery", "id,description",
                    new QFilter[] {filter, filter2});
            if (dynamicObject != null) {
                description = dynamicObject.getString("description");
            }
        }
        return description;
    }

    /**
     * 数据集过滤条件
     *
     * @return
     */
    private QFilter dataDimFilter() {
        String selectFields = "id,parent";
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_datasetcatalog", selectFields,
                new QFilter[] {fmodelid});
        // The filter covers the current catalog node plus all its descendant catalogs. The "0"
        // fallback from getCurrentNodeId keeps parseLong from failing on an empty id.
        String currId = getCurrentNodeId();
        List<String> dataDimChildIds = new ArrayList<>();
        ReportQueryHelper.getDataDimChilds(currId, docs, dataDimChildIds);

        QFilter dataDimFilter = new QFilter("catalog", "=", Long.parseLong(currId));
        if (dataDimChildIds.size() > 0) {
            dataDimFilter = dataDimFilter.or(new QFilter("catalog", "in",
                    ReportQueryHelper.getLongList(dataDimChildIds)));
        }
        if (StringUtils.isNotEmpty(getPkIdFromTargetData())) {
            List<Long> dataSetIds = getDataSetIdsByTarget();
            dataDimFilter.and(new QFilter("id", "in", dataSetIds));
        }
        return dataDimFilter;
    }

    private void lockunlockLeftTree(String key) {
        // Clicking the unlock icon locks the tree. The lock icon is then shown, the unlock icon
        // hidden and "1" cached, which isLeftTreeLocked reads.
        Boolean isLock = "unlockicon".equalsIgnoreCase(key);
        this.getView().setVisible(isLock, new String[] {"lockicon"});
        this.getView().setVisible(!isLock, new String[] {"unlockicon"});

        setCache("cache_lockLeftTree", isLock ? "1" : "0");
    }

    private void switchShowLeftPanel(boolean showLeftTree) {
        SplitContainer splitContainer = this.getControl("flexpanelap11");
        splitContainer.hidePanel(SplitDirection.left, !showLeftTree);
        // The switch panel is visible only while the left tree is hidden, so the user can reopen
        // it.
        this.getView().setVisible(!showLeftTree, new String[] {"treepanelswitchpanelrpt"});

        setCache("cache_LeftTree_visiable", showLeftTree ? "1" : "0");
    }

    private boolean isLeftTreeLocked() {
        return "1".equals(getCache("cache_lockLeftTree"));
    }

    public TabManager getTabManager(String tabKey) {
        // Once loaded, the same manager is returned for the rest of this plugin instance, whatever
        // tabKey is passed later.
        if (tabManager != null) {
            return tabManager;
        }

        String curTabManagerName = getCurTabManagerCacheName(tabKey);
        String str = getCache(curTabManagerName);

        if (StringUtils.isNotEmpty(str)) {
            tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            tabManager = new TabManager();
        }
        return tabManager;
    }

    protected void cacheTabManager(String tabKey) {
        // Nothing is written when no manager has been loaded or created yet.
        if (tabManager != null) {
            String curTabManagerName = getCurTabManagerCacheName(tabKey);
            setCache(curTabManagerName, ObjectSerialUtil.toByteSerialized(tabManager));
        }
    }

    private void refreReportTab(TabManager tabManager) {
        // The whole tab strip is rebuilt from the manager on every call, with pages in the
        // manager's iteration order.
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab"); // 必须与容器的key一致
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0); // 默认为1,填充剩余空间
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "ReportQueryProcess_52", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);

        this.getView().updateControlMetadata("reporttab", features);
        // Pages are made closable only after reporttab's metadata is updated, because the page
        // keys exist only from that point.
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
    }

    private void refreReportTab(String tabKey) {
        TabManager tabManager = this.getTabManager(tabKey);
        if (tabManager != null) {
            refreReportTab(tabManager);
        }
    }

    /**
     * 我的分享主界面获取
     */

    public void showShareRepordList() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_reportshare");
        // The share list is opened in a new main tab, limited to the current model.
        formShowParameter.setCustomParam("model", getModelId());

        formShowParameter.setCustomParam("noNeedDefaultQFilter", "true");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    public String getReportName(String curTreeNodId) {
        TreeNode root = this.getCacheTreeNode();
        if (root == null) {
            return "";
        }
        String reportName = root.getTreeNode(curTreeNodId, 10).getText();
        // Drops everything from the first "(", e.g. "Sales(2)" gives "Sales". A name without "("
        // is kept as is.
        String[] names = reportName.split("\\(");
        if (names.length > 1) {
            reportName = names[0];
        }
        return reportName;
    }

    /**
     * 切换维度模板引用,对应页面维度项
     */
    private void setHiddenDimControl(PropertyChangedArgs e) {
        String ctrlKey = e.getProperty().getName();
        String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
        // Only row, column and page dimension controls are mirrored into their prefix control.
        if (suffix.equals("row") || suffix.equals("col") || suffix.equals("page")) {
            String hiddenCtrl = ReportQueryHelper.getCtrlKeyPrefix(ctrlKey);
            IDataModel model = this.getModel();

            if (model.getDataEntity().getDataEntityType().getProperties().containsKey(hiddenCtrl)) {
                // The template and the data set business id are updated before the hidden field is
                // set, so both reflect the new value.
                ITemplateModel template = changeTemplateModeDimValue(e);
                if (template != null) {
                    setDataSetBizRuid(template);
                }
                model.setValue(hiddenCtrl, e.getChangeSet()[0].getNewValue());
            }
            // 页维度重置缓存
            if (suffix.equals("page") && e.getChangeSet()[0].getNewValue() != null) {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                setCache(ctrlKey, newValue.getString("id"));
            }
        }
    }

}
