package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 即席查询主页面
 */
public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener, // 树节点单击
        HyperLinkClickListener, // 超链接单击
        EbMembPerm, // 权限控制
        SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

    /* 日志 */
    private static final Log log = LogFactory.getLog(ReportQueryProcess.class);

    /** 页面参数 **/
    // 缓存打开的tab页key
    public static final String CACHE_TAB = "cache_tab";
    // 缓存变动基础数据
    public static final String CACHE_VARBASE = "varbaseforeb";
    // 缓存模型Id
    public static final String CACHE_MODEL = "KEY_MODEL_ID";
    // 缓存模板类型(动态、固定)
    public static final String CACHE_TEMPLATETYPE = "templatetype";
    // 缓存树对应的数据集
    public static final String CACHE_DATASET = "dataset";
    // 缓存是否查询报表：是为true、否为false
    public static final String CACHE_ISREPORT = "isreport";
    public static final String CACHE_F7KEY_DIM_MAP = "cache_f7key_dim_map";

    // 缓存行、列维度内容隐藏
    public static final String CACHE_DIMCONTENT_VISIABLE = "cache_dimcontent_visiable";

    // 缓存所有维度
    public static final String CACHE_ALLDIMS = "cache_alldims";

    // 缓存业务模型维度
    public static final String CACHE_BIZMODLE_DIMS = "cache_BizModel_dims";

    // 缓存树 锁定解锁
    public static final String CACHE_LOCKLEFTTREE = "cache_lockLeftTree";

    // 缓存左树可见
    public static final String CACHE_LEFTTREE_VISIABLE = "cache_LeftTree_visiable";

    // 动态模板
    public static final String CACHE_TEMPLATE_MODEL = "TemplateModel";

    // 缓存业务规则id
    public static final String CACHE_BIZRULEIDS_QUERY = "cache_bizRule_query";

    // 存储即席查询Id
    public static final String CACHE_REPORTQUERY = "reportqueryid";
    // 缓存已选择的我的报告共享
    public static final String CACHE_SELECTSHEAR = "selectedShares";

    // 缓存更改过的报表
    public static final String CACHE_TAR_ = "cache_tar_";
    public static final String CACHE_TAR_SCHEME_FIRST = "cache_tar_scheme_first";


    //会计科目
    public static final String ACCOUNTDIM = "ACCOUNTDIM";
    /** 控件key **/
    // 模型
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    private static final String KEY_EBF7_ = "ebf7_";
    private static final String KEY_USERDEFINED_F7_PREFIX = "customize";
    private static final String KEY_METRIC = "metric";
    private static final String KEY_METRIC_POSITION = "ebf7_metric_position";
    private static final String KEY_METRIGROUPFIELD = "metrigroupfield";

    public static final String SELECT_SHARE_USER = "selectshareuser";

    /** 回调参数 **/
    private static final String CALLBACK_MODELCLICK = "modelclick";
    private static final String CALLBACK_CATALOG_CLOSE = "catalog_close";
    private static final String CALLBACK_INTEREST_CLOSE = "interest_close";
    private static final String CALLBACK_BASEINFO_CLOSE = "baseinfo_close";
    // 删除报表目录确认
    private static final String CALLBACK_DELETE_REPORTCATALOG_COMFIRM = "delete_reportcatalog_comfirm";
    // 取消关注
    private static final String CALLBACK_UNINTEREST_COMFIRM = "uninterest_comfirm";
    // 取消分享我的报表
    private static final String CALLBACK_SELECTSHARE_COMFIRM = "selectShares_confirm";


    private DynamicReportProcess dynamicReportProcess = null;
    private DynamicTemplateProcess dynamicTemplateProcess = null;
    private FixReportProcess fixReportProcess = null;
    private TabManager tabManager = null;


    /** 页面面板key **/
    // 页面维度
    private static final String PAGEPANEL_PARENT = "pagedimpanel1";
    private static final String PAGEPANEL_PREFIX = "pagedim";
    private static final String PAGEPANEL = "pagedimpanel";
    // 行维度
    private static final String ROWPANEL_PARENT = "rowdimpanel1";
    private static final String ROWPANEL_PREFIX = "rowdim";
    private static final String ROWPANEL = "rowdimpanel";
    // 列维度
    private static final String COLPANEL_PARENT = "coldimpanel1";
    private static final String COLPANEL_PREFIX = "coldim";
    private static final String COLPANEL = "coldimpanel";
    // 指标
    private static final String METRICPANEL_PREFIX = "metricdim";
    private static final String METRICPANEL = "metricdimpanel1";
    private static final String ALL = "allPoint";

    // 所有的维度
    private List<IDimension> allDims = new ArrayList<>(16);

    private EntityMetadata entityMeta = null;

    private static final int MAXLEVEL = 20;

    private static final String CACHE_MYREPORT_FIRSTLOAD = "myReportFirstLoad"; // 首次加载我的报表
    private static final String SCHEME = "scheme";// 方案
    private static final String RECORD = "record";// 记录
    private static final String DEFAULT = "default";// 默认
    private boolean checkErrorDisplayed = true;

    private SpreadContainer spreadInvoker;
    private IModelCacheHelper modelCacheHelper;

    /**
     * Runs on every request, so the spread wrapper and the report plugin are rebuilt from page
     * cache each time. The opening source is checked in a fixed order: a message-center tab first,
     * then target data, then the model check. Each earlier branch returns before the later ones
     * run.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The spread wrapper is bound to this view's spread key. The expand and collapse row
        // actions below act through it.
        spreadInvoker = new SpreadContainer(this.getView(), this.getSpreadKey());
        // 按缓存的模板类型初始化报表插件
        String curRepType = this.getCache(CACHE_TEMPLATETYPE);
        String isReport = this.getCache(CACHE_ISREPORT);

        // The cached template type and report flag may both be null on first open, before anything
        // has been cached.
        initReportPlugin(curRepType, isReport);

        // 消息中心点开的标签页
        String listShowParameter = getPkIdFromMessCenter();
        if (StringUtils.isNotEmpty(listShowParameter)) {
            // A tab opened from the message center only makes that tab visible. No model id or
            // plugin name is cached on this path.
            tabVisible(listShowParameter);
            return;
        }
        String tarPkId = getPkIdFromTargetData();
        if (StringUtils.isNotEmpty(tarPkId)) {
            // 从目标数据打开时隐藏模型选择,并缓存页面传入的模型
            this.getView().setVisible(false, "modelswitch");
            String modelId = getFromPageModelId();
            this.setCache(KEY_MODEL_ID, modelId);
            return;
        }

        // If no model id comes back, nothing is cached. That includes thisPluginNameKey below.
        Long modelIdStr = this.alertWarn(false);
        if (IDUtils.isNull(modelIdStr)) {
            return;
        }
        this.setCache(KEY_MODEL_ID, String.valueOf(modelIdStr));
        // This is only set on the normal path, never for message-center or target-data openings.
        this.setCache("thisPluginNameKey", getClass().getName());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> clickCtrKeys =
                new ArrayList<>(Arrays.asList("expand_all", "shrink_all", "expand_current", "shrink_current",
                        "btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down", "searchbefore", "searchnext",
                        "modelswitch", "btn_ok", "btn_cancel", "btn_show", "treepanelswitch", "treepanelswitchrpt",
                        KEY_METRIC_POSITION, "lockicon", "unlockicon", "designer_float", "designer_switchlist",
                        "designer_ok", "designer_cancel"));
        // Every key here reaches click(). The toolbar and float menu items go through itemClick()
        // instead.
        this.addClickListeners(clickCtrKeys.toArray(new String[clickCtrKeys.size()]));

        this.addItemClickListeners("tbmain", "floatmenuap");

        this.addTabListeners();

        this.addTreeNodeListeners();

        this.addTreeSearchListeners();

        this.addListPanelListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // alertWarn runs before the early returns below. Its model id is only used by initData on
        // the normal path.
        Long modelId = this.alertWarn(true);
        // 设置模型参数， 设置维度参数
        this.setModelFilter();
        // 设置维度面板status
        initShowPanelStatus();

        // 消息中心查看共享
        String listShowParameter = getPkIdFromMessCenter();
        if (StringUtils.isNotEmpty(listShowParameter)) {
            shareShow(listShowParameter);
            return;
        }

        // 目标传递查询报表
        String tarPkId = getPkIdFromTargetData();
        if (StringUtils.isNotEmpty(tarPkId)) {
            // The target-data path hides the save-as and scheme selectors but keeps the template
            // list panel. The normal path below hides all three.
            getView().setVisible(false, "btn_schemesaveas", "selectscheme");
            targetDataShow();
            return;
        }

        // 隐藏方案列表
        getView().setVisible(false, "templatelistpanelap", "btn_schemesaveas", "selectscheme");

        String tabKey = (String) getView().getFormShowParameter().getCustomParam("tabkey");
        // The left tree is locked and shown before initData, so the initial data loads with the
        // tree in that state.
        lockunlockLeftTree("lockicon");
        switchShowLeftPanel(true);
        initData(modelId, tabKey);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // This is not exclusive with the scheme check below; both conditions are tested for every
        // change.
        if (key.startsWith(KEY_EBF7_)) {
            // 动态维度模板关联f7的联动改变
            setHiddenDimControl(e);
        }

        if (key.equals("selectscheme")) {
            // 切换方案
            String selectScheme = (String) getModel().getValue("selectscheme");

            // A missing scheme or a scheme with empty data only shows a tip. In both cases the
            // cached template model is left as it was.
            DynamicObject dynamicObject = queryOneTarRptScheme(selectScheme);
            if (dynamicObject == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择方案", "ReportQueryProcess_70", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String data = dynamicObject.getString("data");
            if (StringUtils.isEmpty(data)) {
                getView().showTipNotification(ResManager.loadKDString("该方案无页面维度、行维度、列维度等设置", "ReportQueryProcess_66", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The selected scheme's stored layout replaces the cached template model before the
            // designer is shown again.
            setCache(CACHE_TEMPLATE_MODEL, data);
            this.showInContainerDesigner(null, false);
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The current tab is read on every click. The derived tree node name is only used by the
        // two search cases.
        String tabKey = this.getCache(CACHE_TAB);
        String treeNodeName = getTreeNodeCacheName(tabKey);

        switch (key) {
            case "btn_addnew":
                newReportCatalog(true);
                break;
            case "btn_delete":
                deleteReportCatalog();
                break;
            case "btn_modify":
                newReportCatalog(false);
                break;
            case "btn_up":
            case "btn_down":
                downAndUpMember(key);
                break;
            case "searchbefore": // 搜索向左
                TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
                        "treeviewap", treeNodeName, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext": // 搜索向右
                TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
                        "treeviewap", treeNodeName, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "modelswitch":
                this.showModelForm();
                break;
            case "expand_all": // 全部展开
                // Expanding and collapsing work from the root node kept in cache, not from the
                // control's current selection.
                TreeNode root = this.getCacheTreeNode();
                TreeView tree = getControl("treeviewap");
                ReportQueryHelper.spreadAll(tree, root);
                break;
            case "shrink_all": // 全部收起
                root = this.getCacheTreeNode();
                tree = getControl("treeviewap");
                ReportQueryHelper.collapseAll(tree, root);
                break;
            case "expand_current": // 展开子级
                tree = getControl("treeviewap");
                root = this.getCacheTreeNode();
                ReportQueryHelper.expandCurrentNode(tree, root, this.getView());
                break;
            case "shrink_current": // 收缩子级
                tree = getControl("treeviewap");
                root = this.getCacheTreeNode();
                ReportQueryHelper.shrinkCurrentNode(tree, root, this.getView());
                break;
            case "btn_show":
                setShowDimPanel();
                break;
            case "treepanelswitchrpt":
                switchShowLeftPanel(true);
                break;
            case "lockicon"://锁定
            case "unlockicon"://解锁
                lockunlockLeftTree(key);
                break;
            case "designer_float":
                toOpenFloatDesigner();
                break;
            case "designer_switchlist":
                checkBeforeOperation("openDesignerListPage");
                break;
            case "treepanelswitch"://页面显示/隐藏左树切换
                switchShowLeftPanel(false);
                break;
            case "designer_cancel":
                checkBeforeOperation("designer_cancel");
                break;
            case "designer_ok":
                checkBeforeOperation("designer_ok");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "modelswitch":
                this.showModelForm();
                break;
            case "btn_interest":
                checkBeforeOperation("checkBeforeInterst");
                break;
            case "btn_uninterest":
                clickUnInterest();
                break;
            case "btn_saveasinterest":
                checkBeforeOperation("checkBeforeSaveInterest");
                break;
            // 基础信息
            case "btn_baseinfo":
                this.openRptQueryInfo(CALLBACK_BASEINFO_CLOSE, "edit");
                break;
            // 单位
            case "btn_unit0":
            // Each unit item updates the sheet first and then caches the chosen item key.
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                this.dataUnitChange(itemKey);
                this.getOrCacheUnit(itemKey);
                break;
            // 隐藏空行
            case "btn_hideemptyrow":
                // The cached flag is "1" when empty rows are hidden and "0" when they are shown.
                // Columns use the same convention.
                this.hideShowEmptyRows(false);
                getOrCacheHideEmptyRow("1");
                break;
            // 显示空行
            case "btn_showemptyrow":
                this.hideShowEmptyRows(true);
                getOrCacheHideEmptyRow("0");
                break;
            // 隐藏空列
            case "btn_hideemptycol":
                this.hideShowEmptyCols(false);
                getOrCacheHideEmptyCol("1");
                break;
            // 显示空列
            case "btn_showemptycol":
                this.hideShowEmptyCols(true);
                getOrCacheHideEmptyCol("0");
                break;
            // 刷新
            case "btn_refresh":
                this.clickRefresh();
                break;
            // 报表/分享
            case "btn_share":
                // When the current tab is not a report tab, share does nothing and shows no
                // message.
                if (judgeIsReportTap()) {
                    checkBeforeOperation("checkBeforeShare");
                }

                break;
            // 隐藏显示维度指标
            case "floatmenuitemap":
                setShowDimPanel();
                break;
            // 分享记录
            case "btn_sharerecord":
                this.showShareRepordList();
                break;
            // 导出数据
            case "exportdata":
                this.beginExport();
                break;
            //保存为报表
            case "btn_schemesaveas":
                checkBeforeOperation("checkExistRptTarScheme");
                break;
            case "show_dimname":// 维度显示名称
            case "show_dimnumber":// 维度显示编号
            case "show_dimnamenumber":// 维度显示名称+编号
            case "btn_showsimname": // 维度显示简名
            case "btn_showsimnamenum": // 维度显示简名编码
                // When no dynamic report plugin exists, these display items are ignored and the
                // member show type is not cached.
                if (dynamicReportProcess != null) {
                    dynamicReportProcess.itemClick(evt);
                    dynamicReportProcess.autoFitCols(true);
                    getOrCacheMemberShowType(itemKey);
                }
                break;
            case "btn_querysetting":
                toOpenQuerySetting();
                break;
            case "btn_close":
                closeTab(getCurrentNodeId());
                break;
            case "btn_exit1":
                // The item key doubles as the confirm callback id, so the answer comes back under
                // "btn_exit1".
                this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出即席查询？", "ReportQueryProcess_71", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            case "btn_expendrow":
                expendRow();
                // An absent isShrink entry means rows are expanded. The entry is only present, as
                // "true", after a shrink.
                getPageCache().remove("isShrink");
                break;
            case "btn_shrinkrow":
                shrinRow();
                getPageCache().put("isShrink","true");
                break;
            default:
                super.itemClick(evt);
                break;
        }
    }

    /**
     * 行展开
     */
    private void expendRow(){
        // This differs from shrinRow only in the second argument, true here and false there.
        spreadInvoker.expandRowOrColOutlines(10, true, 0, true);
    }

    /**
     * 行收缩
     */
    private void shrinRow(){
        spreadInvoker.expandRowOrColOutlines(10, false, 0, true);
    }


    /**
     * 确认提示框
     **/
    protected void showConfirm(String msg, String callBackId) {
        // The callback id passed in is how the Yes/No answer is routed back to this plugin.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * 展示过滤条件
     **/
    private void toOpenQuerySetting() {
        String cache_templateModel = this.getCache(CACHE_TEMPLATE_MODEL);
        // Only a null cache value throws. An empty string passes this check and goes to the
        // parser.
        if (cache_templateModel == null) {
            throw new KDBizException(ResManager.loadKDString("获取templateModel失败！", "", "", new Object[0]));
        }

        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(cache_templateModel);
        openQuerySettingPage(templateModel, true);
    }

    /**
     * 维度设置、我的收藏页签下交由设计器页面校验，其他页签刷新模板
     */
    private void checkBeforeOperation(String key) {
        String tab = this.getCache(CACHE_TAB);
        // On the dimension-setting and my-interest tabs, the operation key is sent as a command to
        // the designer page, which does the checking. On every other tab the key is ignored and
        // the template model is refreshed instead.
        if (tab.equalsIgnoreCase("tab_dimset") || tab.equalsIgnoreCase("tab_myinterest")) {
            CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", key, new Object[]{});
            this.sendMsg(getView(), commandParam);
        } else {
            refreshTemplateModel();
        }
    }

    /**
     * 打开方案(报表)编辑页面
     */
    private void openReportQuerySchemeEditPage() {
        // tarPkId is passed even when the page was not opened from target data, so it may be
        // empty.
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", this.getModelId());
        params.put("TemplateModel", this.getCache(CACHE_TEMPLATE_MODEL));
        params.put("dataset", this.getDataSetId());
        params.put("tarPkId", this.getPkIdFromTargetData());

        final BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_reportscheme");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("报表方案", "ReportQueryProcess_67", "epm-eb-formplugin", new Object[0]));

        // The scheme form always opens modally as a new record.
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // Closing the form comes back under "btn_schemesaveas", the same key as the save-as
        // toolbar item.
        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_schemesaveas");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 保存默认报表方案
     */
    private void saveDefaultRptTarScheme() {
        // Every call saves a new row with a freshly generated global id and the number "default".
        // Calling it twice therefore stores two default schemes.
        DynamicObjectCollection saveDatas = new DynamicObjectCollection();
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_reportscheme");
        scheme.set("number", DEFAULT);
        scheme.set("name", ResManager.loadKDString("默认方案", "ReportQueryProcess_64", "epm-eb-formplugin", new Object[0]));
        long schemeId = GlobalIdUtil.genGlobalLongId();
        scheme.set("id", Long.valueOf(schemeId));
        long dataSetId = this.getDataSetId();
        scheme.set("dataset", Long.valueOf(dataSetId));
        // The scheme stores whatever template model is cached at the time of the call, and that
        // may be null.
        scheme.set("data", this.getCache(CACHE_TEMPLATE_MODEL));
        scheme.set("model", this.getModelId());
        // The target id links the default scheme to the target data the page was opened from.
        scheme.set("targetid", this.getPkIdFromTargetData());
        scheme.set("creator", UserUtils.getUserId());
        scheme.set("createtime", TimeServiceHelper.now());
        scheme.set("modifier", UserUtils.getUserId());
        scheme.set("modifytime", TimeServiceHelper.now());
        saveDatas.add(scheme);
        // One scheme is always added just above, so the save always runs.
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
    }

}
