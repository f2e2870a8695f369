package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * <p>
 * 〈综合查询 ,目录树 导航 右侧页签（本地报表 表样设计器 服务报表）
 * </p>
 */
public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener,
        HyperLinkClickListener, EbMembPerm, SetFilterListener,DynamicPage, MainPage, ReportQueryDesignerConstant {
    /**
     * Created lazily in initReportPlugin and kept for reuse on later loads.
     */
    private DynamicReportProcess dynamicReportProcess = null;
    private DynamicTemplateProcess dynamicTemplateProcess = null;
    private FixReportProcess fixReportProcess = null;
    private kd.epm.eb.formplugin.task.multi.TabManager tabManager = null;
    /**
     * Returns true when a scheme already stored for the current target, model and dataset has the
     * same layout as the new model, the default scheme included. Before comparing, the cached
     * model is replaced by the new one if they differ, so afterwards the cache always holds a
     * layout equal to the new model.
     */
    private boolean checkExistRptTarScheme(ITemplateModel templateModelNew){
        String templateModelCache = (String)getCache("TemplateModel");
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
        if (checkTemplateModel(templateModel, templateModelNew)){
            String templateModelCacheNew = TemplateModelJSONUtil.toJSONString(templateModelNew);
            setCache("TemplateModel", templateModelCacheNew);
            templateModel = templateModelNew;
        }
        DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);
        if (CollectionUtils.isNotEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects){
                String data = dynamicObject.getString("data");
                ITemplateModel existTemplateModel = TemplateModelJSONUtil.parseITemplateModel(data);
                // checkTemplateModel returns false on a match, hence the negation.
                if (!checkTemplateModel(templateModel, existTemplateModel)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the two models differ in any compared part and false only when all of them
     * match, so false means "same layout". Each part is compared as its JSON text, so equality
     * follows the serializer's output, and the first differing part ends the check with the model
     * id compared last.
     */
    private boolean checkTemplateModel(ITemplateModel templateModel, ITemplateModel templateModelNew) {
        // A null on either side raises a business exception instead of counting as a difference.
        if (templateModel == null || templateModelNew == null){
            throw new KDBizException(ResManager.loadKDString("报表数据模型为空！","ReportQueryProcess_54",
                    "epm-eb-formplugin",new Object[0]));
        }
        //维度顺序
        List<IPageDimensionEntry> pageMembEntry = templateModel.getPagemembentry();
        // Page dimensions are sorted by dimension sequence before serializing, so two models
        // listing the same entries in a different order still compare equal; all other parts are
        // compared in their stored order.
        pageMembEntry = pageMembEntry.stream().sorted(Comparator.comparing(e -> e.getDimension().getDSeq()))
                .collect(Collectors.toList());
        String pageMembEntryStr = SerializationUtils.toJsonString(pageMembEntry);
        List<IPageDimensionEntry> pageMembEntryNew = templateModelNew.getPagemembentry();
        pageMembEntryNew = pageMembEntryNew.stream().sorted(Comparator.comparing(e -> e.getDimension().getDSeq()))
                .collect(Collectors.toList());
        String pageMembEntryStrNew = SerializationUtils.toJsonString(pageMembEntryNew);
        if (!pageMembEntryStr.equals(pageMembEntryStrNew)){
            return true;
        }
        //区域
        String areaRangeEntryStr = SerializationUtils.toJsonString(templateModel.getAreaRangeEntry());
        String areaRangeEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getAreaRangeEntry());
        if (!areaRangeEntryStr.equals(areaRangeEntryStrNew)){
            return true;
        }
        //分区
        String partitionSettingStr = SerializationUtils.toJsonString(templateModel.getPartitionSetting());
        String partitionSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getPartitionSetting());
        if (!partitionSettingStr.equals(partitionSettingStrNew)){
            return true;
        }
        //隐藏维度
        String hideDimEntryStr = SerializationUtils.toJsonString(templateModel.getHidedimentry());
        String hideDimEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getHidedimentry());
        if (!hideDimEntryStr.equals(hideDimEntryStrNew)){
            return true;
        }
        //默认视角成员
        String viewPointMembEntryStr = SerializationUtils.toJsonString(templateModel.getViewpointmembentry());
        String viewPointMembEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getViewpointmembentry());
        if (!viewPointMembEntryStr.equals(viewPointMembEntryStrNew)){
            return true;
        }
        //私有属性
        String pageMembPropEntryStr = SerializationUtils.toJsonString(templateModel.getPagemembpropentry());
        String pageMembPropEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getPagemembpropentry());
        if (!pageMembPropEntryStr.equals(pageMembPropEntryStrNew)){
            return true;
        }
        //表头区域
        String headAreaSettingStr = SerializationUtils.toJsonString(templateModel.getHeadAreaSetting());
        String headAreaSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getHeadAreaSetting());
        if (!headAreaSettingStr.equals(headAreaSettingStrNew)){
            return true;
        }
        //模型id
        long modelId = templateModel.getModelId();
        long modelIdNew = templateModelNew.getModelId();
        if (modelId != modelIdNew){
            return true;
        }
        return false;
    }

    /**
     * 刷新方案下拉框并选中指定方案
     */
    private void setSelectSchemeCombo(String selectNumber){
        // Rebuilds the combo from all schemes of the current target, model and dataset, the
        // default scheme included.
        DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);
        List<ComboItem> items = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects){
                String number = dynamicObject.getString("number");
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dynamicObject.getString("name")));
                item.setValue(number);
                items.add(item);
            }
            // The selected value is set only when at least one scheme exists; with none, the combo
            // is emptied and its value is left as it was.
            this.getModel().setValue("selectscheme", selectNumber);
        }
        ComboEdit comboEdit = this.getControl("selectscheme");
        comboEdit.setComboItems(items);
    }

    /**
     * Schemes are scoped by target, model and dataset and come back ordered by number ascending;
     * every caller shown passes true, so the scheme numbered default stays in the result.
     */
    private DynamicObjectCollection queryTarRptScheme(boolean defaultFlag){
        QFilter qFilter_target = new QFilter("targetid", "=", IDUtils.toLong(this.getPkIdFromTargetData()));
        QFilter qFilter_model = new QFilter("model", "=", this.getModelId());
        QFilter qFilter_dataset = new QFilter("dataset", "=", this.getDataSetId());
        if(BooleanUtils.isFalse(defaultFlag)){
            qFilter_dataset.and(new QFilter("number","!=","default"));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_reportscheme",
                "id,name,number,data", new QFilter[]{qFilter_target, qFilter_model, qFilter_dataset},"number asc");
        return dynamicObjects;
    }

    /**
     * Same scope as queryTarRptScheme plus an exact number; this also loads modifier and
     * modifytime, which the list query leaves out.
     */
    private DynamicObject queryOneTarRptScheme(String number){
        QFilter qFilter0 = new QFilter("number", "=", number);
        QFilter qFilter_target = new QFilter("targetid", "=", IDUtils.toLong(this.getPkIdFromTargetData()));
        QFilter qFilter_model = new QFilter("model", "=", this.getModelId());
        QFilter qFilter_dataset = new QFilter("dataset", "=", this.getDataSetId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportscheme",
                "id,name,number,data,modifier,modifytime", new QFilter[]{qFilter0, qFilter_target, qFilter_model, qFilter_dataset});
        return dynamicObject;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        String tab = (String) getCache("cache_tab");
        switch (key) {
            case "modelclick": // 选择模型
                modelCallBack(evt);
                break;
            case "catalog_close": // 目录管理平台关闭回调
                this.reportCatalogCallBack(evt);
                break;
            case "interest_close": // 我的关注
                if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success"))
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("关注成功！", "ReportQueryProcess_1" ,"epm-eb-formplugin",new Object[0]));
                // The tree is refreshed on every close of this dialog, whether or not it reported
                // success, except while the dimension-set tab is active.
                if(!tab.equalsIgnoreCase("tab_dimset"))
                    this.clickRefresh(); // tree 刷新
                break;
            case "baseinfo_close": // 修改基本信息
                if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success"))
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("基本信息修改成功！", "ReportQueryProcess_2" ,"epm-eb-formplugin",new Object[0]));
                // Refreshes even when no success value comes back.
                this.clickRefresh(); // tree 刷新
                break;
            case "btn_schemesaveas":
                if(evt.getReturnData()!=null){
                    String schemeNumber = (String)evt.getReturnData();
                    setSelectSchemeCombo(schemeNumber);
                    this.getView().showSuccessNotification(ResManager.loadKDString("另存方案成功","ReportQueryProcess_68",
                            "epm-eb-formplugin",new Object[0]));
                }
                break;
            case "eb_rptquerydesigner_list":
                if(evt.getReturnData()!=null) {
                    // The designer list returns the template model as a Base64-serialized JSON
                    // string. The dimension panel is shown again even when nothing is returned.
                    String templateCache = (String) SerializationUtils.deSerializeFromBase64(evt.getReturnData().toString());
                    ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateCache);
                    afterGetTemplateModel(templateModel);
                }
                setShowDimPanel(true);
                break;
            case "eb_querysetting":
                if(evt.getReturnData()!=null) {
                    // The returned ShareSettingDto is passed on as JSON.
                    ShareSettingDto shareSettingDto = (ShareSettingDto) SerializationUtils.deSerializeFromBase64(evt.getReturnData().toString());
                    updateDimPanelVisible(SerializationUtils.toJsonString(shareSettingDto));
                }
                break;
            case "eb_rptquerydesigner":
                setShowDimPanel(true);
                // The cached model is shown in the designer again only if the designer was opened
                // for the node that is still current; otherwise only the dimension panel is
                // restored.
                if (Objects.equals(getCache("cache_designer_node_id"), getCurrentNodeId())) {
                    String templateModelCache = (String)getCache("TemplateModel");
                    ITemplateModel itemplateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
                    this.showInContainerDesigner(itemplateModel,false);
                }
                break;
        }
    }
    /**
     * 缓存查询设置并通知设计器更新维度面板显示
     */
    private void updateDimPanelVisible(String querySetting) {
        CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", "updateDimPanelVisible",
                new Object[]{querySetting});
        // The setting is cached under a key suffixed with the current report query id, so each
        // query keeps its own; the cache is written before the designer is notified.
        setCache("querysetting"+getCache("reportqueryid"), querySetting);
        sendMsg(this.getView(), commandParam);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxEvt) {
        super.confirmCallBack(msgBoxEvt);
        String callBackId = msgBoxEvt.getCallBackId();
        if (callBackId.equals("delete_reportcatalog_comfirm")) { // 删除按钮回调
            this.delRptCatalogConfirmCallBack(msgBoxEvt);
        } else if (callBackId.equals("uninterest_comfirm")) {// 取消关注
            this.uninterestConfirmCallBack(msgBoxEvt);
        } else if (callBackId.equals("btn_exit1") && msgBoxEvt.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().close();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        String key = e.getEventArgs();
        // The event argument is the key of the tab to close.
        if ("closeTab".equals(name)) {
            closeTab(key);
        }
    }

    private void closeTab(String key) {
        // An empty key, or a tab set that is already empty, leaves everything unchanged.
        if (key == null || key.isEmpty()) return;
        // 拿对应的tab
        String tabKey = getCache("cache_tab");
        TabManager tabManager = this.getTabManager(tabKey);
        if (tabManager.getTabCount() == 0) {
            return ;
        }
        // The tab is released from the manager before the client closes it, so the count checked
        // below already excludes it.
        tabManager.releaseTabByKey(key);
        // 关闭指定的页签
        getView().executeClientCommand("closeTab", new Object[]{key});
        // With the last tab gone, the root node becomes the current node, the left panel is shown
        // again and the tree refreshes. If no root is cached, the method returns before the tab
        // manager is cached again.
        if (tabManager.getTabCount() == 0) {
            TreeNode cacheTreeNode = this.getCacheTreeNode();
            if (cacheTreeNode == null) return;
            String curNodeCacheName = this.getCurNodeCacheName();
            this.setCache(curNodeCacheName, cacheTreeNode.getId()); // 存根节点
            this.switchShowLeftPanel(true);
            this.clickRefresh();
        } else {
            // 选中第一个页签
            TabInfo firstTabInfo = tabManager.getFirstTabInfo();
            // Selecting the tab alone does not load its content; the simulated tree click focuses
            // the node and loads it.
            if (firstTabInfo != null) {
                tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                // 加点击事件
                this.fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
            }
        }
        // 缓存页签
        this.cacheTabManager(tabKey);
    }


    public String getSpreadKey() {
        return "report";
    }

    public String getModelSign() {
        return "model";
    }

    /**
     * Processes are created on first use and reused; every call sets the current report id, task
     * process id and view again and reinitializes. Dynamic reports with isReport "1" use
     * DynamicReportProcess, other dynamic types DynamicTemplateProcess, EBFIX uses
     * FixReportProcess, and any other type gets a ReportQuerySpreadAction service instead.
     */
    private void initReportPlugin(String reporttype, String isReport) {
        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
        // The custom parameter must be a Long or absent; any other type fails the cast.
        Long taskProId = (Long)this.getView().getFormShowParameter().getCustomParam("taskprocessid");
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            if ("1".equals(isReport)) {
                if (this.dynamicReportProcess == null) {
                    this.dynamicReportProcess = new DynamicReportProcess();
                    this.dynamicReportProcess.setNeedCheckPerm(false);//设计态不校验
                }
                setReportBizRules(dynamicReportProcess);
                this.dynamicReportProcess.setTaskProcessId(taskProId);
                this.dynamicReportProcess.setProcessId(reportProcessId);
                this.dynamicReportProcess.setView(this.getView());
                this.dynamicReportProcess.initialize();
            } else {
                if (this.dynamicTemplateProcess == null) {
                    this.dynamicTemplateProcess = new DynamicTemplateProcess();
                }
                this.dynamicTemplateProcess.setSpreadKey(this.getSpreadKey());
                this.dynamicTemplateProcess.setView(this.getView());
                this.dynamicTemplateProcess.initialize();
            }
        }
        else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)){
            if (this.fixReportProcess == null) {
                this.fixReportProcess = new FixReportProcess();
            }
            setReportBizRules(fixReportProcess);
            this.fixReportProcess.setProcessId(reportProcessId);
            this.fixReportProcess.setTaskProcessId(taskProId);
            this.fixReportProcess.setView(this.getView());
            this.fixReportProcess.initialize();
        }
        else {
            this.getView().addService(ISpreadAction.class, new ReportQuerySpreadAction(this));
        }

    }

    /**
     * 设置校验规则参数，取自页面缓存
     */
    private void setReportBizRules(AbstractReportPlugin reportPlugin) {
        // Rules are applied only when the cache holds a non-empty value and a plugin is given;
        // otherwise the plugin keeps the rules it already had.
        if (!StringUtils.isEmpty(this.getCache("cache_bizRule_query")) && reportPlugin != null) {
            Set<Long> bizRuleIds = SerializationUtils.fromJsonString(this.getCache("cache_bizRule_query"), Set.class);
            reportPlugin.setBizRules(bizRuleIds);
        }
    }

    private void addTabListeners() {
        // The report tab control may be absent, unlike tabap below.
        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::tabReportSelected);
        }
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent arg0) {
                // 清除报表类型缓存
                clearCache("templatetype");
                clearCache("isreport");
                String tab = arg0.getTabKey();
                // cache_tab is written before the visibility, report-tab and refresh steps, so
                // reads of it in those steps see the newly selected tab.
                setCache("cache_tab", tab);
                setVisiAndDropByTab(tab);// 根据不同页签，控制右侧页面panel的显示
                refreReportTab(tab);
                clickRefresh();
            }
        });
    }

    private void tabReportSelected(TabSelectEvent tabSelectEvent) {
        String curCacheNodeKey = this.getCurNodeCacheName();
        String nodeId = (String) getCache(curCacheNodeKey);
        // Report tab keys are tree node ids; a click is fired only when the selected tab is not
        // the current node, so the node already shown is not loaded again.
        if (!nodeId.equalsIgnoreCase(tabSelectEvent.getTabKey())) {
            // 加点击事件
            this.fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());
        }
    }

    // 触发页签的点击事件
    private void fireClickTreeNodeAndFocus(String tabRepKey) {
        TreeView treeview = this.getControl("treeviewap");
        TreeNode root = this.getCacheTreeNode();
        if (root == null) return;
        // The lookup searches to a depth of 20; when the node is not found, nothing is focused or
        // clicked.
        TreeNode currentNode = root.getTreeNode(tabRepKey, 20);
        if (currentNode != null) {
            treeview.focusNode(currentNode);// 显示当前节点
            // 手动触发树节点点击事件
            TreeNodeEvent event = new TreeNodeEvent("", "", tabRepKey);
            clickTreeNode(event);
        }
    }

    private void addTreeNodeListeners() {
        TreeView tree = this.getControl("treeviewap");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                clickTreeNode(evt);
            }
        });
    }

    /**
     * 目录树 搜索
     */
    private void addTreeSearchListeners() {
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                // The emptiness check runs before trimming, so whitespace-only text is searched as
                // an empty string; the text is lower-cased and trimmed before the search.
                if ((event.getText() != null) && (!"".equals(event.getText()))) {
                    String tabKey = (String)getCache("cache_tab");
                    // Each tab keeps its tree under its own cache name.
                    String treeNodeName = getTreeNodeCacheName(tabKey);
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam("treeviewap", treeNodeName));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "ReportQueryProcess_4" ,"epm-eb-formplugin",new Object[0]));
                }
            }
        });
    }


    private void initData(Long modelId, String tabKey) {
        Tab tab = (Tab)this.getControl("tabap");
        // An empty tab key falls back to the dimension-set tab.
        if(StringUtils.isEmpty(tabKey)){
            tabKey = "tab_dimset";
        }

        tab.activeTab(tabKey);
        this.setCache("cache_tab", tabKey);
        // A null model id is cached as the text "null".
        this.setCache("KEY_MODEL_ID", String.valueOf(modelId));
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", modelId, "id,number,name");
        // Only id, number and name are loaded, which is enough for the model label.
        getModel().getDataEntity().set("model", modelObj);
        updateModelLables();
    }

    private void initShowPanelStatus() {
        this.getView().setVisible(false, new String[]{"reportpanel", "templatelistpanelap", "accountpanel", "myinterestpanel", "myreportlistpanel"});
    }

    private void updateModelLables() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        // Nothing changes when no model is set.
        if (modelDy != null) {
            String modelname = modelDy.getString("name");
            setModelLabel(modelname);
        }
    }

}
