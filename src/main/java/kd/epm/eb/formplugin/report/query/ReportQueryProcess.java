/*
 * Drives the ad-hoc report query page. It has a left catalog tree per outer tab: datasets on
 * "tab_dimset" and followed or shared reports on "tab_myinterest". A strip of closable report tabs
 * is tracked by TabManager, and an embedded designer form sends operations back through dealMsg.
 * Plugin fields do not survive between requests, so nearly all state lives in the page cache under
 * fixed keys or tab-derived keys such as "<tab>_tree", "<tab>_nodeid" and "<tab>_tabManager", and
 * initialize rebuilds the matching report plugin every time. A tree click clears per-report cache
 * and shows either a bill list or the designer, whose returned template model is loaded into
 * DynamicReportProcess or FixReportProcess.
 */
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
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateFactory;
import com.google.common.collect.Lists;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.StyleCss;
import kd.bos.orm.ORM;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import java.util.Iterator;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import java.util.HashSet;
import java.util.LinkedHashSet;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import java.lang.reflect.InvocationTargetException;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.SpreadEvent;
import org.apache.commons.beanutils.MethodUtils;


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
    /**
     * Cache key for the Java-serialized map from generated F7 control keys to dimension numbers;
     * getAllF7Map fills it, and clickTreeNode and modelCallBack clear it so it is rebuilt for the
     * next dataset or model.
     */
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
    /**
     * Set by targetDataShow when a target scheme opens; clickTreeNode reads it to collapse the
     * left tree on that first synthetic click, then removes it so later synthetic clicks leave the
     * tree alone.
     */
    public static final String CACHE_TAR_SCHEME_FIRST = "cache_tar_scheme_first";


    //会计科目
    public static final String ACCOUNTDIM = "ACCOUNTDIM";
    /** 控件key **/
    // 模型
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Shared prefix of every dimension F7 control key; propertyChanged sends any field whose name
     * starts with it to setHiddenDimControl.
     */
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


    /**
     * Report plugins are created lazily by initReportPlugin from the cached template type and are
     * rebuilt on every request. ReportQuerySpreadAction forwards spread calls to whichever one is
     * non-null, checking the dynamic report plugin first.
     */
    private DynamicReportProcess dynamicReportProcess = null;
    private DynamicTemplateProcess dynamicTemplateProcess = null;
    private FixReportProcess fixReportProcess = null;
    /**
     * Per-request memo filled by getTabManager from "<tab>_tabManager". The first call in a
     * request decides which tab's cached manager is loaded, and cacheTabManager writes this same
     * instance back under whatever tab key it is given.
     */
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

    /**
     * Depth limit passed to TreeNode.getTreeNode when a report tab key is looked up in the cached
     * tree; the other lookups in this class pass 10.
     */
    private static final int MAXLEVEL = 20;

    /**
     * isFirstLoadMyReport reads this key and treats every value other than "0", including no
     * value, as "not loaded yet".
     */
    private static final String CACHE_MYREPORT_FIRSTLOAD = "myReportFirstLoad"; // 首次加载我的报表
    private static final String SCHEME = "scheme";// 方案
    private static final String RECORD = "record";// 记录
    private static final String DEFAULT = "default";// 默认
    /**
     * alertWarn sets this before each getModelId call. getModelId shows the "no model" tip only
     * while it is true, then clears it, so the tip appears at most once per plugin instance.
     */
    private boolean checkErrorDisplayed = true;

    /**
     * Spread wrapper for the "report" control; expendRow, shrinRow and both report-loading paths
     * use it to open or close row outline groups.
     */
    private SpreadContainer spreadInvoker;
    /**
     * Built on first use by getModelCacheHelper for the model id current at that moment; nothing
     * resets it when the model is switched later in the same request.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Runs on every request before other events. It first recreates the report plugin that matches
     * the cached template type and report flag, because plugin fields are lost between requests.
     * It then resolves the model id in one of three ways. A message-centre open takes it from the
     * "pkId" parameter. A target-data open takes the passed-in model and hides model switching.
     * Otherwise getModelId is called with its tip suppressed.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The key returned by getSpreadKey is "report", the same control that the report plugins
        // and every later SpreadContainer in this class address.
        spreadInvoker = new SpreadContainer(this.getView(), this.getSpreadKey());
        // 按缓存的模板类型初始化报表插件
        String curRepType = this.getCache(CACHE_TEMPLATETYPE);
        String isReport = this.getCache(CACHE_ISREPORT);

        initReportPlugin(curRepType, isReport);

        // 消息中心点开的标签页
        String listShowParameter = getPkIdFromMessCenter();
        // For message-centre opens, tabVisible caches only the first "/"-separated segment as the
        // model id and hides model and scheme controls; afterCreateNewData does the rest through
        // shareShow.
        if (StringUtils.isNotEmpty(listShowParameter)) {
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

        // The tip is suppressed here because afterCreateNewData calls alertWarn(true) on the first
        // request and shows it there once.
        Long modelIdStr = this.alertWarn(false);
        if (IDUtils.isNull(modelIdStr)) {
            return;
        }
        this.setCache(KEY_MODEL_ID, String.valueOf(modelIdStr));
        this.setCache("thisPluginNameKey", getClass().getName());
    }

    /**
     * Registers button clicks, toolbar item clicks on "tbmain" and "floatmenuap", the two tab
     * containers, tree clicks, tree search, and bill-list hyperlink and filter events. The button
     * keys listed here must match the cases handled in click, or those buttons do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> clickCtrKeys =
                new ArrayList<>(Arrays.asList("expand_all", "shrink_all", "expand_current", "shrink_current",
                        "btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down", "searchbefore", "searchnext",
                        "modelswitch", "btn_ok", "btn_cancel", "btn_show", "treepanelswitch", "treepanelswitchrpt",
                        KEY_METRIC_POSITION, "lockicon", "unlockicon", "designer_float", "designer_switchlist",
                        "designer_ok", "designer_cancel"));
        this.addClickListeners(clickCtrKeys.toArray(new String[clickCtrKeys.size()]));

        this.addItemClickListeners("tbmain", "floatmenuap");

        this.addTabListeners();

        this.addTreeNodeListeners();

        this.addTreeSearchListeners();

        this.addListPanelListener();
    }

    /**
     * Runs once when the page is created. It resolves the model with the tip enabled, filters the
     * model F7, and hides every right-hand panel. It then takes one of three paths: a share opened
     * from the message centre, target data, or a normal start that activates the requested or
     * default tab and opens the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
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
            getView().setVisible(false, "btn_schemesaveas", "selectscheme");
            targetDataShow();
            return;
        }

        // 隐藏方案列表
        getView().setVisible(false, "templatelistpanelap", "btn_schemesaveas", "selectscheme");

        String tabKey = (String) getView().getFormShowParameter().getCustomParam("tabkey");
        // Passing "lockicon" caches lock state "0", so isLeftTreeLocked is false and opening a
        // report collapses the tree; "unlockicon" is the icon left visible.
        lockunlockLeftTree("lockicon");
        switchShowLeftPanel(true);
        // initData falls back to "tab_dimset" when the caller passed no "tabkey" parameter.
        initData(modelId, tabKey);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // F7 keys carry a suffix such as "_row", "_col" or "_page"; setHiddenDimControl acts only
        // on those three and ignores other ebf7_ fields.
        if (key.startsWith(KEY_EBF7_)) {
            // 动态维度模板关联f7的联动改变
            setHiddenDimControl(e);
        }

        // Combo values are scheme numbers. The scheme is looked up under the current target, model
        // and dataset, so the same number under another dataset is not found.
        if (key.equals("selectscheme")) {
            // 切换方案
            String selectScheme = (String) getModel().getValue("selectscheme");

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
            // The scheme's stored template JSON replaces the cached template. The designer is then
            // reopened with a null model, so no TemplateModel parameter is passed to it.
            setCache(CACHE_TEMPLATE_MODEL, data);
            this.showInContainerDesigner(null, false);
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // getTreeNodeCacheName throws a business exception when "cache_tab" is empty, so every
        // click here requires a tab to be cached first; afterCreateNewData and the tab listener
        // both set it.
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
            // Previous and next step through matches that the tree search cached under the current
            // tab's "<tab>_tree" name; a new search or refreshTree clears them.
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
                TreeNode root = this.getCacheTreeNode();
                TreeView tree = getControl("treeviewap");
                // Expand and collapse work on the tree rebuilt from the JSON cached by
                // refreshTree, not on the client's state, so they reflect the tree as it was last
                // built.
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
                // The list, cancel and ok designer buttons use checkBeforeOperation. On the
                // dataset and followed tabs the designer answers through dealMsg with its current
                // template; on other tabs only the cached template is redrawn.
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
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                // dataUnitChange applies the unit to the loaded report. getOrCacheUnit then stores
                // the button key for the current node, and afterGetTemplateModel reapplies that
                // key each time the report reloads.
                this.dataUnitChange(itemKey);
                this.getOrCacheUnit(itemKey);
                break;
            // 隐藏空行
            case "btn_hideemptyrow":
                // The cached value "1" means hidden. afterGetTemplateModel shows rows again only
                // when the value is "0", the default when nothing is cached.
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
                // judgeIsReportTap shows its own tip when the current node cannot be shared, so
                // nothing more is needed here on false.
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
                // Display-mode keys go only to the dynamic report plugin; with a fixed report
                // loaded they are neither applied nor cached.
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
                // Report tab keys equal tree node ids, so closing the focused node's id closes the
                // tab of the report on screen.
                closeTab(getCurrentNodeId());
                break;
            case "btn_exit1":
                this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出即席查询？", "ReportQueryProcess_71", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            case "btn_expendrow":
                expendRow();
                // Only the presence of "isShrink" matters. Removing it makes later loads in
                // loadReportByTemplateModel and afterGetTemplateModel expand outline groups, while
                // any cached value makes them collapse.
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
        // Sends a Yes/No box whose answer arrives in confirmCallBack with the given id;
        // "btn_exit1" closes the page only on Yes.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * 展示过滤条件
     **/
    private void toOpenQuerySetting() {
        // Throws a business exception when no template is cached. Otherwise it opens the
        // query-setting dialog in "my share" mode, which shows the setting cached for the report
        // rather than the current toolbar state.
        String cache_templateModel = this.getCache(CACHE_TEMPLATE_MODEL);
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
        // Requires "cache_tab" to be set, since equalsIgnoreCase is called on it directly.
        String tab = this.getCache(CACHE_TAB);
        if (tab.equalsIgnoreCase("tab_dimset") || tab.equalsIgnoreCase("tab_myinterest")) {
            // The key is sent as the operation of a command to the designer page. The designer
            // replies through dealMsg, and dealOperation runs the matching case with the
            // designer's current template.
            CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", key, new Object[]{});
            this.sendMsg(getView(), commandParam);
        } else {
            // On other tabs the key is not used; the cached template is only redrawn in the
            // designer.
            refreshTemplateModel();
        }
    }

    /**
     * 打开方案(报表)编辑页面
     */
    private void openReportQuerySchemeEditPage() {
        // Opens the scheme form as a new record with the cached template, model, dataset and
        // target. Its close callback "btn_schemesaveas" returns the new scheme number, which
        // closedCallBack then selects in the combo.
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", this.getModelId());
        params.put("TemplateModel", this.getCache(CACHE_TEMPLATE_MODEL));
        params.put("dataset", this.getDataSetId());
        params.put("tarPkId", this.getPkIdFromTargetData());

        final BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_reportscheme");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("报表方案", "ReportQueryProcess_67", "epm-eb-formplugin", new Object[0]));

        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_schemesaveas");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 保存默认报表方案
     */
    private void saveDefaultRptTarScheme() {
        // Inserts a new "default" scheme row with a generated global id for the current target,
        // model and dataset. Its data is the template JSON cached at that moment, which is null if
        // nothing is cached.
        DynamicObjectCollection saveDatas = new DynamicObjectCollection();
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_reportscheme");
        scheme.set("number", DEFAULT);
        scheme.set("name", ResManager.loadKDString("默认方案", "ReportQueryProcess_64", "epm-eb-formplugin", new Object[0]));
        long schemeId = GlobalIdUtil.genGlobalLongId();
        scheme.set("id", Long.valueOf(schemeId));
        long dataSetId = this.getDataSetId();
        scheme.set("dataset", Long.valueOf(dataSetId));
        scheme.set("data", this.getCache(CACHE_TEMPLATE_MODEL));
        scheme.set("model", this.getModelId());
        scheme.set("targetid", this.getPkIdFromTargetData());
        scheme.set("creator", UserUtils.getUserId());
        scheme.set("createtime", TimeServiceHelper.now());
        scheme.set("modifier", UserUtils.getUserId());
        scheme.set("modifytime", TimeServiceHelper.now());
        saveDatas.add(scheme);
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
    }
    /**
     * Returns true when a stored scheme for this target, model and dataset (the default one
     * included) matches the current layout, so save-as is refused. If the designer's model differs
     * from the cache, the cache is replaced first so the designer's version is compared. Example:
     * only partitions changed, so the cache is updated, and a scheme equal in all eight parts
     * makes this true.
     */
    private boolean checkExistRptTarScheme(ITemplateModel templateModelNew){
        String templateModelCache = getCache("TemplateModel");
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
                if (!checkTemplateModel(templateModel, existTemplateModel)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one compared part differs and false when all match. Both models must
     * be non-null, otherwise a business exception is thrown. Each part is compared as its JSON
     * serialization, so equality depends on serialized field order and content.
     */
    private boolean checkTemplateModel(ITemplateModel templateModel, ITemplateModel templateModelNew) {
        if (templateModel == null || templateModelNew == null){
            throw new KDBizException(ResManager.loadKDString("报表数据模型为空！","ReportQueryProcess_54",
                    "epm-eb-formplugin",new Object[0]));
        }
        //维度顺序
        List<IPageDimensionEntry> pageMembEntry = templateModel.getPagemembentry();
        // Page dimensions are sorted by dimension sequence before serializing, so the same page
        // dimensions in another order count as equal. Example: [Entity(seq 2), Account(seq 1)] and
        // [Account, Entity] give the same string. The remaining parts are compared in their stored
        // order.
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
        // Rebuilds the options from every scheme, default included, ordered by number. The
        // selection is set only when some scheme exists, but the item list is always replaced, so
        // an empty result leaves an empty combo.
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
            this.getModel().setValue("selectscheme", selectNumber);
        }
        ComboEdit comboEdit = this.getControl("selectscheme");
        comboEdit.setComboItems(items);
    }

    /**
     * Both callers in this class pass true, so the default scheme is always part of the result.
     */
    private DynamicObjectCollection queryTarRptScheme(boolean defaultFlag){
        // Schemes are matched on target, model and dataset together; getDataSetId returns 0 when
        // no dataset is cached, which limits the match to schemes saved with dataset 0.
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
     * Loads a full business object rather than a query row, so clickTreeNode can change its data
     * and save it back with SaveServiceHelper.update. Returns null when no scheme has that number.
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
        // "interest_close" compares this value with equalsIgnoreCase, so a tab must be cached when
        // that callback arrives.
        String tab = getCache("cache_tab");
        switch (key) {
            case "modelclick": // 选择模型
                modelCallBack(evt);
                break;
            case "catalog_close": // 目录管理平台关闭回调
                this.reportCatalogCallBack(evt);
                break;
            case "interest_close": // 我的关注
                // The info form returns the string "success" when it saved; the tree refresh below
                // runs whether or not it did.
                if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success"))
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("关注成功！", "ReportQueryProcess_1" ,"epm-eb-formplugin",new Object[0]));
                // On the dataset tab the tree is not refreshed, so the report that was just
                // followed stays on screen.
                if(!tab.equalsIgnoreCase("tab_dimset"))
                    this.clickRefresh(); // tree 刷新
                break;
            case "baseinfo_close": // 修改基本信息
                if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success"))
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("基本信息修改成功！", "ReportQueryProcess_2" ,"epm-eb-formplugin",new Object[0]));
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
                    // The list page returns a Base64-serialized template JSON string. It is
                    // decoded, parsed and loaded like a designer "refreshReport".
                    String templateCache = (String) SerializationUtils.deSerializeFromBase64(evt.getReturnData().toString());
                    ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateCache);
                    afterGetTemplateModel(templateModel);
                }
                setShowDimPanel(true);
                break;
            case "eb_querysetting":
                if(evt.getReturnData()!=null) {
                    // The query-setting page returns a serialized ShareSettingDto. It is
                    // re-serialized as JSON, cached per report query id and pushed to the
                    // designer.
                    ShareSettingDto shareSettingDto = (ShareSettingDto) SerializationUtils.deSerializeFromBase64(evt.getReturnData().toString());
                    updateDimPanelVisible(SerializationUtils.toJsonString(shareSettingDto));
                }
                break;
            case "eb_rptquerydesigner":
                setShowDimPanel(true);
                // showSettingRpt stores the node the floating designer was working on. The
                // embedded designer is redrawn only if that node is still the current one, so
                // closing a stale designer does not overwrite another report.
                if (Objects.equals(getCache("cache_designer_node_id"), getCurrentNodeId())) {
                    String templateModelCache = getCache("TemplateModel");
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
        // The cache key joins "querysetting" with the cached report query id. When no id is
        // cached, Java string concatenation gives "querysettingnull".
        CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", "updateDimPanelVisible",
                new Object[]{querySetting});
        setCache("querysetting"+getCache("reportqueryid"), querySetting);
        sendMsg(this.getView(), commandParam);
    }
    /**
     * The delete and unfollow handlers check the pressed button themselves; exit closes the page
     * only on Yes.
     */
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
        // The client raises "closeTab" with the closing tab's key, which is also the report's tree
        // node id.
        if ("closeTab".equals(name)) {
            closeTab(key);
        }
    }

    /**
     * Removes the tab from the manager and the client. If no tabs remain, it makes the root node
     * current, shows the left tree and refreshes. Otherwise it selects the first remaining tab and
     * re-clicks its tree node to load that report. The manager is then written back under the
     * outer tab's key.
     */
    private void closeTab(String key) {
        if (key == null || key.isEmpty()) return;
        // 拿对应的tab
        String tabKey = getCache("cache_tab");
        TabManager tabManager = this.getTabManager(tabKey);
        if (tabManager.getTabCount() == 0) {
            return ;
        }
        tabManager.releaseTabByKey(key);
        // 关闭指定的页签
        getView().executeClientCommand("closeTab", new Object[]{key});
        if (tabManager.getTabCount() == 0) {
            TreeNode cacheTreeNode = this.getCacheTreeNode();
            if (cacheTreeNode == null) return;
            String curNodeCacheName = this.getCurNodeCacheName();
            // Storing the root id as current node makes clickRefresh open the root catalog instead
            // of the closed report.
            this.setCache(curNodeCacheName, cacheTreeNode.getId()); // 存根节点
            this.switchShowLeftPanel(true);
            this.clickRefresh();
        } else {
            // 选中第一个页签
            TabInfo firstTabInfo = tabManager.getFirstTabInfo();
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
     * Chooses the plugin by cached template type. Dynamic with report flag "1" gets
     * DynamicReportProcess with permission checks off. Other dynamic cases get
     * DynamicTemplateProcess, and the fixed type gets FixReportProcess. Any other value, including
     * no cached type, registers ReportQuerySpreadAction as the spread action service. Every call
     * rebinds the view and runs the plugin's initialize.
     */
    private void initReportPlugin(String reporttype, String isReport) {
        // The current report process id comes from the page cache; "taskprocessid" is read as a
        // Long custom parameter.
        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
        Long taskProId = (Long)this.getView().getFormShowParameter().getCustomParam("taskprocessid");
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            if ("1".equals(isReport)) {
                if (this.dynamicReportProcess == null) {
                    this.dynamicReportProcess = new DynamicReportProcess();
                    this.dynamicReportProcess.setNeedCheckPerm(false);//设计态不校验
                }
                // Rule ids cached by afterGetTemplateModel or setDataSetBizRuid are reapplied, so
                // validation rules survive from one request to the next.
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
        // Does nothing when no rule ids are cached or the plugin is null; otherwise the cached
        // JSON set of ids is passed to the plugin.
        if (!StringUtils.isEmpty(this.getCache("cache_bizRule_query")) && reportPlugin != null) {
            Set<Long> bizRuleIds = SerializationUtils.fromJsonString(this.getCache("cache_bizRule_query"), Set.class);
            reportPlugin.setBizRules(bizRuleIds);
        }
    }

    /**
     * The report tab strip is optional, but the outer tab container is not. On an outer tab
     * switch, template type and report flag are cleared so the next initialize does not rebuild
     * the old plugin. The new tab is then cached, the tree buttons and report strip are updated,
     * and the tree is refreshed, which re-clicks that tab's stored node.
     */
    private void addTabListeners() {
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
                setCache("cache_tab", tab);
                setVisiAndDropByTab(tab);// 根据不同页签，控制右侧页面panel的显示
                refreReportTab(tab);
                clickRefresh();
            }
        });
    }

    private void tabReportSelected(TabSelectEvent tabSelectEvent) {
        String curCacheNodeKey = this.getCurNodeCacheName();
        String nodeId = getCache(curCacheNodeKey);
        // A tab activated by closeTab or fireClickTreeNodeAndFocus already matches the stored
        // node, so it is not loaded twice; the stored node id must be present.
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
        // Report tab keys are tree node ids, so the tab key is found in the cached tree; a key not
        // found within MAXLEVEL levels is ignored.
        TreeNode currentNode = root.getTreeNode(tabRepKey, MAXLEVEL);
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
                // Search text is lowercased and trimmed before matching; null or empty input only
                // shows the "press Enter after typing" tip.
                if ((event.getText() != null) && (!"".equals(event.getText()))) {
                    String tabKey = getCache("cache_tab");
                    String treeNodeName = getTreeNodeCacheName(tabKey);
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam("treeviewap", treeNodeName));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "ReportQueryProcess_4" ,"epm-eb-formplugin",new Object[0]));
                }
            }
        });
    }


    /**
     * Activates the requested tab, or "tab_dimset" when none was given, caches it and the model
     * id, and puts the model row into the model field so its name can be shown.
     */
    private void initData(Long modelId, String tabKey) {
        Tab tab = (Tab)this.getControl("tabap");
        if(StringUtils.isEmpty(tabKey)){
            tabKey = "tab_dimset";
        }

        tab.activeTab(tabKey);
        this.setCache("cache_tab", tabKey);
        this.setCache("KEY_MODEL_ID", String.valueOf(modelId));
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", modelId, "id,number,name");
        getModel().getDataEntity().set("model", modelObj);
        updateModelLables();
    }

    private void initShowPanelStatus() {
        this.getView().setVisible(false, new String[]{"reportpanel", "templatelistpanelap", "accountpanel", "myinterestpanel", "myreportlistpanel"});
    }

    private void updateModelLables() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        if (modelDy != null) {
            String modelname = modelDy.getString("name");
            setModelLabel(modelname);
        }
    }

	
    /**
     * Copies id, name, number, dataset, data unit and variable base from a row of eb_reportquery,
     * eb_reportshare or eb_templateentity into a BgTemplate. The catalog is read as a reference
     * object on query and template rows but as a plain id on share rows. Any other entity gets
     * catalog 0 and dataset 0.
     */
    private BgTemplate getBaseInfoByTemplate(DynamicObject dy){
        BgTemplate templateBaseInfo = new BgTemplate();
        String formId = dy.getDynamicObjectType().getName();
        Long catalog = 0L;
        long dataSet = 0l ;
        if(formId.equalsIgnoreCase("eb_reportquery")){
            catalog= dy.getDynamicObject("reportcatalog").getLong("id");
            dataSet = dy.getLong("dataset_id");
        }else if(formId.equalsIgnoreCase("eb_reportshare")){
            catalog= dy.getLong("reportcatalog");
            dataSet = dy.getLong("dataset_id");
        }else if(formId.equalsIgnoreCase("eb_templateentity")){
            catalog= dy.getDynamicObject("templateCatalog").getLong("id");
            dataSet = dy.getLong("dataset_id");
        }
        templateBaseInfo.setId(dy.getLong("id"));
        templateBaseInfo.setName(dy.getString("name"));
        templateBaseInfo.setNumber(dy.getString("number"));
        templateBaseInfo.setDatasetID(dataSet);

        // Rows whose type has no "dataunit" property get unit "0".
        if (dy.getDynamicObjectType().getProperties().containsKey("dataunit")) {
            templateBaseInfo.setDataunit(dy.getString("dataunit")); // 数据单位
        } else {
            templateBaseInfo.setDataunit("0");
        }

        if (dy.getDynamicObjectType().getProperties().containsKey("varbaseforeb")) {
            templateBaseInfo.setVarBase((String) dy.get("varbaseforeb"));
            // Besides filling the template, the variable base is cached under "varbaseforeb" for
            // later page use.
            getPageCache().put("varbaseforeb", (String) dy.get("varbaseforeb"));
        }

        // Long.parseLong throws when "KEY_MODEL_ID" is not cached, so the model must be resolved
        // before a report is opened.
        templateBaseInfo.setModelID(Long.parseLong(this.getCache("KEY_MODEL_ID")));
        //设置预算模型id到模板上
        templateBaseInfo.setCatalog(catalog);
        return templateBaseInfo;
    }
 	
	/**
	 * Resolves the id of the first member of a page dimension entry through the model cache. The
	 * entry needs at least one member, and that member number must exist in the cached model. The
	 * modelId argument is not used in the lookup.
	 */
	private void getMemberIdByNum(IPageDimensionEntry pageDimEntry, Long modelId,Map<String,Long> defaultDimMember) {
		String dimNum = pageDimEntry.getDimension().getNumber();
    	Member member = this.getModelCacheHelper().getMember(dimNum
	    		, pageDimEntry.getMembers().get(0).getNumber());
    	defaultDimMember.put(dimNum, member.getId());
	}
    
    /**
     * 加载固定报表
     * @param tempId
     */
    private void loadFixReportById(Object tempId){

        // Loads a fixed template with report flag "0", opens its report tab and caches its
        // template. It narrows the custom dimension filter to the template's page members and
        // shows the designer. The data itself is loaded later by loadFixReportByTemplateModel,
        // when the "loadFixReport" operation arrives through dealMsg.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tempId, "eb_templateentity");
        String templateType =  dyna.getString("templatetype");
        String isReport = "0";
        BgTemplate templateBaseInfo = this.getBaseInfoByTemplate(dyna);
        this.handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data = (String) dyna.get("data");
        if (!StringUtils.isEmpty(data)){
            this.getPageCache().put("TemplateModel", data);
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            // A template without stored data starts from an empty model built by TemplateFactory,
            // while the cached "TemplateModel" is set to the empty data by setReportCache.
            templateModel = TemplateFactory.buildTemplateModel();
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        setReportCache(templateType, isReport, templateModel,data, templateBaseInfo);
        this.setCustomDimFilterCache(templateModel);
        //显示报表
        this.showInContainerDesigner(templateModel, this.isShareNode());
    }

    /**
     * 设置固定报表
     * @param templateModel
     */
    @SuppressWarnings("deprecation")
	private void loadFixReportByTemplateModel(ITemplateModel templateModel){

        //加载报表数据给前台
        //默认过滤器切换为模版的默认过滤器配置
        Map<String, Long> customDimMember = this.getCustomDimMember();
        // Default page members are chosen in this order. First comes a JSON map passed as the
        // "defalutValue" parameter, then the first member of each dimension in the custom filter,
        // and last the first member of each page dimension entry. Example: with no parameter and
        // filter {"Entity":["E01","E02"]}, Entity defaults to E01's id.
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        String defDimMemberStr=(String) this.getView().getFormShowParameter().getCustomParam("defalutValue");
        if (defDimMemberStr!= null && !StringUtils.isEmpty(defDimMemberStr)){
            Map<String, Long> defvalueMap = (Map<String, Long>) SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            defaultDimMember=defvalueMap;
        }else if(customDimMember != null && customDimMember.size() > 0){
            defaultDimMember = customDimMember;
        }else{
            for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
                getMemberIdByNum(p, getModelId(), defaultDimMember);
            }
        }
        String templateType =  getCache("templatetype");
        String isReport = getCache("isreport");
        // The plugin may be missing on this request when initialize saw another cached type; it is
        // built here from the type just cached.
        if (fixReportProcess == null) {
        	initReportPlugin(templateType, isReport);
		}
        //设置加载工具
        fixReportProcess.setTemplateModel(templateModel);
        fixReportProcess.setDefaultDimMember(defaultDimMember);
        //加载报表
        fixReportProcess.afterCreateNewData(null);
		SpreadContainer spContainer = new SpreadContainer(this.getView(),"report");
		// Virtual mode makes the spread fetch rows through the "virtualModelCallBack" callback;
		// "isVirtualMode" records that for this page.
		spContainer.setVirtualMode("virtualModelCallBack", true);//使用虚拟模式加载
		this.getPageCache().put("isVirtualMode", "1");

    }
        
    /**
     * Loads a saved report with report flag "1" from the given entity, opens its tab and caches
     * its template and dimension view ids. Its query setting is cached as "querysetting<id>", or a
     * default ShareSettingDto when it has none. Because that key is always filled,
     * showInContainerDesigner shows the query-setting button for every report opened here.
     */
    private void loadReportById(Object reportQueryId,String baseFormId){
        DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(reportQueryId, baseFormId);
        String templateType =  rptQueryDy.getString("templatetype");
        String isReport = "1";
        BgTemplate templateBaseInfo = this.getBaseInfoByTemplate(rptQueryDy);
        this.handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data = (String) rptQueryDy.get("data");
        if (!StringUtils.isEmpty(data)){
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel = TemplateFactory.buildTemplateModel();
        }
        if(baseFormId.equalsIgnoreCase("eb_templateentity")){
            this.setCustomDimFilterCache(templateModel);
        }
        setReportCache(templateType, isReport, templateModel,data,templateBaseInfo);
        this.cacheDimViews(templateModel);
        // Share rows open the designer in share mode, which hides the float and list-switch
        // buttons.
        boolean isShareNode = baseFormId.equals("eb_reportshare");
        if(rptQueryDy.containsProperty("querysetting") && StringUtils.isNotEmpty(rptQueryDy.getString("querysetting"))){
            this.setCache("querysetting"+reportQueryId, rptQueryDy.getString("querysetting"));
            log.info("querySetting isNotEmpty.");
        }else{
            setCache("querysetting"+reportQueryId, SerializationUtils.toJsonString(new ShareSettingDto()));
            log.info("querySetting isEmpty.");
        }
        this.showInContainerDesigner(templateModel, isShareNode);
    }
    
	/**
	 * @Description:通过模型和分析视图，加载报表给前台
	 * @param templateModel
	 */
	@SuppressWarnings("deprecation")
	private void loadReportByTemplateModel(ITemplateModel templateModel){
		// Takes the first member id of each page dimension entry as its default, so every entry
		// needs at least one member. The template is handed to the dynamic plugin, data is loaded,
		// and outline state, virtual mode and column widths are then applied.
		Map<String,Long> defaultDimMember = new HashMap<>(16);
		templateModel.getPagemembentry().forEach(p -> {
			defaultDimMember.put(p.getDimension().getNumber(), p.getMembers().get(0).getId());
		});

		String templateType =  getCache("templatetype");
		String isReport = getCache("isreport");
		if (dynamicReportProcess == null) {
			initReportPlugin(templateType, isReport);
		}
		dynamicReportProcess.setTemplateModel(templateModel);
		dynamicReportProcess.setDefaultDimMember(defaultDimMember);
		dynamicReportProcess.afterCreateNewData(null);


		//根据收缩标记展开或收缩行列分组
		String isShrink = getPageCache().get("isShrink");
		// Any cached "isShrink" value collapses outline groups after the load; without it they are
		// expanded, which keeps the toolbar's last choice across reloads.
		if(StringUtils.isNotEmpty(isShrink)){
			spreadInvoker.expandRowOrColOutlines(10, false, 0, true);

		}else{
			spreadInvoker.expandRowOrColOutlines(10, true, 0, true);
		}
		
		SpreadContainer spContainer = new SpreadContainer(this.getView(),"report");
		spContainer.closeToolbar();
		spContainer.setDisplayContent("","","");
		spContainer.setVirtualMode("virtualModelCallBack", true);//使用虚拟模式加载
		this.getPageCache().put("isVirtualMode", "1");

		//自动拉升
		dynamicReportProcess.autoFitCols(true);
	}
	
    /**
     *@Description:清除并重新缓存各维度的视图ID
     * @param templateModel
     */
    private void cacheDimViews(ITemplateModel templateModel){
        // All keys ending in "viewId" are removed first so views from the previous report are not
        // reused. Dimension view keys map to cache keys: "Entity" to "<f7 key>_pageviewId",
        // "Entity_c1" to "_col", and "Entity_r1" to "_row". Other second parts are skipped.
        this.clearCache(null,"viewId");
        Map<String ,Long> dimViews = null;
        if (templateModel != null && templateModel.getDimemsionViews() !=null && templateModel.getDimemsionViews().size()>0){
            //key为维度编码(页面维度)或维度编码_行/列标识..., value为视图ID
            for(Map.Entry<String,Long> entry : templateModel.getDimemsionViews().entrySet()){
                String[] keySplit = entry.getKey().split("_");
                String dimNumber = keySplit[0];
                String viewId = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                if(keySplit.length == 1){//页面维度
                    this.setCache(this.getControlKeyByDimNum(dimNumber, "page") + "viewId",viewId);
                }else if(keySplit.length > 1){
                    if(keySplit[1]!= null &&  keySplit[1].startsWith("c")){//对应列中的维度
                        this.setCache(this.getControlKeyByDimNum(dimNumber, "col") + "viewId",viewId);
                    }else if(keySplit[1]!=null && keySplit[1].startsWith("r")){
                        this.setCache(this.getControlKeyByDimNum(dimNumber, "row") + "viewId",viewId);
                    }
                }
            }
        }
    }

    /**
     * @Description:关键缓存数据到缓存中
     * @param templateType
     * @param isReport
     * @param templateModel
     * @param data
     * @param templateBaseInfo
     */
    private void setReportCache(String templateType, String isReport, ITemplateModel templateModel,String data,BgTemplate templateBaseInfo){		
		// Stores template type, report flag, the Java-serialized BgTemplate under
		// "bgtemplate_info", and the raw template data, which may be null.
		Object o = templateBaseInfo;
        //template type
        this.setCache("templatetype", templateType);
        //是否是动态报表
        this.setCache("isreport", isReport);
        //设置模板到缓存里
		this.setCache("bgtemplate_info", ObjectSerialUtil.toByteSerialized(o));
        //缓存模型，提供页面使用
        this.setCache("TemplateModel", data);
	}

    /**
     * @Description:为报表虚拟一个页签
     * @param templateBaseInfo
     */
    private void handleTab2DyReport(BgTemplate templateBaseInfo) {
        //页签缓存
        String tabKey = getCache("cache_tab");
        // The report's id is the tab key. An existing tab with that key is reused and selected, so
        // reopening a report does not add a second tab. The strip is redrawn and the manager
        // re-cached under the outer tab.
        TabManager tabManager = this.getTabManager(tabKey);
        String reportTabKey = templateBaseInfo.getId().toString();//以报表查询id作页签id
        TabInfo tabInfo = tabManager.searchTab(reportTabKey);
        if (tabInfo == null) {
            tabInfo = new TabInfo(reportTabKey, templateBaseInfo.getName());
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(reportTabKey);
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);
        this.refreReportTab(tabManager);
        this.cacheTabManager(tabKey);
    }

    private String getTreeNodeCacheName(String tabKey) {
        String result = "";
        // Example: "tab_dimset" gives "tab_dimset_tree"; an empty tab key throws a business
        // exception instead.
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空",
                    "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
        }

        result = tabKey + "_tree";

        return result;
    }

    private String getCurNodeCacheName() {
        String tabKey = this.getCache("cache_tab");
        String result = getCurNodeCacheName(tabKey);
        return result;
    }

    private String getCurNodeCacheName(String tabKey) {
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空",
                    "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
        }
        String result = "";
        // Example: "tab_myinterest" gives "tab_myinterest_nodeid", the cache key of that tab's
        // current tree node.
        result = tabKey + "_nodeid";
        return result;
    }
    
    private String getCurTabManagerCacheName(String tabKey) {
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空",
                    "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
        }
        
        String result = "";
        // Example: "tab_dimset" gives "tab_dimset_tabManager", under which the Java-serialized
        // TabManager is stored.
        result = tabKey + "_tabManager";
        return result;
    }
    
    /**
     * Rebuilds the left tree from the database for the active tab. The dataset tab gets the
     * dataset catalog tree with dataset leaves, limited to the target's datasets in target mode.
     * The followed tab gets the user's report catalog tree with followed report leaves. Other tabs
     * are left with an empty tree and get null, which clickRefresh answers with resetRootTree.
     */
    private TreeModel refreshTree(TreeNode selecttreeNode) {
        TreeView treeview = this.getControl("treeviewap");
        treeview.deleteAllNodes();
    	
        TemplateCataLogTree root = null;
        Long modelId = getModelId();
        String activeTab = this.getCache("cache_tab");
        if (activeTab.equalsIgnoreCase("tab_dimset")) {
            root = TemplateCataLogTreeBuilder.getDimSetCataTree(modelId,this.getClass().getName());
			if (StringUtils.isNotEmpty(getPkIdFromTargetData())){
				//追加目标导航中字典关联的数据集
				List<Long> dataSetIds = getDataSetIdsByTarget();
				TemplateCataLogTreeBuilder.addExistDimSetNodes(root,dataSetIds);
			}else{
				//追加数据集
				TemplateCataLogTreeBuilder.addDimSetNodes(root);
			}
            
        } else if (activeTab.equalsIgnoreCase("tab_myinterest")) {
            Long userid = getUserId();
            //树
            root = TemplateCataLogTreeBuilder.getReportCataTree(modelId, userid,this.getClass().getName());
            //追加报表
            TemplateCataLogTreeBuilder.addRptNodes(root, userid, modelId);
        }else {
            return null;
        }
        if (root == null) {
            return null ;
        }
        TreeModel treeModel = new TreeModel((ITreeNode) root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        if (activeTab.equalsIgnoreCase("tab_myinterest")) {
            List<TreeNode> children = treeNode.getChildren();
            for(TreeNode childNode : children) {
                if (childNode.getData() != null) {
                }
            }
        }   

        //------- 点击的树节点和展开节点 -----------
        //当前tab
        String tabKey = this.getCache("cache_tab");
        //缓存该节点
        String treeNodeName = this.getTreeNodeCacheName(tabKey);
        // The tree is cached as JSON under "<tab>_tree" for getCacheTreeNode, and cache2page
        // stores the TreeModel that newReportCatalog, deleteReportCatalog and downAndUpMember read
        // back.
        String treeNodeStr = SerializationUtils.toJsonString(treeNode);
        this.setCache(treeNodeName,treeNodeStr);
        //缓存展开节点
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(this.getPageCache());
        //选中节点
        if(selecttreeNode == null) {
            // With no node given, focus goes to the root catalog's id.
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));//默认聚焦到根目录
        }
        else {
            treeview.focusNode(selecttreeNode);
        }
        return treeModel;
    }
	
	
	/**
	 * A "scheme" target contributes one dataset, the bizmodel id of that target scheme row. A
	 * "record" target uses the list passed as JSON in the "tarDataSets" parameter. Any other flag
	 * gives an empty list.
	 */
	private List<Long> getDataSetIdsByTarget(){
		List<Long> dataSetIds = new ArrayList<>(16);
		if("scheme".equalsIgnoreCase(getTargetFlag())){
			Long id= Long.valueOf(getPkIdFromTargetData());
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,number,name,bizmodel", new QFilter[] { new QFilter("id", "=", id) });
			Long bizModel = dynamicObject.getLong("bizmodel");
			dataSetIds.add(bizModel);
		}else if("record".equalsIgnoreCase(getTargetFlag())){
			String dataSetStr=(String)this.getView().getFormShowParameter().getCustomParam("tarDataSets");
			dataSetIds=(List<Long>) SerializationUtils.fromJsonString(dataSetStr,List.class);
		}
		return dataSetIds;
	}
    
    /**
     * Handles both real and synthetic tree clicks. It stores the node as current and clears
     * per-report cache, then toggles list or report buttons and dispatches by tab. Afterwards it
     * may collapse the left tree for a leaf and, in target mode, save the default scheme. Callers
     * pass a node id of the cached tree. An id that is not found returns after the cache is
     * cleared.
     */
    @SuppressWarnings("deprecation")
    public void clickTreeNode(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        //当前获得节点
        String curNodeCacheName = this.getCurNodeCacheName();
        this.setCache(curNodeCacheName,nodeId);

        TreeNode root = getCacheTreeNode();
        // With no cached tree only the node id is stored, and the report caches below are left
        // untouched.
        if(root == null) return;
        TreeNode curNode = root.getTreeNode(nodeId,10);

        // These keys belong to whatever report was open before; clearing them keeps the next load
        // or initialize from mixing the old template, dataset, F7 map or rules into the new node.
        clearCache("templatetype");
        clearCache("TemplateModel");
        clearCache("dataset");
        clearCache("cache_f7key_dim_map");
        clearCache("cache_BizModel_dims");
        clearCache("cache_bizRule_query");
        clearCache("reportqueryid");

        String curTab = this.getCache("cache_tab");
        if(curNode == null) return;
        // Nodes without a data map are catalogs and show a bill list; leaf nodes show the report
        // panel.
        if(this.isCatalog(curNode))
        {
            setBtnVisiable(curTab, true);
            isShowBillList(true);
        }
        else {
            setBtnVisiable(curTab, false);
            isShowBillList(false);
        }

        TreeView treeview = this.getControl("treeviewap");
        treeview.focusNode(curNode);

        //----------------------- 分支功能 ----------------------
        if ("tab_dimset".equals(curTab))
        {
            this.dataSetNodeClick(evt, root);
        }
        else if("tab_myinterest".equals(curTab))
        {
            this.myInterestNodeClick(evt,root);
            //如果是目标消息触发的点击事件，隐藏目录面板
			if(StringUtils.isNotEmpty(getPkIdFromMessCenter())){
				this.getView().setVisible(false,"flexpanelap_catalog");
			}
        }

		boolean tarSchemeFirstFlag=StringUtils.isNotEmpty(this.getCache("cache_tar_scheme_first"));
        // The left tree collapses only for a leaf, only when it is not locked, and only for a real
        // click or the first target-scheme open. Clicks made in code with an empty source keep it
        // open.
        if(!isCatalog(curNode) && (!StringUtils.isEmpty(evt.getSource().toString()) || tarSchemeFirstFlag)){
			if(!this.isLeftTreeLocked()){//没有锁定的情况下，才收起左侧
				this.switchShowLeftPanel(false);
			}
			if(tarSchemeFirstFlag){
				this.clearCache("cache_tar_scheme_first");
			}

		}

		//目标导航、目标记录、重新选择方案，保存一份默认方案
		if(StringUtils.isNotEmpty(this.getPkIdFromTargetData())){
			// For a scheme target every click saves the default scheme; for a record target only
			// leaf clicks do. The row is created once and later updated with the template cached
			// at that time, then selected in the combo.
			boolean tarRecordClickFlag="record".equals(this.getTargetFlag()) && !isCatalog(curNode);
			if ("scheme".equals(this.getTargetFlag()) || tarRecordClickFlag){
				//查询该模板的默认方案
				DynamicObject defaultScheme = queryOneTarRptScheme("default");
				//保存默认方案
				if(defaultScheme==null){
					saveDefaultRptTarScheme();
				}else{
					defaultScheme.set("data",this.getCache("TemplateModel"));
					defaultScheme.set("name", ResManager.loadKDString("默认方案",
							"ReportQueryProcess_64", "epm-eb-formplugin", new Object[0]));
					defaultScheme.set("modifier",UserUtils.getUserId());
					defaultScheme.set("modifytime",TimeServiceHelper.now());

					SaveServiceHelper.update(defaultScheme);
				}
				this.setSelectSchemeCombo("default");
			}
		}
    }

    /**
     * 获取当前节点，第一个报表
     * @param root
     * @return
     */
    private TreeNode getFirstRptNode(TreeNode root){
        // Scans direct children in order and returns the first non-catalog child; when none is
        // found the root itself is returned, and a root without children is returned as is.
        TreeNode result = null;
        if(root !=null && root.getChildren() != null && root.getChildren().size() != 0){
            for(int i=0;i< root.getChildren().size();i++){
                TreeNode childNode =root.getChildren().get(i);
                if(!isCatalog(childNode)){
                    result =childNode;
                }else{
                    cycFirstRptNode(childNode, result);
                }
                if(result!=null){
                    return result;
                }
            }
            if(result==null){
                result=root;
            }
            return result;
        }
        return root;
    }
    
    /**
     * 递归找第一个报表
     * @param treeNode
     * @param rptNode
     */
    private void cycFirstRptNode(TreeNode treeNode,TreeNode rptNode){
        if(rptNode!=null){
            return;
        }
        if(treeNode==null  || treeNode.getChildren() == null || treeNode.getChildren().size() == 0){
            return;
        }

        for(int i=0;i< treeNode.getChildren().size();i++){
            TreeNode childNode =treeNode.getChildren().get(i);
            if(!isCatalog(childNode)){
                rptNode =childNode;
                return;
            }
            cycFirstRptNode(childNode,rptNode);
        }
        return;
    }

	/**
	 * 判断是否是第一次加载我的报表
	 * @return
	 */
	private Boolean isFirstLoadMyReport(){
		String flag=this.getCache("myReportFirstLoad");
		if(!StringUtils.isEmpty(flag) && "0".equals(flag)){//值为0时表示已加载过
			return false;
		}
		return true;
	}

	/**
	 * A catalog node shows the dataset list filtered to that catalog's subtree. A dataset node
	 * caches the dataset id and drops cached view ids so views come from the dataset. It then
	 * shows the designer without a template and opens or selects a report tab for the dataset.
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
			clearCache("templatetype");
			clearCache("isreport");
			clearCache(null, "viewId");
			setCache("dataset", nodeId);
			// The report area is reset before the designer is shown, so content from the previous
			// report is cleared first.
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
		// With both prefix and suffix, a key must match both. With only one, that one decides, and
		// with neither nothing is removed. Example: suffix "viewId" removes
		// "ebf7_account_rowviewId" and "Entityview" is kept.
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

	/**
	 * A catalog node rebuilds the flat catalog list and hides the dimension panel. It then shows
	 * the share list for the catalog numbered "share" and the followed list for the others. A
	 * report node records its id as the report query id and shows it. The operations panel appears
	 * only once a template has been cached.
	 */
	private void myInterestNodeClick(TreeNodeEvent evt, TreeNode root) {
		String nodeId = (String) evt.getNodeId();
		TreeNode curNode = root.getTreeNode(nodeId, 10);
		if (curNode == null) {
			return;
		}
		String shareSign = "";
		if (isCatalog(curNode)) {
			// 目录
			setShowDimPanel(false);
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
			String templatemodleCache=getCache("TemplateModel");
			if(!StringUtils.isEmpty(templatemodleCache)) {
				getView().setVisible(true, "eb_dopanel");
			}
		}
	}

	private void isShowAllDimPanel(Boolean isShowAll) {
		getView().setVisible(isShowAll, new String[] { "eb_dopanel", "eb_rowcoldimpanel", "pagetitlepanel" });
	}

	/**
	 * Showing the list hides the report panel, floating menu and extra panel, and hiding the list
	 * does the reverse. When the report shows, the dimension panel is shown and flagged "1", so
	 * the next toggle in setShowDimPanel hides it.
	 */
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
		// The share list shows reports shared to the current user with status "A" in the current
		// model. Other catalogs show followed reports whose catalog lies in the node's subtree.
		// Selection is cleared before the reload so stale rows are not acted on.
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
		// Matches the catalog itself or any descendant found in the cached flat list. Example:
		// list {2 under 1, 3 under 2} and node "1" give catalog = 1 OR catalog in (2, 3). Returns
		// null for an empty node id; the id must be numeric.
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
		// Loads all template catalogs of the current model, ordered by sequence, into a flat id,
		// name, number and parentid list cached as JSON under "treelist"; with no catalogs the key
		// is set to null.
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

	private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList,
			List<String> allChildNodeList) {
		// Depth-first: each entry whose parent is nodeId is added, then its own children. Every
		// entry needs a non-null "parentid", since equals is called on it.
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
		SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
		// Both calls pass an empty first list and every enum value as the second, for toolbar
		// items and for context-menu items alike.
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
		// Reads the node's data map, which carries templatetype, number, optional dataset,
		// optional custom filter and "sharers" for shared reports. A node without "templatetype"
		// returns after the toolbar reset. The dataset falls back to "0".
		Map<?, ?> dataMap = (Map<?, ?>) node.getData();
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
		String datasetId = dataMap.containsKey("dataset") ? (String) dataMap.get("dataset") : "0";
		setCache("templatetype", templateType);
		setCache("dataset", datasetId);
		switch (templateType) {
		// For type "1" on the followed tab, shared nodes load from eb_reportshare and others from
		// eb_reportquery. On "tab_myreport" only shared nodes load. Types "2" and "3" load
		// nothing. Type "4" loads a fixed template by node id.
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
		// Reads the cached custom filter, a JSON map of dimension number to member numbers, and
		// takes the id of the first number per dimension. Example: {"Entity":["E01","E02"]} gives
		// {"Entity": id of E01}; an empty list maps to 0. Each first number must exist in the
		// model cache.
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

	/**
	 * Returns null when no tab or no tree is cached for the current tab, which callers treat as
	 * "nothing to act on".
	 */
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
			TreeNode leftRoot = SerializationUtils.fromJsonString(treeNodeStr, TreeNode.class);
			return leftRoot;
		}
		return null;
	}

	/**
	 * Opens the catalog form to add a child of the focused node or to edit it. If nothing is
	 * focused and no tree is cached, "0" becomes the parent. It refuses report nodes, the "share"
	 * catalog as parent or as target, and editing the root. The form's close callback
	 * "catalog_close" refocuses the saved catalog.
	 */
	private void newReportCatalog(boolean isAddNew) {
		// 当前树形控件选中节点
		String nodeId = getView().<TreeView>getControl("treeviewap").getTreeState().getFocusNodeId();
		String tabKey = getCache("cache_tab");
		String treeNodeName = getTreeNodeCacheName(tabKey);
		String treeNodeStr = getCache(treeNodeName);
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
		// The node id must be numeric; the cached TreeModel gives the catalog object used for the
		// "share" checks.
		long curNodeId = Long.parseLong(nodeId);
		TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
		TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(curNodeId);
		// 新增，添加下级节点
		if (isAddNew) {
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
	 * Checks that a non-root catalog other than "share" is focused, then asks for confirmation.
	 * The delete itself runs in delRptCatalogConfirmCallBack.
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
		getView().showConfirm(
				ResManager.loadKDString("被删报表分类下的报表将会被移动到其直接上级报表分类上，是否继续删除？",
						"ReportQueryProcess_14", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_reportcatalog_comfirm", this));
	}

	/**
	 * Moves the focused catalog one place among its siblings by swapping stored sequences with its
	 * neighbour. Example: siblings [A, B, C] and "btn_up" on B swap A and B. The tree is rebuilt
	 * with B focused. A node with no parent, or an only child, is refused with a tip.
	 */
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
		final TemplateCataLogTree parent = curReportCataLogTree.getParent();
		boolean issuccess = false;
		if (parent == null || parent.getChildren().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (parent.getChildren().size() == 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该分类节点的父节点只有一个下级节点，不能上移下移。", "ReportQueryProcess_17", "epm-eb-formplugin", new Object[0]));
			return;
		}
		final List<TemplateCataLogTree> brothers = new ArrayList<TemplateCataLogTree>(parent.getChildren());
		// The index comes from a copy of the parent's children, so neighbours are taken in the
		// order that collection returns.
		final int index = brothers.indexOf(curReportCataLogTree);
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
		if ("btn_up".equals(key)) {
			toswap = brothers.get(index - 1);
		} else {
			toswap = brothers.get(index + 1);
		}
		this.swapTemplateCatalog(curReportCataLogTree, toswap);
		issuccess = true;
		if (issuccess) {
			final TreeNode selecttreeNode = new TreeNode(String.valueOf(curReportCataLogTree.getParent().getId()),
					selectNodeId, (Object) null);
			this.refreshTree(selecttreeNode);
		}
	}

	// Exchanges the stored sequence values of the two catalogs.
	private void swapTemplateCatalog(final TemplateCataLogTree curReportCataLogTree,
			final TemplateCataLogTree toswap) {
		final List<Long> ids = Lists.newArrayList(new Long[] { curReportCataLogTree.getId(), toswap.getId() });
		final DynamicObject[] objs = BusinessDataServiceHelper.load(ids.toArray(),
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

	private void showTemplateCatalogForm(final String formId, final Map<String, Object> params,
			final CloseCallBack closeCallBack, final ShowType showType, final long id) {
		// Id 0 opens the form as a new record; any other id opens that record in edit status.
		// Parameters and callback are set only when given.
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

	public boolean isRootCatalog(final String nodeid) {
		final TreeNode root = this.getCacheTreeNode();
		if (root == null) {
			return false;
		}
		final TreeNode treenode = root.getTreeNode(nodeid, 10);
		// A node counts as root when its parent id is empty or "0"; an unknown node or a missing
		// tree gives false.
		return treenode != null
				&& (StringUtils.isEmpty(treenode.getParentid()) || treenode.getParentid().equalsIgnoreCase("0"));
	}

	public boolean isCatalog(final String nodeid) {
		// With no cached tree every id counts as a catalog; otherwise an id not found in the tree
		// also counts as one, because the TreeNode overload treats null as catalog.
		Boolean result = true;
		final TreeNode root = this.getCacheTreeNode();
		if (root != null) {
			final TreeNode treenode = root.getTreeNode(nodeid, 10);
			result = this.isCatalog(treenode);
		}
		return result;
	}

	public Boolean isCatalog(final TreeNode treenode) {
		// Leaf nodes for reports and datasets carry a data map, so a null node or a node without
		// data is a catalog.
		return treenode == null || treenode.getData() == null;
	}

	public Boolean isShareNode(final TreeNode treenode) {
		Boolean result = false;
		if (treenode != null && treenode.getData() != null) {
			// Shared report nodes are recognised by a "sharers" entry in their data map; the data
			// must be a HashMap for this cast.
			final Map<String, Object> dataMap = (HashMap<String, Object>) treenode.getData();
			if (dataMap.containsKey("sharers")) {
				result = true;
			}
		}
		return result;
	}

	public Boolean isShareNode() {
		// Checks the node from getCurrentNodeId against the cached tree; no tree means not shared.
		final Boolean result = false;
		final TreeNode root = this.getCacheTreeNode();
		if (root == null) {
			return result;
		}
		final String curTreeNodId = this.getCurrentNodeId();
		final TreeNode curNode = root.getTreeNode(curTreeNodId, 10);
		return this.isShareNode(curNode);
	}

	/**
	 * Unfollowing is allowed only on the followed tab, for a non-shared report node whose data has
	 * a "catalog" entry; every other case shows a tip. After confirmation,
	 * uninterestConfirmCallBack deletes the record.
	 */
	private void clickUnInterest() {
		final TreeNode root = this.getCacheTreeNode();
		final String tabKey = this.getCache("cache_tab");
		final String curNodeCacheName = this.getCurNodeCacheName(tabKey);
		final String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19",
				"epm-eb-formplugin", new Object[0]);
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
		if (dataMap != null && dataMap.containsKey("catalog")) {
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
		// The cached template is parsed and shown again in the designer, then written back in
		// normalized JSON form; nothing happens without a cached template.
		final String templatemodleCache = this.getCache("TemplateModel");
		if (!StringUtils.isEmpty(templatemodleCache)) {
			final ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
			this.showInContainerDesigner(templateModel, false);
			this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		}
	}

	/**
	 * Opens the report info form for the current node. "edit" shows basic info. "add" is allowed
	 * on the followed tab only for shared nodes, and "saveas" is refused for shared nodes. The
	 * node data must hold "catalog" or "reportcatalog". Shared nodes open as "shareadd" for add
	 * and as "shareread" for every other operation.
	 */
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
		if (isCatalog) {
			this.getView().showTipNotification(errStr);
			return;
		}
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
		// The unit is cached under "dataunit" before any type check, so it is stored even when no
		// report plugin applies it.
		this.cacheDataUnit(changeunit);
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
			// A dynamic template that is not a report (flag other than "1") gets only the cached
			// unit; no plugin is built.
			if (!"1".equals(isReport)) {
				return;
			}
			if (this.dynamicReportProcess == null) {
				this.dynamicReportProcess = new DynamicReportProcess();
			}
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

	private void hideShowEmptyRows(final Boolean isVisible) {
		this.hideShowEmptyRowCols(true, isVisible);
	}

	private void hideShowEmptyCols(final Boolean isVisible) {
		this.hideShowEmptyRowCols(false, isVisible);
	}

	/**
	 * Only dynamic templates are handled; a missing dynamic plugin is built as a dynamic report
	 * first. The result is cached as "true" or "false" under "isEmptyrowsVisible" or
	 * "isEmptycolsVisible", and beginExport passes those to the export form.
	 */
	private void hideShowEmptyRowCols(final boolean isRow, final boolean isVisible) {
		final String templateType = this.getCache("templatetype");
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(templateType)) {
			if (this.dynamicReportProcess == null) {
				this.initReportPlugin("1", "1");
			}
			if (isRow) {
				this.dynamicReportProcess.hideShowEmptyRows(isVisible);
				if (isVisible) {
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

	/**
	 * Opens eb_reportquery as a 480 by 400 modal whose parameters depend on the operation. "edit"
	 * opens the record. "saveas" and "shareadd" open a new record with the current query setting.
	 * "shareread" opens a new record with the parent catalog. Anything else opens a new record
	 * with "templateid". Model, user and template type "1" are always passed.
	 */
	private void openReportQueryForm(final String callBackId, final String nodeId, final String operate,
			final TreeNode curNode) {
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
			// setShareQuerySettingValue overwrites unit, empty row, empty column and member
			// display with the values cached for the current node, so the toolbar state wins over
			// the stored setting for those four fields.
			this.setShareQuerySettingValue(shareSettingDto);
			params.put("querysetting", SerializationUtils.toJsonString((Object) shareSettingDto));
			showParam.setStatus(OperationStatus.ADDNEW);
			caption = ResManager.loadKDString("另存为-报表信息", "ReportQueryProcess_26", "epm-eb-formplugin",
					new Object[0]);
		} else if (operate.equals("shareread")) {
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

	/**
	 * Rebuilds the tree; a tab with no tree gets an empty root and list. Then it re-clicks the
	 * stored current node, or the root when none is stored, so the right side always follows the
	 * tree.
	 */
	public void clickRefresh() {
		final TreeModel treeModel = this.refreshTree(null);
		if (treeModel == null) {
			final String tab = this.getCache("cache_tab");
			this.resetRootTree(tab);
		}
		final String curNodeCacheName = this.getCurNodeCacheName();
		String nodeid = this.getCache(curNodeCacheName);
		if (StringUtils.isEmpty(nodeid)) {
			final TreeNode root = this.getCacheTreeNode();
			if (root == null) {
				final String tab2 = this.getCache("cache_tab");
				this.resetRootTree(tab2);
				return;
			}
			nodeid = String.valueOf(root.getId());
		}
		final TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
		this.clickTreeNode(event);
	}


    /**
     * Opens a single-select model F7 list with the current model preselected. Its filters are the
     * model field's own filters plus the helper's default model filters. The selection returns
     * through the "modelclick" callback.
     */
    private void showModelForm() {

        Long modelId = getModelId();

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);

        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        if( IDUtils.isNotEmptyLong(modelId) ){
            listShowParameter.setSelectedRow(modelId);
        }

        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        // 悬浮样式赋值
        listShowParameter.getOpenStyle().setInlineStyleCss(css);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.addAll(ReportQueryHelper.getDefModelFilter(getView()));
        // getCustomParams may be null here; the flag is set only when a map exists.
        if (listShowParameter.getCustomParams()!=null){
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList,null);
        listShowParameter.setListFilterParameter(listFilterParameter);
        getView().showForm(listShowParameter);
    }

    /**
     * 删除报表目录回调
     *
     *
     */
    private void delRptCatalogConfirmCallBack(MessageBoxClosedEvent mbce) {
        // Collects child catalog ids of the focused catalog. Reports in those catalogs are moved
        // to the focused catalog's parent with a direct SQL update, then the collected catalogs
        // are deleted and the tree rebuilt. When no ids are collected, only the tree is rebuilt.
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            TreeView tree = this.getControl("treeviewap");
            TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
            ITreeNode currenttreenode = treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
            List<Long> childids = treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);

            if (childids.size() > 0) {

                //设置子目录下的方案目录为父目录
                List<String> childidStrs = childids.stream().map(id -> id.toString()).collect(Collectors.toList());
                // Example: ids [5, 7] become "(5,7)" for the IN clause; the ids are Longs taken
                // from the cached tree model.
                String idstrings = String.format("(%s)", String.join(",", childidStrs));
                StringBuilder sql_eb = new StringBuilder();
                sql_eb.append("update t_eb_reportquery set freportcatalogid = ").append(currenttreenode.getParent().getId()).append(" where freportcatalogid in ").append(idstrings);
                DB.execute(DBRoute.of("epm"), sql_eb.toString());

                //删除子目录（包含所有下级子目录）
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_reportcatalog"), childids.toArray());
            }
            refreshTree(null);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportQueryProcess_28", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Deletes the followed report record and the user's saved query scheme for it. It then forgets
     * the current node, closes that report's tab and refreshes the tree.
     */
    private void uninterestConfirmCallBack(MessageBoxClosedEvent mbce) {
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            String curNodeCacheName = getCurNodeCacheName();
            String curNodeKey = getCache(curNodeCacheName);

            Long nodeid = IDUtils.toLong(curNodeKey);
            DeleteServiceHelper.delete("eb_reportquery", new QFilter[] {new QFilter("id", "=", nodeid)});
            ReportQueryHelper.deleleUserQuerySchemeDy(getUserId(), getModelId(), nodeid, true);
            getView().showTipNotification(ResManager.loadKDString("取消关注成功！", "ReportQueryProcess_29", "epm-eb-formplugin", new Object[0]));
            clearCache(curNodeCacheName);
            removeReportTab(nodeid);
            clickRefresh();
        }
    }

    private void removeReportTab(Long key) {
        // Null or 0 means no report node is stored; nothing is closed.
        if(key == null || key == 0){
            return;
        }

        String tabKey = getCache("cache_tab");
        TabManager tabManager = getTabManager(tabKey);
        tabManager.releaseTabByKey(String.valueOf(key));
        getView().executeClientCommand("closeTab", new Object[]{String.valueOf(key)});
        // The first remaining tab becomes the current node but is not reloaded here; clickRefresh,
        // which follows in uninterestConfirmCallBack, does that. With no tabs left the tree is
        // shown again.
        TabInfo firstTabInfo = tabManager.getFirstTabInfo();
        if(firstTabInfo!=null) {
            tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
            String curNodeCacheName = getCurNodeCacheName();
            setCache(curNodeCacheName, firstTabInfo.getTabKey());
        }else {
            switchShowLeftPanel(true);
        }
        cacheTabManager(tabKey);
    }


    /**
     * On a model choice, the label, field and cached model id are updated and the model-dependent
     * dimension caches are dropped. Tree, current node and tab manager caches of all four tabs are
     * cleared so nothing of the old model is reused. The tree is then refreshed and the choice
     * saved for the user.
     */
    private void modelCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            if (returnData.size() > 0) {
                Long model = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                this.setModelLabel(returnData.get(0).getName());
                this.getModel().setValue("model", model);
                this.setCache("KEY_MODEL_ID", model.toString());
                this.clearCache("cache_f7key_dim_map");
                this.clearCache("cache_dimcontent_visiable");
                this.clearCache("cache_alldims");

                String tab_rptquery = "tab_rptquery";
                String tab_dimset = "tab_dimset";
                String tab_myinterest = "tab_myinterest";
                String tab_myreport = "tab_myreport";

                List<String> tabKeys = Arrays.asList(tab_rptquery, tab_dimset, tab_myinterest, tab_myreport);
                for (String tabKey : tabKeys) {
                    clearCache(getTreeNodeCacheName(tabKey));
                    clearCache(getCurNodeCacheName(tabKey));
                    clearCache(getCurTabManagerCacheName(tabKey));
                }

                this.clickRefresh();

                saveUserSelectModel(model);
            }
        }
    }

    private void saveUserSelectModel(Long modelId){
        if(IDUtils.isNull(modelId)){
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
    }

    /**
     * The catalog form returns a list of saved catalog ids. The tree is rebuilt and the first id
     * is focused under its parent, or with no parent when it cannot be found.
     */
    private void reportCatalogCallBack(ClosedCallBackEvent evt) {
        List<Long> ids = evt.getReturnData() == null ? null :(ArrayList)evt.getReturnData();
        if (ids != null && ids.size() > 0) {
            TreeModel treeModel = this.refreshTree(null);
            Long nodeid = ids.get(0);
            ITreeNode currentnode = treeModel == null ? null : treeModel.searchByNodeId(nodeid);
            String parentid = currentnode != null && currentnode.getParent() != null ? currentnode.getParent().getId().toString() : null;
            TreeView treeview = (TreeView)this.getControl("treeviewap");
            treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
        }
    }

    private void setVisiAndDropByTab(String tabKey) {
        this.setOpPanelVisiable(tabKey);
    }

    private void setOpPanelVisiable(String tabKey) {
        IFormView view = this.getView();
        // Only the followed tab shows the tree add, edit, delete and move buttons.
        if (tabKey.equalsIgnoreCase("tab_myinterest")) {
            //树形菜单按钮显示
            view.setVisible(true, new String[]{"panel_treebtn"});
        }else {
            view.setVisible(false, new String[]{"panel_treebtn"});
        }
    }

    /**
     * Catalog nodes hide every report button and show the plain exit. For report nodes the
     * followed tab shows follow, unfollow, share and info buttons. The dataset tab shows scheme
     * save-as and the scheme combo in target mode, and follow otherwise. Other tabs change only
     * the "tab_myreport" visibility.
     */
    private void setBtnVisiable(String tabKey, Boolean isList) {
        IFormView view = this.getView();
        // 我的报表分组页面显示-我的报表页签
        Boolean isShowMyReport = tabKey.equalsIgnoreCase("tab_myreport");
        view.setVisible(isShowMyReport, new String[]{"tab_myreport"});

        if (isList) {
            view.setVisible(false, new String[]{"btn_interest","btn_share", "btn_sharerecord","btn_baseinfo","btn_dataunit",
                    "btn_hideemptyrow","btn_attachement","exportdata","show_dimname","btn_querysetting","btn_close","btn_exit1","btn_expendrow","btn_shrinkrow"});
            view.setVisible(true, new String[]{"btn_exit"});
        } else if (tabKey.equalsIgnoreCase("tab_myinterest")) {
            view.setVisible(true, new String[]{"btn_baseinfo","btn_interest","btn_uninterest","btn_hideemptyrow","btn_dataunit","btn_share", "btn_sharerecord","btn_saveasinterest","exportdata","show_dimname","btn_close","btn_exit1","btn_expendrow","btn_shrinkrow"});
            view.setEnable(true, new String[]{"btn_uninterest"});
            view.setVisible(false, new String[]{"btn_attachement","btn_querysetting","btn_exit"});
        } else if (tabKey.equalsIgnoreCase("tab_dimset")) {
            if (StringUtils.isNotEmpty(this.getPkIdFromTargetData())) {
                view.setVisible(true, new String[]{"btn_hideemptyrow","btn_dataunit","exportdata","show_dimname","btn_schemesaveas","selectscheme","btn_close","btn_exit1","btn_expendrow","btn_shrinkrow"});
                view.setEnable(true, new String[]{"btn_schemesaveas","selectscheme"});
                view.setVisible(false, new String[]{"btn_interest","btn_baseinfo","btn_uninterest", "btn_share", "btn_sharerecord","btn_saveasinterest","btn_attachement","btn_querysetting","btn_exit"});
            } else {
                view.setVisible(true, new String[]{"btn_interest","btn_hideemptyrow","btn_dataunit","exportdata","show_dimname","btn_close","btn_exit1","btn_expendrow","btn_shrinkrow"});
                view.setEnable(true, new String[]{"btn_interest","btn_close"});
                view.setVisible(false, new String[]{"btn_baseinfo","btn_uninterest", "btn_share", "btn_sharerecord","btn_saveasinterest","btn_attachement","btn_querysetting","btn_exit"});
            }

        }


    }

    private void setCache(String cacheKey,String cacheValue){
        this.getPageCache().put(cacheKey, cacheValue);
    }

    private String getCache(String cacheKey){
        return this.getPageCache().get(cacheKey);
    }

    private void clearCache(String cacheKey){
        this.getPageCache().remove(cacheKey);
    }

    private void setF7ControlName(Map<String, String> f7Map) {
        // Only user-defined dimensions are renamed; the caption is set through the setter of each
        // control type, using the zh_CN locale for text and base data fields.
        if(f7Map.get("entity").equalsIgnoreCase("epm_userdefinedmembertree")){
            String ctrKey = f7Map.get("sign");
            Control f7Control = this.getControl(ctrKey);
            LocaleString name = new LocaleString("zh_CN",f7Map.get("name"));
            if(f7Control instanceof TextEdit){
                ((TextEdit)this.getControl(ctrKey)).setCaption(name);
            }else if(f7Control instanceof BasedataEdit){
                ((BasedataEdit)this.getControl(ctrKey)).setCaption(name);
            }else if(f7Control instanceof Label){
                ((Label)this.getControl(ctrKey)).setText(f7Map.get("name"));
            }
        }

    }

    /**
     * Does nothing when no model is resolved. With forceRefresh, or when nothing is cached, the
     * model's dimensions are copied into DefaultDimension objects and cached Java-serialized under
     * "cache_alldims". Otherwise the list is restored from that cache.
     */
    private void setAllDims(Boolean forceRefresh){
        if(this.getModelId() == 0){
            return;
        }

        if(forceRefresh || getCache("cache_alldims")==null) {
            List<Dimension> dims = getModelCacheHelper().getDimensionList();
            allDims = new ArrayList<>(16);

            dims.forEach(d->{
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                dim.setFieldMapped(d.getFieldMapped());
                allDims.add(dim);
            });
            setCache("cache_alldims", ObjectSerialUtil.toByteSerialized(allDims));
        }else{
            allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getCache("cache_alldims"));
        }
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e){
        try
        {
            // The form gets a clone of the original entity type; a failed clone is rethrown as an
            // unchecked exception.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        }
        catch(CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 平台回调时机
     */
    @Override
    public void onGetControl(OnGetControlArgs e){
        // For dimension control keys ending in "_row" or "_col", excluding those ending in "_id",
        // a TextEdit is built on request and bound to this model, view and click handler. Example:
        // "ebf7_account_row" becomes a text field. Drag and drop is enabled only on the dataset
        // tab.
        final String ctrlKey = e.getKey();
        if(ReportQueryHelper.checkControlKey(ctrlKey) && !ctrlKey.endsWith("_id")) {
            final int lastPos = ctrlKey.lastIndexOf("_");
            if(lastPos >-1) {
                String suffix = ctrlKey.substring(lastPos +1);
                if(suffix.equals("row") ||suffix.equals("col")) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(ctrlKey);
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    // 设置可拖拽
                    final Boolean droppable = this.getDraggable();
                    edit.setDraggable(droppable);
                    edit.setDroppable(droppable);
                    edit.addClickListener(this);
                    e.setControl(edit);
                }
            }
        }
    }

    private void setAllDimCtrlCache(Map<String, Map<String, String>> ctlsMap) {
        // "allPoint" holds the control key to dimension info map that changeTemplateModeDimValue
        // reads to find a control's dimension number.
        getPageCache().put("allPoint", SerializationUtils.toJsonString(ctlsMap));
        this.setBaseF7Mapping(ctlsMap);
    }

    /**
     * 设置基础F7 对应关系Map
     * @param allDimMap
     */
    private void setBaseF7Mapping(Map<String, Map<String, String>> allDimMap){
        // Maps each control key's prefix from ReportQueryHelper.getCtrlKeyPrefix to the full key,
        // cached as JSON; when two keys share a prefix, the later one in iteration order wins.
        Map<String,String> allDimCtrlMap = new LinkedHashMap<>(16);
        Set<String> f7CtrlSet = allDimMap.keySet();
        for(String f7Ctrl : f7CtrlSet){
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
            allDimCtrlMap.put(baseF7Key,f7Ctrl);
        }
        setCache("f7_basemapping_cache",SerializationUtils.toJsonString(allDimCtrlMap));
    }

    /**
     * 设置拖拽 是否可以拖拽
     * @return
     */
    Boolean getDraggable() {
        Boolean droppable = false;
        String tab = this.getCache("cache_tab");
        if (!StringUtils.isEmpty(tab) && tab.equalsIgnoreCase("tab_dimset")) {
            droppable = true;
        }
        return droppable;
    }

    /**
     * 获取指定维度viewId
     * @param sign
     * @param dimNumber
     */
    private long getDimViewId(String sign, String dimNumber, long dataSetId) {
        // Uses the view id cached as "<sign>viewId"; when none is cached, or it is 0, falls back
        // to the default view of the dimension for the dataset.
        long viewId = 0;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(getPageCache().get(sign + "viewId"));
        }
        if(viewId == 0){
            viewId = ReportQueryHelper.getDimViewId(dataSetId,dimNumber,true);
        }
        return viewId;
    }

    public boolean isCheckModel(){
        return true;
    }

    /**
     * "spreadf7" returns the dimension number cached for the spread F7. Keys starting with "ebf7_"
     * are looked up in the F7 map, after dropping a page, row or col suffix. Other keys are
     * returned unchanged, and an ebf7_ key that is not mapped yields null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (controlKey.equals("spreadf7")) {
            return getCache("spreadf7_dimNumber");
        }
        String dimNumber = controlKey;
        if (StringUtils.isNotEmpty(controlKey)) {
            Map<String, String> f7Map = getAllF7Map(true);
            if (controlKey.startsWith("ebf7_")) {
                String suffix = ReportQueryHelper.getCtrlKeySuffix(controlKey);
                String key = controlKey;
                if (suffix.equalsIgnoreCase("page") || suffix.equalsIgnoreCase("row") || suffix.equalsIgnoreCase("col")) {
                    key = ReportQueryHelper.getCtrlKeyPrefix(controlKey);
                }
                dimNumber = f7Map.get(key);
            }
        }
        return dimNumber;
    }

    /**
     * 获取业务模型中的维度，返回维度编码列表
     * @return 维度编码列表
     */
    private List<String> getBizModelDims(){
        // Returns the dataset's dimension numbers with Account always appended, read from cache or
        // queried from eb_dataset. The list is cached only when the query returns rows. With no
        // dataset cached it is empty, which getAllF7Map treats as "no restriction".
        List<String> dimsList = new ArrayList<>(16);
        if(getCache("cache_BizModel_dims")!=null){
            dimsList = (List<String>)SerializationUtils.fromJsonString(getCache("cache_BizModel_dims"), List.class);
        }else if(!StringUtils.isEmpty(getCache("dataset"))){
            QFilter dimFilter = new QFilter("id", "=", Long.parseLong(getCache("dataset")));
            String dimFields = "entryentity.datasetdim.id as dimid,entryentity.datasetdim.number as dimnum,"
                    + "entryentity.datasetdim.name as dimname,entryentity.datasetdim.dseq as dseq";
            DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields,
                    new QFilter[] {dimFilter});
            if(dataSetDimDys!=null && dataSetDimDys.size()>0){
                for(DynamicObject dataSetDimDy:dataSetDimDys) {
                    dimsList.add(dataSetDimDy.getString("dimnum"));
                }
                //增加科目维度，默认返回
                if(!dimsList.contains(SysDimensionEnum.Account.getNumber())){
                    dimsList.add(SysDimensionEnum.Account.getNumber());
                }
                String dimsStr = SerializationUtils.toJsonString(dimsList);
                setCache("cache_BizModel_dims",dimsStr);
            }
        }
        return dimsList;
    }

    /**
     * 获取所有F7控件
     * @return 所有F7控件Key 及对应的维度编码
     */
    private Map<String, String> getAllF7Map(Boolean isCheckBizmodel) {
        // Maps generated F7 keys to dimension numbers for the model's dimensions, limited to the
        // dataset's dimensions when those are known. The cached map is returned regardless of
        // isCheckBizmodel. Example: Account, Entity and user-defined U1, U2 give ebf7_account,
        // ebf7_entity, ebf7_customize1 and ebf7_customize2.
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        if (getCache("cache_f7key_dim_map") != null) {
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
        } else {
            List<String> bizModelDims = new ArrayList<>(16);
            if (isCheckBizmodel) {
                bizModelDims = getBizModelDims();
            }
            // Called for its effect of resolving and caching the model id before the model cache
            // helper is built.
            getModelId();
            AtomicInteger userdefined_index = new AtomicInteger(1);

            Map<Long, Dimension> dimensionMap = getModelCacheHelper().getDimensions();
            for (Dimension dimension : dimensionMap.values()) {
                String dimnumber = dimension.getNumber();

                if(bizModelDims.size()>0 && !bizModelDims.contains(dimnumber)){
                    continue;
                }

                String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
                boolean isuserdefined = false;
                if("epm_userdefinedmembertree".equals(memberTreemodel)) {
                    isuserdefined = true;
                }

                String f7key = "ebf7_" + dimnumber.toLowerCase();
                if(isuserdefined) {
                    // User-defined dimensions are numbered in the iteration order of
                    // getDimensions, so their keys stay stable only as long as that order does.
                    f7key = "ebf7_customize" + userdefined_index.get();
                    userdefined_index.incrementAndGet();
                }
                f7KeyMap.put(f7key, dimnumber);
            }
            setCache("cache_f7key_dim_map", ObjectSerialUtil.toByteSerialized(f7KeyMap));
        }
        return f7KeyMap;
    }

    /**
     * 根据维度号从缓存中获取控件识图
     *
     * @param dimNum
     */
    String getControlKeyByDimNum(String dimNum, String suffix) {
        // Reverse lookup that ignores case; if several keys map to the number, the last one wins.
        // Example: "Account" with "row" gives "ebf7_account_row". An unknown number gives "".
        String key = "";
        Map<String, String> f7KeyMap = new LinkedHashMap<String, String>(16);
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
        // Resolves a control key to its base F7 key and then to a dimension number; an unknown key
        // gives "".
        Map<String, String> baseKeyMap = ReportQueryProcess.this.getAllF7Map(true);
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    /**
     * A dataset opens as a report tab keyed by its node id and named by the node text; an existing
     * tab is reused and selected.
     */
    private void handleTab2DataSet(TreeNode curNode) {
        // 多个数据集页签切换
        String tabKey = getCache("cache_tab");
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
        refreReportTab(tabManager); // 设置多数据集 页签并缓存管理的页签
        cacheTabManager(tabKey);
    }

    private void setShowDimPanel() {
        String isShow = getCache("cache_dimcontent_visiable");
        // Works as a toggle on the cached flag. "0" shows the panel and stores "1". "1", or no
        // flag at all, hides it and stores "0", so the first toggle with nothing cached hides the
        // panel.
        if (!StringUtils.isEmpty(isShow) && !isShow.equalsIgnoreCase("1")) {// 获取以前是否展示维度项
            super.getView().setVisible(true, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "1");// 缓存过滤项是否
        } else {
            super.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "0");// 缓存过滤项是否
        }

    }

    /**
     * Sets the panel explicitly and records "1" or "0", keeping the toggle above in step.
     */
    private void setShowDimPanel(Boolean isShow) {
        if (!isShow) {
            super.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "0");
        } else {
            super.getView().setVisible(true, new String[] {"eb_dimcontentpanel"});
            setCache("cache_dimcontent_visiable", "1");// 缓存过滤项是否
        }

    }

    /**
     * Looks for the model id in the cache, then the "modelid" parameter, then the user's last
     * selection, and caches the first one found. With none, it returns 0 and shows the tip at most
     * once. It never returns null.
     */
    public Long getModelId() {
        Long modelId = IDUtils.toLong(getCache("KEY_MODEL_ID"));
        if (IDUtils.isNull(modelId)) {
            modelId = IDUtils.toLong(super.getView().getFormShowParameter().getCustomParam("modelid"));
            if (IDUtils.isNull(modelId)) {
                modelId = UserSelectUtil.getModelIdAfterCreateNewData(super.getView(), "model", false);
            }
            if (IDUtils.isNull(modelId)) {
                if (checkErrorDisplayed) {
                    super.getView().showTipNotification(
                            ResManager.loadKDString("不存在任何体系，请先新增体系。", "ReportQueryProcess_0", "epm-eb-formplugin"));
                    checkErrorDisplayed = false;
                }
            } else {
                setCache("KEY_MODEL_ID", modelId.toString());
            }
        }
        return modelId == null ? 0L : modelId;
    }

    private Long alertWarn(boolean isAlert) {
        // The flag decides whether this call may show the "no model" tip.
        checkErrorDisplayed = isAlert;
        return this.getModelId();
    }

    public String getBizAppId() {
        return null;
    }

    /**
     * Returns the cached template JSON, or shows a "build the template first" tip and returns
     * null.
     */
    public String getCacheTemplatemodel() {
        String templatemodelCache = getCache("TemplateModel");
        if (!StringUtils.isEmpty(templatemodelCache)) {
            return templatemodelCache;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("请先构建报表模板", "ReportQueryProcess_53", "epm-eb-formplugin"));
        return null;
    }

    /**
     * Order: the tree's focused node, then the current node cached for the tab, then "0". Example:
     * nothing focused and nothing cached gives "0", which callers treat as the root.
     */
    public String getCurrentNodeId() {
        TreeView treeView = this.getControl("treeviewap");
        String nodeId = treeView.getTreeState().getFocusNodeId();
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
        if (isAccountTab && !"accounttab".equals(tab.getCurrentTab())) {
            tab.activeTab("accounttab");
        }
    }

    /**
     * Sharing is never allowed from the dataset tab. Elsewhere it needs a cached tree and a
     * current node that is a report, not a catalog. With no cached tree it returns false without a
     * tip.
     */
    public boolean judgeIsReportTap() {
        String curTab = getCache("cache_tab");
        boolean boolvalue = true;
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

    /**
     * Builds "catalog in (descendants)" from the cached TreeModel. It returns null when the id is
     * empty or no child ids come back.
     */
    public QFilter getInterestFilter(String nodeId) {
        QFilter qFilter = null;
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
        // getTabValue gives the bill list key per tab; the followed tab uses the share list when
        // the current catalog is "share".
        BillList billListap = this.getControl(tabMap.get(currTab).toString());
        ListSelectedRow selectedRow = billListap.getCurrentSelectedRowInfo();
        // The clicked row's primary key is used as a tree node id, so report rows open exactly as
        // if their leaf had been clicked in the tree.
        node = selectedRow.getPrimaryKeyValue().toString();
        TreeNodeEvent event = new TreeNodeEvent("", "", node);

        // 如果是指标数据关联的数据集
        if (StringUtils.isNotEmpty(getPkIdFromTargetData())) {
            this.getView().setVisible(false, new String[] {"treepanelswitchpanelrpt"});
        }

        this.clickTreeNode(event);
    }

    public void refreshDimSetList() {
        // The dataset list is reloaded with the current catalog subtree filter and cleared
        // selection.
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
        // Used when a tab has no tree: it adds an unnamed root labelled for the tab and focuses
        // it. The tab's list is filtered on model 0, the value getModelId returns when no model
        // exists.
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid("");
        TreeView tree = this.getControl("treeviewap");
        BillList billList = null;
        QFilter filter = null;

        isShowPanel(tab);
        if (tab.equals("tab_dimset")) {
            treeNode.setText(ResManager.loadKDString("数据集", "ReportQueryProcess_57", "epm-eb-formplugin"));
            billList = this.getView().getControl("billlistap4");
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
        // The share parameter is "/"-separated: segment 0 is the model id, segment 1 the tab and
        // segment 3 the share flag id, so it needs at least four segments. The share row found by
        // flag id provides the cached template and the node id that is clicked. Without a row
        // nothing happens.
        this.getView().getFormShowParameter().setAppId("bgm");
        String[] pkId = currParams.split("/");
        String modelId = pkId[0];
        String currTab = pkId[1];
        String flagid = pkId[3];

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportshare", "id,data",
                new QFilter[] {new QFilter("flagid", "=", flagid)});

        if (dynamicObject == null) {
            return;
        }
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

        // The share view shows the tree panels but hides the bill list, the show-tree switch and
        // the unlock icon.
        this.getView().setVisible(true, new String[] {"lefttreepanel"});
        this.getView().setVisible(true, new String[] {"flexpanelap4"});
        this.getView().setVisible(false, new String[] {"treepanelswitchpanelrpt"});
        // 过滤项
        this.getView().setVisible(false, new String[] {"billlistpanel"});
        this.getView().setVisible(false, new String[] {"unlockicon"});

        Tab tab = this.getControl("tabap");
        tab.activeTab(currTab);

        TreeNodeEvent event = new TreeNodeEvent("", "", dynamicObject.getString("id"));
        this.clickTreeNode(event);
    }

    /**
     * Opens the dataset tab for target data with the model passed in, the tree unlocked and the
     * lock icon hidden. A scheme target clicks its single dataset node and sets the first-open
     * flag so the tree collapses. A record target clicks with an empty node id.
     */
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

        // With no target datasets no click is made and the page stays on the empty dataset tab.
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
        // On "tab_rptquery" the description is the report name. Elsewhere it is read from the
        // eb_reportquery row matching the node's number and catalog, and falls back to the default
        // share text when none is found.
        String description = ResManager.loadKDString("报表分享", "ReportQueryProcess_51", "epm-eb-formplugin");
        String tab = getCache("cache_tab");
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
        // Matches datasets in the current catalog or any of its descendants, using the model's
        // dataset catalog rows. In target mode it also keeps only the target's datasets. The
        // current node id must be numeric, and "0" is used when none is set.
        String selectFields = "id,parent";
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_datasetcatalog", selectFields,
                new QFilter[] {fmodelid});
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
        // "unlockicon" locks the tree and caches "1"; any other key unlocks it and caches "0".
        // Exactly one of the two icons is visible afterwards.
        Boolean isLock = "unlockicon".equalsIgnoreCase(key);
        this.getView().setVisible(isLock, new String[] {"lockicon"});
        this.getView().setVisible(!isLock, new String[] {"unlockicon"});

        setCache("cache_lockLeftTree", isLock ? "1" : "0");
    }

    private void switchShowLeftPanel(boolean showLeftTree) {
        SplitContainer splitContainer = this.getControl("flexpanelap11");
        // The reopen switch "treepanelswitchpanelrpt" is visible exactly while the left panel is
        // hidden.
        splitContainer.hidePanel(SplitDirection.left, !showLeftTree);
        this.getView().setVisible(!showLeftTree, new String[] {"treepanelswitchpanelrpt"});

        setCache("cache_LeftTree_visiable", showLeftTree ? "1" : "0");
    }

    private boolean isLeftTreeLocked() {
        return "1".equals(getCache("cache_lockLeftTree"));
    }

    /**
     * Returns the memoised manager when one exists; otherwise it deserializes "<tab>_tabManager",
     * or starts an empty manager when nothing is cached.
     */
    public TabManager getTabManager(String tabKey) {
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
        // Does nothing until getTabManager has loaded a manager on this request.
        if (tabManager != null) {
            String curTabManagerName = getCurTabManagerCacheName(tabKey);
            setCache(curTabManagerName, ObjectSerialUtil.toByteSerialized(tabManager));
        }
    }

    /**
     * Rebuilds the "reporttab" metadata with one page per TabInfo, in manager order, and a busy
     * tip, then marks every page closable.
     */
    private void refreReportTab(TabManager tabManager) {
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
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
    }

    private void refreReportTab(String tabKey) {
        // Used by the outer tab listener so the report strip always shows the tabs of the newly
        // selected outer tab.
        TabManager tabManager = this.getTabManager(tabKey);
        if (tabManager != null) {
            refreReportTab(tabManager);
        }
    }

    /**
     * 我的分享主界面获取
     */

    public void showShareRepordList() {
        // Opens the eb_reportshare list in a new main tab, filtered by the current model.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_reportshare");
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
        // Drops everything from the first "(": "Sales(2024)" gives "Sales". The node id must exist
        // in the cached tree.
        String reportName = root.getTreeNode(curTreeNodId, 10).getText();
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
        // Handles row, column and page F7 changes. When the model has a field named by the key's
        // prefix, the cached template takes the new member, rules are rebound, and that field
        // mirrors the new value. A page change with a value also caches the member id under the
        // control key.
        String ctrlKey = e.getProperty().getName();
        String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
        if (suffix.equals("row") || suffix.equals("col") || suffix.equals("page")) {
            String hiddenCtrl = ReportQueryHelper.getCtrlKeyPrefix(ctrlKey);
            IDataModel model = this.getModel();

            if (model.getDataEntity().getDataEntityType().getProperties().containsKey(hiddenCtrl)) {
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


	/**
	 * Runs only on the dataset tab. Rules are bound using the first page member of each dimension;
	 * found ids are cached for initReportPlugin, and otherwise the plugin's rules are cleared. The
	 * dynamic report plugin must exist here.
	 */
	private void setDataSetBizRuid(ITemplateModel templateModel) {
		String curTab = getCache("cache_tab");

		//只在tab_dimset页签下绑定业务规则
		if("tab_dimset".equals(curTab)){
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			Map<String, Set<String>> bizRuleDimMember = getPageDimMemberByTemplate(templateModel);

			TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, null, bizRuleDimMember);
			RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
			if(CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())){
				setReportBizRules(dynamicReportProcess);
				setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
			}else{
				dynamicReportProcess.setBizRules(null);
				clearCache("cache_bizRule_query");
			}
		}
	}

	/**
	 * Example: page entries Entity [E01, E02] and Year [] give {"Entity": {"E01"}}. Entries
	 * without a dimension or members are skipped, and a null template gives an empty map.
	 */
	private Map<String, Set<String>> getPageDimMemberByTemplate(ITemplateModel templateModel) {
		Map<String, Set<String>> bizRuleDimMember = new HashMap<>(16);
		if(templateModel == null || templateModel.getPagemembentry() == null){
			return bizRuleDimMember;
		}

		for(IPageDimensionEntry p : templateModel.getPagemembentry()){
			if(p.getDimension() == null || p.getMembers() == null || p.getMembers().isEmpty()){
				continue;
			}

			Set<String> memNums = new HashSet<>(16);
			memNums.add(p.getMembers().get(0).getNumber());
			bizRuleDimMember.put(p.getDimension().getNumber(), memNums);
		}

		return bizRuleDimMember;
	}

	/**
	 * Writes the newly chosen member into the cached dynamic template and returns it. It returns
	 * null when the control is not in "allPoint", the template is fixed or not cached, or the
	 * value was cleared.
	 */
	private ITemplateModel changeTemplateModeDimValue(PropertyChangedArgs e)
	{
		String ctrlKey = e.getProperty().getName();
		ITemplateModel templateModel =null;
		String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
		if(suffix.equals("row")||suffix.equals("col")||suffix.equals("page"))
		{
			Map<String,Map<String,String>> allMap =(Map<String,Map<String,String>>)(SerializationUtils.fromJsonString((String) getCache("allPoint"), Map.class));
			if(!allMap.containsKey(ctrlKey))
				return templateModel;
			String dimNum = allMap.get(ctrlKey).get("number");
			String templatemodleCache =getCache("TemplateModel");
			String templateType = getCache("templatetype");
			if(BgTemplateTypeEnum.EBFIX.getNumber().equalsIgnoreCase(templateType)||StringUtils.isEmpty(templatemodleCache)){
				return templateModel;
			}
			if(e.getChangeSet()[0].getNewValue()==null || e.getChangeSet()[0].getNewValue()==""){return templateModel;}
			DynamicObject newDy  = (DynamicObject)e.getChangeSet()[0].getNewValue();
			DynamicObject oldDy = (DynamicObject)e.getChangeSet()[0].getOldValue();
			templateModel  = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
			setTemplateModeMumberValue(templateModel,dimNum,newDy,oldDy,suffix);
			setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		}
		return templateModel;
	}

	/**
	 * For row or column changes, the first entry of the dimension in each partition gets the
	 * member. For page changes, the first page entry of that dimension gets it, and its cached
	 * view id is recorded in the template's dimension views.
	 */
	private void setTemplateModeMumberValue(ITemplateModel templateModel, String dimNum, DynamicObject newDy, DynamicObject oldDy, String suffix)
	{
		if(templateModel==null)
			return;
		if("row".equalsIgnoreCase(suffix))
		{
			for(int index=0;index<templateModel.getPartitionSetting().getRowPartition().size();index++)
			{
				RowColPartition rowPart = (templateModel.getPartitionSetting().getRowPartition().get(index));
				setRowColMember(rowPart,dimNum,newDy,oldDy);
			}
		}
		else  if("col".equalsIgnoreCase(suffix))
		{
			for(int index=0;index<templateModel.getPartitionSetting().getColPartition().size();index++)
			{
				RowColPartition colPart = (templateModel.getPartitionSetting().getColPartition().get(index));
				setRowColMember(colPart,dimNum,newDy,oldDy);
			}
		}	else  if("page".equalsIgnoreCase(suffix))
		{
			for(int index=0;index<templateModel.getPagemembentry().size();index++)
			{
				IPageDimensionEntry pageDim = templateModel.getPagemembentry().get(index);
				if(pageDim.getDimension().getNumber().equalsIgnoreCase(dimNum))
				{
					String viewId = null;
					if((viewId =getViewId(dimNum,suffix))!=null)
						templateModel.getDimemsionViews().put(dimNum, Long.valueOf(viewId));
					setMemberValue(dimNum,pageDim.getMembers(),newDy,oldDy);
					break;
				}
			}
		}
	}

	private String getViewId(String dimNum, String suffix)
	{
		// Tries the control-based key "<f7 key>_<suffix>viewId", then "<dimNum>viewId"; null when
		// neither is cached.
		String viewId = this.getPageCache().get(getControlKeyByDimNum(dimNum,suffix)+"viewId");
		if (viewId == null) {
			viewId = this.getPageCache().get(dimNum+"viewId");
		}
		return viewId;
	}

	private void setRowColMember(RowColPartition rowcolPart,String dimNum,DynamicObject newDy,DynamicObject oldDy)
	{
		// Only the first entry for the dimension in a partition is replaced; later entries keep
		// their members.
		for(int row=0;row<rowcolPart.getRowColDimensionEntries().size();row++)
		{
			if(rowcolPart.getRowColDimensionEntries().get(row).getDimension().getNumber().equalsIgnoreCase(dimNum))
			{
				IRowColDimensionEntry rowDim =rowcolPart.getRowColDimensionEntries().get(row);
				setMemberValue(dimNum,rowDim.getMembers(),newDy,oldDy);
				break;
			}
		}
	}

	private void setMemberValue(String dimNum, List<IDimensionMember> members,DynamicObject newDy,DynamicObject oldDy)
	{
		// The member list becomes exactly one member, the new value, with scope ONLY.
		int scrop = RangeEnum.ONLY.getIndex();
		members.clear();
		members.add(new DefaultDimMember(newDy.getLong("id"),newDy.getString("name"),newDy.getString("number"),scrop));
	}

	/**
	 * Filters by the ids of the root's direct child catalogs in the cached TreeModel.
	 */
	public QFilter myReportFilter() {
		TreeModel treemodel = TreeModel.toTreeModel(getPageCache());
		Set<TemplateCataLogTree> cataLogTrees =treemodel.getRoot().getChildren();
		List<String> allNodeList = new ArrayList<>(cataLogTrees.size());
		for(TemplateCataLogTree cataLogTree : cataLogTrees)
		{
			String id = cataLogTree.getId().toString();
			allNodeList.add(id);
		}

		QFilter filter = new QFilter("id", "in", ReportQueryHelper.getLongList(allNodeList));
		return filter;
	}

	/**
	 * Expands each page dimension's members into member numbers using getMemberSort with the
	 * member's scope and the dataset's view. Example: Entity member E0 might expand to {E0, E1,
	 * E2}. A cached custom filter then trims each set: {"Entity":["E1","E9"]} leaves {E1}. The
	 * result replaces the cached filter.
	 */
	public void setCustomDimFilterCache(ITemplateModel templateModel)
	{
		Map<String,Set<String>> templateMembers = new HashMap<>(16);
		getModelId();
		Map<String, Long> dimensionViews = ReportQueryHelper.getDimensionViews(getDataSetId());


		for(IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry())
		{
            String dimnumber = pageDimensionEntry.getDimension().getNumber();
			Set<String> membersets = templateMembers.get(dimnumber);
			if(membersets==null)
			{
				membersets = new LinkedHashSet<>();
			}
			List<IDimensionMember> dimensionMembers = pageDimensionEntry.getMembers();
			for(IDimensionMember dimensionMember : dimensionMembers)
			{
				List<Member> members = getModelCacheHelper().getMemberSort(dimnumber,dimensionViews.get(dimnumber),dimensionMember.getNumber(),dimensionMember.getScope());
				if(members!=null&&members.size()>0)
				{
					for(Member member: members)
					{
						membersets.add(member.getNumber());
					}
				}

			}

			templateMembers.put(dimnumber,membersets);
		}

		if(!StringUtils.isEmpty(getCache("customdimfielter"))){
		 	Map<String,List<String>> customMap = (Map<String,List<String>>)(SerializationUtils.fromJsonString((String) getCache("customdimfielter"), Map.class));
			for(Map.Entry<String,Set<String>> dimMap : templateMembers.entrySet()){
				String key =dimMap.getKey();
				if(customMap!=null&&customMap.containsKey(key))
					dimMap.getValue().retainAll(customMap.get(key));
			}
		}
		setCache("customdimfielter",SerializationUtils.toJsonString(templateMembers));
	}

	private void setModelLabel(String modeldname) {
		((Label)this.getControl("modellabel")).setText(modeldname);
		((Label)this.getControl("modellabelrpt")).setText(modeldname);
	}

	private void isShowPanel(String currTab) {
		// Shows the bill list area and, inside it, only the panel belonging to the given tab.
		isShowBillList(true);
		getView().setVisible(currTab.equals("tab_rptquery"), "templatelistpanelap");
		getView().setVisible(currTab.equals("tab_dimset"), "accountpanel");
		getView().setVisible(currTab.equals("tab_myinterest"), "myinterestpanel");
	}

	/**
	 * Returns an empty map when no tree is cached; otherwise the current node must be found, since
	 * its id is checked against "share".
	 */
	private Map getTabValue() {
		Map<String,String> tabMap= new HashMap<>(16);
		String curTreeNodId = getCurrentNodeId();
		TreeNode root = getCacheTreeNode();
		if(root==null) {
			return tabMap;
		}
		TreeNode curNode =root.getTreeNode(curTreeNodId,10);
		Boolean isShare = checkShareNode(curNode.getId());
		tabMap.put("tab_rptquery", "billlistap");
		tabMap.put("tab_dimset", "billlistap4");
		tabMap.put("tab_myinterest", isShare?"billlistap2":"billlistap1");
		tabMap.put("tab_myreport", "myreportbilllist");
		return tabMap;
	}

	/**
	 * A catalog is the share catalog when its number is "share"; the id must be numeric.
	 */
	private Boolean checkShareNode(String nodeId) {
		Boolean isShare = false;
		TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
		long curNodeId =Long.parseLong(nodeId);
		TemplateCataLogTree curReportCataLogTree=(TemplateCataLogTree)treemodel.searchByNodeId(curNodeId);
		if(curReportCataLogTree!=null&&curReportCataLogTree.getNumber().equalsIgnoreCase("share"))
		{
			isShare =true;
		}
		return isShare;
	}

	private void tabVisible(String currParams) {
		this.getView().setVisible(false, "modelswitch","btn_schemesaveas","selectscheme");
		String[] pkId= currParams.split("/");
		String modelId = pkId[0];
		setCache("KEY_MODEL_ID",modelId);
	}

	private Long getDataSetId() {
		// 0 means no dataset is cached; otherwise the cached string must parse as a long.
		String dataset = getCache("dataset");
		if(StringUtils.isEmpty(dataset))
		{
			return 0l;
		}
		return Long.parseLong(dataset);
	}

	private String getPkIdFromMessCenter() {
		return (String)getView().getFormShowParameter().getCustomParam("pkId");

	}
	private String getPkIdFromTargetData() {
		return (String)getView().getFormShowParameter().getCustomParam("targetPkId");
	}

	private String getFromPageModelId() {
		return (String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
	}

	private String getTargetFlag() {
		return (String)getView().getFormShowParameter().getCustomParam("targetFlag");
	}


	private void setModelFilter() {
		// Each filter from ModelUtil gets "id = current model" OR-ed on before the list is set on
		// the model F7.
		QFilter filter1 =new QFilter("id", "=",getModelId());
		BasedataEdit basedataEdit = (BasedataEdit)getView().getControl("model");
		getView().getFormShowParameter().setAppId("bgm");
		List<QFilter> modelFilters = ModelUtil.getModelFilter(getView());
		List<QFilter> filters = new ArrayList<>(modelFilters.size());
		for (QFilter filter: modelFilters
		) {
			filter.or(filter1);
			filters.add(filter);
		}
		basedataEdit.setQFilters(filters);
	}

	/**
	 * Adds tab-specific filters when a bill list loads. The "tab_rptquery" list gets the catalog
	 * subtree and dynamic type, and the dataset list gets dataDimFilter. On the followed tab, the
	 * share list gets reports shared to the user and the other list gets the followed subtree
	 * filter.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		if (e.getSource() instanceof BillList) {
			BillList billList=(BillList) e.getSource();
			String currTab = getCache("cache_tab");
			String currNodeId = getCurrentNodeId();
			if("tab_rptquery".equals(currTab)&&"billlistap".equals(billList.getKey())){
				QFilter qFilter1 = getqFilter(currNodeId);
				QFilter qFilter2 = new QFilter("templatetype", "=", BgTemplateTypeEnum.DYNAMIC.getNumber());
				if(qFilter1 == null){
					e.getQFilters().add(qFilter2);
				}else{
					e.getQFilters().add(qFilter1.and(qFilter2));
				}
			}else if("tab_dimset".equals(currTab)&&"billlistap4".equals(billList.getKey())){
				e.getQFilters().add(dataDimFilter());
			}else if("tab_myinterest".equals(currTab)){
				if("billlistap2".equals(billList.getKey())){
					QFilter qFilter5 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
					QFilter qFilter6 = new QFilter("sharestatus", "=", "A");
					QFilter qFilter7 = new QFilter("modelid", "=", getModelId());
					e.getQFilters().add(qFilter5.and(qFilter6).and(qFilter7));
				}else{
					e.getQFilters().add(getInterestFilter(currNodeId));
				}
			}
			return;
		}
	}


	/**
	 * All five lists send hyperlink clicks to hyperLinkClick and filter events to setFilter in
	 * this plugin.
	 */
	private void addListPanelListener() {
		BillList billlistap =(BillList)this.getControl("billlistap");
		BillList billlistap1=(BillList)this.getControl("billlistap1");
		BillList billlistap2=(BillList)this.getControl("billlistap2");
		BillList billlistap4=(BillList)this.getControl("billlistap4");
		BillList myreportbilllist = (BillList)this.getControl("myreportbilllist");
		billlistap.addHyperClickListener(this);
		billlistap1.addHyperClickListener(this);
		billlistap2.addHyperClickListener(this);
		billlistap4.addHyperClickListener(this);
		myreportbilllist.addHyperClickListener(this);
		billlistap.addSetFilterListener(this);
		billlistap1.addSetFilterListener(this);
		billlistap2.addSetFilterListener(this);
		billlistap4.addSetFilterListener(this);
		myreportbilllist.addSetFilterListener(this);
	}

	/**
	 * Saves the cached template through ReportQueryHelper to obtain a template id. It maps that id
	 * to the first member id of each page dimension and opens the export form in
	 * "flexpanel4export" with the Base64 map and the empty row and column flags. It stops with a
	 * tip when no template, no page dimensions, or a memberless page dimension is found.
	 */
	private void beginExport() {
		getView().getPageId();
		String templatemodleCache = getCache("TemplateModel");
		if(StringUtils.isEmpty(templatemodleCache)){
			getView().showTipNotification(ResManager.loadKDString("请先确定维度组合","ReportQueryProcess_61","epm-eb-formplugin", new Object[0]));
			return;
		}
		Map<String,Map<String,Long>> map = new LinkedHashMap<>(16);
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
		// The template is saved before the page dimension checks below, so it is stored even when
		// export then stops.
		Long templateId = ReportQueryHelper.saveTemplate(templateModel,templatemodleCache);
		Map<String,Long> dimMemberMap = new LinkedHashMap<>(16);
		List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		if(pagemembentry==null){
			getView().showTipNotification(ResManager.loadKDString("页面维不存在","ReportQueryProcess_62","epm-eb-formplugin", new Object[0]));
			return;
		}
		for (IPageDimensionEntry iPageDimensionEntry:pagemembentry) {
			String dimNumber = iPageDimensionEntry.getDimension().getNumber();

			if (CollectionUtils.isEmpty(iPageDimensionEntry.getMembers())) {
				getView().showTipNotification(ResManager.loadKDString("维度组合已改变，请点击维度组合的确定按钮后再操作","ReportQueryProcess_63","epm-eb-formplugin", new Object[0]));
				return;
			}

			Long memberId = iPageDimensionEntry.getMembers().get(0).getId();
			dimMemberMap.put(dimNumber,memberId);
		}
		map.put(String.valueOf(templateId),dimMemberMap);
		FormShowParameter formShowParameter =new FormShowParameter();
		formShowParameter.setFormId("eb_export_gm");
		formShowParameter.setCustomParam("taskprocessid","0");
		formShowParameter.setCustomParam("processtype","TASK");
		formShowParameter.setCustomParam("isReportQuery","1");
		formShowParameter.setCustomParam("temp",SerializationUtils.serializeToBase64(map));
		formShowParameter.setCustomParam("isShowEmptyRow",getCache("isEmptyrowsVisible"));
		formShowParameter.setCustomParam("isShowEmptyCol", getCache("isEmptycolsVisible"));
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanel4export");
		CloseCallBack closeCallBack = new CloseCallBack(this,"exportReport");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	public IModelCacheHelper getModelCacheHelper()
	{
		// Created once per plugin instance from the model id at that moment; later model changes
		// in the same request keep the old helper.
		if(modelCacheHelper==null)
			modelCacheHelper =ModelCacheContext.getOrCreate(getModelId());
		return modelCacheHelper;
	}
	
	/**
	 * 展开设计器
	 * @param templateModel
	 */
	private void showInContainerDesigner(ITemplateModel templateModel, boolean isShareNode) {
		
		// Shows the designer inside the "designer" container using a page id cached for
		// eb_rptquerydesigner. It passes model, dataset, target, tab, current node and tree, plus
		// the template only when one is given. Share mode hides the float and list-switch buttons.
		getView().setVisible(!isShareNode, new String[] {"designer_switchlist","designer_float"});
		setCache("isMyShareNode", SerializationUtils.toJsonString(isShareNode));
		FormShowParameter showParameter = new FormShowParameter();
		setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
		String pageId = getPageIdAndCache(getPageCache(),"eb_rptquerydesigner");
		showParameter.setPageId(pageId);
		
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
		showParameter.setCustomParam("targetPkId", this.getPkIdFromTargetData());
		showParameter.setCustomParam("targetFlag", this.getTargetFlag());
		showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
		showParameter.setCustomParam("cur_node_id", this.getCurrentNodeId());
		showParameter.setCustomParam("cache_tree_node",  SerializationUtils.toJsonString(this.getCacheTreeNode()));
		
		showParameter.setCustomParam(this.getCurNodeCacheName(), this.getCache(this.getCurNodeCacheName()));
		if(templateModel!=null) {
			showParameter.setCustomParam("TemplateModel",
					TemplateModelJSONUtil.toJSONString(templateModel));
		}
		if("tab_myinterest".equalsIgnoreCase(this.getCache("cache_tab"))) {
			showParameter.setCustomParam("reportqueryid", getCache("reportqueryid"));
		}
		String querySettingCacheKey="querysetting"+getCache("reportqueryid");
		// The key uses the cached report query id; without one it is "querysettingnull", which is
		// normally absent, so the query-setting button stays hidden.
		boolean showQuerySetting=getCache(querySettingCacheKey)!=null;
		
		getView().setVisible(showQuerySetting, new String[] {"btn_querysetting"});
		if(showQuerySetting) {
			String querySetting=getCache(querySettingCacheKey);
			showParameter.setCustomParam("querysetting", querySetting);
			
			ShareSettingDto shareSettingDto=SerializationUtils.fromJsonString(querySetting,ShareSettingDto.class);
			// The report's stored settings become the current node's toolbar cache. A null field
			// leaves that cache unchanged, because the getOrCache methods read rather than write
			// on null.
			this.getOrCacheUnit(shareSettingDto.getDataUnit());
			this.getOrCacheHideEmptyRow(shareSettingDto.getHideEmptyDataRow());
			this.getOrCacheHideEmptyCol(shareSettingDto.getHideEmptyDatCol());
			this.getOrCacheMemberShowType(shareSettingDto.getMemberShowType());
		}
		showParameter.setCustomParam("isMyShareNode", isShareNode);
		showParameter.setFormId("eb_rptquerydesigner");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("designer");
		showParameter.setCaption(ResManager.loadKDString("设计器","ReportQueryProcess_74","epm-eb-formplugin",new Object[0]));
		getView().showForm(showParameter);
	}

	/**
	 * 打开浮动设计器
	 */
	private void toOpenFloatDesigner() {
		// 判断是否为我的共享表进入
		boolean isMyShareNode = Boolean.parseBoolean(this.getCache("isMyShareNode"));
		// The designer receives this operation and answers through dealMsg, where dealOperation
		// opens the floating designer in the matching mode.
		String operation = isMyShareNode? "openFloatDesignerShare":"openFloatDesigner";
		CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", operation,
				new Object[0]);
		sendMsg(this.getView(), commandParam);
	}

	/**
	 * 打开浮动设计器
	 * @param templateModel
	 */
	private void openFloatDesigner(ITemplateModel templateModel, boolean isShareNode) {
		// Opens the floating designer on the same cached page id. Its close callback
		// "eb_rptquerydesigner" may redraw the embedded designer, and the dimension panel is
		// hidden while it is open.
		if (templateModel == null) {
			this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		String pageId = getPageIdAndCache(getPageCache(),"eb_rptquerydesigner");
		showParameter.setPageId(pageId);
		showParameter.setFormId("eb_rptquerydesigner");
		showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
		showParameter.setCustomParam("targetPkId", this.getPkIdFromTargetData());
		showParameter.setCustomParam("targetFlag", this.getTargetFlag());
		showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
		showParameter.setCustomParam("cur_node_id", this.getCurrentNodeId());
		showParameter.setCustomParam(this.getCurNodeCacheName(), this.getCache(this.getCurNodeCacheName()));
		String querySettingCacheKey="querysetting"+getCache("reportqueryid");
		if(StringUtils.isNotEmpty(this.getCache(querySettingCacheKey))) {
			String querySetting=getCache(querySettingCacheKey);
			showParameter.setCustomParam("querysetting", querySetting);
		}
		// 判断是否为“我的共享表”进入
		showParameter.setCustomParam("isMyShareNode", isShareNode);
		showParameter.setCloseCallBack(new CloseCallBack(this, "eb_rptquerydesigner"));
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
		this.setShowDimPanel(false);
	}

	/**
	 * 打开分级页面
	 * @param templateModel
	 */
	private void openDesignerListPage(ITemplateModel templateModel) {
		// The modal list page returns a Base64 template through the callback named by its form id,
		// which closedCallBack loads and then shows the dimension panel again.
		String formId="eb_rptquerydesigner_list";
		if(templateModel==null) {
			this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCustomParam("TemplateModel",TemplateModelJSONUtil.toJSONString(templateModel));
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
		showParameter.setCloseCallBack(new CloseCallBack(this,formId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		this.getView().showForm(showParameter);
		this.setShowDimPanel(false);
	}
	
	/**
	 * 处理设计器的回传客户端指令。
	 * @param com
	 */
	public void dealMsg(CommandParam com) {
		// Messages come from the designer. "dimdesigner" carries an operation with a template, and
		// "close_designer" or "show_designer" only toggle the dimension panel.
		String operation = com.getOperation();

		if ("dimdesigner".equals(operation)) {
			showSettingRpt(com);
		}
		else if ("close_designer".equals(operation))
		{
			setShowDimPanel(false);
		}
		else if ("show_designer".equals(operation))
		{
			 setShowDimPanel(true);
		}
	}
	
	private void showSettingRpt(CommandParam com) {
		// Parameters are [node id, operation key, template JSON]; fewer than three throws a
		// business exception.
		List<Object> param = com.getParam();
		if (param == null || param.size() < 3) {
			throw new KDBizException(ResManager.loadKDString("设计器返回数据异常。", "ReportQueryProcess_73", "epm-eb-formplugin",
					new Object[0]));
		}
		
		// 注入前校验树选择的数据与当前是否为同一个。
		Object nodeId = param.get(0);
		// The node id is compared with String.equals; a designer opened for another report is
		// refused with a tip so its template is not applied to the wrong report.
		if(!this.getCurrentNodeId().equals(nodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。", "ReportQueryProcess_72", "epm-eb-formplugin",
					new Object[0]));
			return;
		}
		
		// Remembered so the floating designer's close callback redraws only when this node is
		// still current.
		this.setCache("cache_designer_node_id", nodeId.toString());
		String operationKey = (String) param.get(1);
		String templateModelParam = (String) param.get(2);
		kd.epm.eb.spread.template.ITemplateModel templateModel = TemplateModelJSONUtil
				.parseITemplateModel(templateModelParam);
		if (templateModel == null) {
			return;
		}
		
		this.dealOperation(templateModel,operationKey);
	}
	
	private void dealOperation(kd.epm.eb.spread.template.ITemplateModel templateModel,String operationKey) {
		// Each case answers an operation sent earlier by checkBeforeOperation or
		// toOpenFloatDesigner; unknown keys are ignored.
		switch (operationKey) {
		// 刷新报表数据
		case "refreshReport":
			this.afterGetTemplateModel(templateModel);
			break;
		// 打开浮动设计器
		case "openFloatDesigner":
			this.openFloatDesigner(templateModel, false);
			break;
		// 另存共享表打开浮动设计器事件
		case "openFloatDesignerShare":
			this.openFloatDesigner(templateModel, true);
			break;
		// 检查共享表是否已经存在，不存在则继续流程
		case "checkExistRptTarScheme":
			// True means a stored scheme with the same layout already exists, so the scheme form
			// is not opened.
			boolean exist = this.checkExistRptTarScheme(templateModel);
			if (exist) {
				this.getView().showTipNotification(ResManager.loadKDString("该方案已存在，无需另存", "ReportQueryProcess_69", "epm-eb-formplugin", new Object[0]));
				return;
			}
			this.openReportQuerySchemeEditPage();
			break;
		case "checkBeforeInterst":
			afterGetTemplateModel(templateModel);
			openRptQueryInfo("interest_close","add");
			break;
		case "checkBeforeSaveInterest":
			afterGetTemplateModel(templateModel);
			openRptQueryInfo("interest_close","saveas");
			break;
		case "checkBeforeShare":
			openQuerySettingPage(templateModel, false);
			break;
		// 打开分级列表
		case "openDesignerListPage":
			this.openDesignerListPage(templateModel);
			break;
		case "loadReport":
			this.loadReportByTemplateModel(templateModel);
			break;
		case "loadFixReport":
			this.loadFixReportByTemplateModel(templateModel);
			break;
		default:
			break;

		}
	}
	
	/**
	 * 打开查询设置弹窗
	 */
	private void openQuerySettingPage(ITemplateModel templateModel,boolean isMyShareNode) {
		// In "my share" mode the dialog receives the setting cached for the report query, if any,
		// at 450px high under the query-setting title. Otherwise it builds a new setting from the
		// current node's toolbar state for sharing. The result comes back through the
		// "eb_querysetting" callback.
		String formId="eb_querysetting";
		if(templateModel==null) {
			this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCustomParam("TemplateModel",TemplateModelJSONUtil.toJSONString(templateModel));
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
	    showParameter.setCustomParam("templatetype", this.getCache("templatetype"));
		//获取当前页签的树节点缓存
		String treeNodeName=this.getTreeNodeCacheName(this.getCache("cache_tab"));
		String treeNodeStr=this.getCache(treeNodeName);
		showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
		showParameter.setCustomParam("cacheTreeNode",treeNodeStr );
		showParameter.setCustomParam("currentNodeId", this.getCurrentNodeId());
		showParameter.setCustomParam("reportId", this.getCurrentNodeId());
		showParameter.setCustomParam("isMyShareNode", isMyShareNode);
		if(isMyShareNode) {
	        String querySettingCacheKey="querysetting"+getCache("reportqueryid");
	        String cache_querySetting=getCache(querySettingCacheKey);
	        if(cache_querySetting!=null) {
	        	showParameter.setCustomParam("querysetting", cache_querySetting);
	        }
	        
		}
		else {
			ShareSettingDto shareSettingDto=new ShareSettingDto();
			this.setShareQuerySettingValue(shareSettingDto);
			showParameter.setCustomParam("querysetting", SerializationUtils.toJsonString(shareSettingDto));
		}
		
		showParameter.setCloseCallBack(new CloseCallBack(this, formId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("分享设置", "", "epm-eb-formplugin", new Object[0]));
		if(isMyShareNode) {
			StyleCss css=new StyleCss();
			css.setHeight("450px");
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.setCaption(ResManager.loadKDString("查询设置", "", "epm-eb-formplugin", new Object[0]));
		}
		this.getView().showForm(showParameter);
	}
	
	private void afterGetTemplateModel(kd.epm.eb.spread.template.ITemplateModel templateModel) {
		// Main reload path. It marks the cache as a dynamic report and stores the template. It
		// takes the first member of each page dimension as defaults and for rule binding, loads
		// data and restores outline state. It then reapplies the node's unit, member display and
		// empty row and column choices, and saves the user's query scheme.
		this.getCache("cache_tab");
		String templateType=BgTemplateTypeEnum.DYNAMIC.getNumber();
		String isReport="1";
		this.setCache("templatetype", templateType);
		this.setCache("isreport", isReport);
		this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		
		Map<String, Long> defaultDimMember=new HashMap<>(16);
		Map<String,Set<String>> bizRuleDimMember=new HashMap<>(16);
		for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
			// Every page dimension entry needs at least one member, since the first one supplies
			// both the default id and the rule member number.
			defaultDimMember.put(p.getDimension().getNumber(), p.getMembers().get(0).getId());
			Set<String> memNums=new HashSet<>(16);
			memNums.add(p.getMembers().get(0).getNumber());
			bizRuleDimMember.put(p.getDimension().getNumber(),memNums);
		}
		if(dynamicReportProcess==null) {
			this.initReportPlugin(templateType,isReport);
		}
		dynamicReportProcess.setTemplateModel(templateModel);
		dynamicReportProcess.setDefaultDimMember(defaultDimMember);
		// 处理业务规则
		Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
		TemplateTaskDto templateTaskDto=new TemplateTaskDto(0l,null,bizRuleDimMember);
		RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
		// Found rule ids go to the plugin and to the cache so initReportPlugin restores them on
		// later requests; otherwise both are cleared.
		if(CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())) {
			dynamicReportProcess.setBizRules(templateTaskDto.getRuleIds());
			this.setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
		}
		else {
			dynamicReportProcess.setBizRules(null);
			this.clearCache("cache_bizRule_query");
		}
		// 加载报表数据
		dynamicReportProcess.afterCreateNewData(null);
		
		// 判断查询表格是否是收缩状态
        String isShrink = this.getPageCache().get("isShrink");
		if (StringUtils.isNotEmpty(isShrink)) {
			spreadInvoker.expandRowOrColOutlines(10, false, 0, true);
		} else {
			spreadInvoker.expandRowOrColOutlines(10, true, 0, true);
		}
		
		SpreadContainer spContainer = new SpreadContainer(this.getView(), "report");
		spContainer.setVirtualMode("virtualModelCallBack", true);
	    // spread容器关闭工具栏
	    spContainer.closeToolbar();
		getPageCache().put("isVirtualMode", "1");
		spContainer.setDisplayContent("", "", "");
		//数据单位
		this.dataUnitChange(this.getOrCacheUnit(null));
		//维度显示类型
		dynamicReportProcess.itemClick(new ItemClickEvent(this, this.getOrCacheMemberShowType(null), "donothing"));
		//隐藏|显示空行、空列
		this.hideShowEmptyRows("0".equals(this.getOrCacheHideEmptyRow(null)));
		this.hideShowEmptyCols("0".equals(this.getOrCacheHideEmptyCol(null)));
		//自适应列宽
		dynamicReportProcess.autoFitCols(true);
		
		this.saveUserQueryFilter(templateModel);
	}
	
	private void saveUserQueryFilter(ITemplateModel templateModel) {
		String tab = this.getCache("cache_tab");
		// 仅在维度设置页签且无目标数据时保存查询方案
		if(tab.equalsIgnoreCase("tab_dimset") && StringUtils.isEmpty(this.getPkIdFromTargetData())) {
			String curTreeNodIdStr=this.getCurrentNodeId();
			if(!StringUtils.isEmpty(curTreeNodIdStr)) {
				ReportQueryHelper.SaveUserQueryScheme(ReportQueryHelper.getUserId(), this.getModelId(), Long.parseLong(curTreeNodIdStr), templateModel);				
			}
		}
	}

	private String getOrCacheUnit(String unit) {
		// Acts as a getter when given null and as a setter otherwise, keyed by the current node.
		// Example: on node 123, "btn_unit4" writes "cache_data_unit123", and a later null call
		// returns "btn_unit4". An empty cache returns "btn_unit0", and the setter returns null.
		if(unit==null) {
			String cache=this.getCache("cache_data_unit"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "btn_unit0";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_data_unit"+this.getCurrentNodeId(), unit);
			return null;
		}
	}
	private String getOrCacheMemberShowType(String memberShowType) {
		// Same null-read, value-write pattern per node; the default is "show_dimname".
		if(memberShowType==null) {
			String cache=this.getCache("cache_member_showtype"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "show_dimname";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_member_showtype"+this.getCurrentNodeId(), memberShowType);
			return null;
		}
	}
	
	private String getOrCacheHideEmptyRow(String hideEmptyRow) {
		// Same pattern per node; "0" (show) is returned when nothing is cached.
		if(hideEmptyRow==null) {
			String cache=this.getCache("cache_hide_empty_row"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "0";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_hide_empty_row"+this.getCurrentNodeId(), hideEmptyRow);
			return null;
		}
	}
	
	private String getOrCacheHideEmptyCol(String hideEmptyCol) {
		// Same pattern per node for empty columns; "0" (show) is returned when nothing is cached.
		if(hideEmptyCol==null) {
			String cache=this.getCache("cache_hide_empty_col"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "0";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_hide_empty_col"+this.getCurrentNodeId(), hideEmptyCol);
			return null;
		}
	}
	
	private Long getUserId() {
		return ReportQueryHelper.getUserId();
	}

	private void setShareQuerySettingValue(ShareSettingDto shareSettingDto) {
		// Fills all four fields from the current node's cache, using each getter's default where
		// nothing is cached.
		shareSettingDto.setDataUnit(this.getOrCacheUnit(null));
		shareSettingDto.setHideEmptyDataRow(this.getOrCacheHideEmptyRow(null));
		shareSettingDto.setHideEmptyDatCol(this.getOrCacheHideEmptyCol(null));
		shareSettingDto.setMemberShowType(this.getOrCacheMemberShowType(null));
	}
	
	/**
	 * Registered by initReportPlugin only when no report type is cached. It routes spread calls
	 * named by "invokemethod" to the dynamic or fixed report plugin, and ignores the other spread
	 * events.
	 */
	private  class ReportQuerySpreadAction extends SpreadActionAdapter implements ISpreadAction {

		public ReportQuerySpreadAction(AbstractFormPlugin plugin) {
			super(plugin);
		}
		
		@Override
		public void invokePluginMethod(SpreadEvent e) {
			String methodname=(String) e.getPostData().getInvokeParams().get("invokemethod");
			Object params= e.getPostData().getInvokeParams();
			try {
				if(dynamicReportProcess!=null) {
					// MethodUtils finds a method by name whose parameter accepts the whole invoke
					// parameter map. A missing method or a failure inside it is caught and dropped
					// without a message.
					MethodUtils.invokeMethod(dynamicReportProcess, methodname, params);
				}
				else if(fixReportProcess!=null) {
					MethodUtils.invokeMethod(fixReportProcess, methodname, params);
				}
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) {
				
			}
		}
		
		@Override
		public void showFormulaPanel(SpreadEvent e) {
		}
		
		@Override
		public void f7Click(SpreadEvent e) {
		}

		@Override
		public void cellIsLocked(SpreadEvent e) {
		}

		@Override
		public void getLookupData(SpreadEvent e) {
		}

		@Override
		public void setItemByIdFromClient(SpreadEvent e) {
		}

		@Override
		public void askExecute(SpreadEvent e) {
		}
	}
}
