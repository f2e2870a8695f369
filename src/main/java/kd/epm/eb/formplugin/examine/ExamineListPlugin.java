/*
 * Drives the list page for examine relations: a category tree on the left and a bill list of
 * examine records on the right, filtered to the clicked tree node and all its descendants. The
 * page cache is the shared state: it holds the whole tree as JSON, the clicked node as JSON and
 * the selected model id. pageRefresh rebuilds the tree first, then the list, because the list
 * filter in setFilter reads the clicked node that the tree rebuild stores. Toolbar and tree-button
 * clicks pass a permission check before they are dispatched. Delete actions run only from the
 * confirm callback, and forms opened here report back through closedCallBack. A custom list data
 * provider rewrites each formula into its display form before the rows are shown.
 */
package kd.epm.eb.formplugin.examine;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examine.check.ExamineCheckServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 勾稽关系
 */
public class ExamineListPlugin extends MainSubAbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, CreateListDataProviderListener, EBPermission,HyperLinkClickListener {
    /**
     * Written to only in setFilter, to trace the filters it adds.
     */
    private static final Log log = LogFactory.getLog(ExamineListPlugin.class);
    /**
     * Key of the model basedata field; its id is also mirrored into the page cache under
     * "KEY_MODEL_ID" whenever it is set or changed.
     */
    protected static final String MODEL_KEY = "model";

    /**
     * Toolbar item keys matched in itemClick; beforeItemClick runs checkPermission on each key
     * before dispatch.
     */
    private static final String BAR_ADD = "baradd";//新增
    private static final String BAR_COPY = "barcopy";//复制
    private static final String BAR_ENABLE = "barenable";
    private static final String BAR_FORBIDDEN = "barforbidden";//禁用
    private static final String BAR_EXAMINE_CHECK = "barexaminecheck";
    private static final String BAR_CHECK_REPORT = "barcheckreport";// 勾稽检查详情
    private static final String BAR_REFRESH = "barrefresh";//刷新
    private static final String BAR_DELETE = "bardelete";//删除
    private static final String BAR_EXIT = "barexit";//退出
    private static final String TOOLBARAP = "toolbarap";//菜单栏
    private static final String VARIABLE_SET = "variable_set";

    /**
     * Key of the bill list control whose selection drives copy, delete, status change, check and
     * report.
     */
    private static final String BILLLISTKEY = "billlistap";
    /**
     * Buttons above the left tree, handled in click rather than itemClick.
     */
    private static final String BTN_ADD = "btnadd";//新增
    private static final String BTN_EDIT = "btnedit";//修改
    private static final String BTN_DELETE = "btndelete";//删除
    private static final String TREE_VIEW_AP = "treeviewap"; //左侧树形列表
    /**
     * Page-cache key holding the whole tree as JSON; written by initLeftTree and read on node
     * click and on category delete.
     */
    private static final String LEFT_TREE = "lefttree";
    /**
     * Page-cache key holding the clicked node as JSON, including its data map and children;
     * setFilter, the add/edit/delete actions and closedCallBack all read it.
     */
    private static final String CLICK_NODE_CACHE = "clickNodeCache"; // 点击左侧树节点缓存
    /**
     * Callback ids passed to showConfirm and matched in confirmCallBack.
     */
    private static final String CONFIRM_DELETE_TREE_NODE = "confirmDeleteTreeNode";
    private static final String CONFIRM_DELETE_EXAMINE = "confirmDeleteExamine";
    /**
     * Custom parameter that carries the byte-serialized clicked node to the category form.
     */
    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
    /**
     * Return value of the category form that makes closedCallBack rebuild the tree and focus the
     * cached node.
     */
    protected static final String AFTER_ADD_TREE_NODE = "afterAddTreeNode";
    /**
     * Close-callback id of the examine add form; on close, closedCallBack reloads the list.
     */
    protected static final String AFTER_AE_EXAMINE = "afterAEExamine";

    private static final String BUSINESS_MODEL_KEY = "businessmodel";

    /**
     * Code stored on the root category that generateTree creates when a model has none.
     */
    private static final String CATEGORY_ROOT_CODE = "kingdeeVirtualRoot";

    @Override
    public void initialize() {
        // Registering here lets createListDataProvider replace the list's data provider before the
        // list loads.
        super.initialize();
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        TreeView leftTree = this.getControl(TREE_VIEW_AP);
        leftTree.addTreeNodeClickListener(this);
        this.addItemClickListeners(TOOLBARAP);
        this.addClickListeners(BTN_ADD,BTN_EDIT,BTN_DELETE);

        // The model and business model fields may be missing from the form, hence the null checks;
        // both route their F7 through beforeF7Select.
        BasedataEdit dataEdit = this.getControl(MODEL_KEY);
        if (dataEdit != null){
            dataEdit.addBeforeF7SelectListener(this);
        }
        dataEdit = this.getControl(BUSINESS_MODEL_KEY);
        if(dataEdit != null){
            dataEdit.addBeforeF7SelectListener(this);
        }
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
    }

    /**
     * @description 新建数据后赋默认值。
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A null or unset id leaves the tree and list unbuilt and only shows a warning.
        Long modelId = getModelIdAfterCreateNewData();
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL_KEY, modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            pageRefresh();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ExamineListPlugin_23", "epm-eb-formplugin"));
        }
    }

    /***
     * F7选择前设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case MODEL_KEY:
                // 体系下拉
                PluginUtils.setModelFilter(event, this.getView());
                break;
            case BUSINESS_MODEL_KEY:
                // Appends model = current model to the field's existing filters, so the business
                // model F7 lists only models of the selected model; when the field has no filters,
                // a new list is used.
                ListShowParameter showParameter = event.getFormShowParameter();
                List<QFilter> filters = ((BasedataEdit)event.getSource()).getQFilters();
                if(filters == null){
                    filters = new ArrayList<>(16);
                }
                filters.add(new QFilter("model","=",this.getCurModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(filters,null));
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case MODEL_KEY://体系
                // getCurModelId gives 0 when the field is cleared, so the cache stores "0" and
                // initLeftTree then empties the tree.
                Long newModelId = this.getCurModelId();
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), newModelId);
                this.getPageCache().put("KEY_MODEL_ID", newModelId.toString());
                pageRefresh();
                break;
            case BUSINESS_MODEL_KEY://业务模型
                // The tree's level-2 nodes come from business models, so a change rebuilds both
                // tree and list.
                pageRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only Control sources carry a key to check against.
        if(evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control)evt.getSource()).getKey());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String column = event.getFieldName();
        // A click on the number link opens the record, so the edit permission is checked first.
        if("number".equals(column)){//编码
            checkPermission();
        }
    }

    /**
     * Looks up the permission items of this view's entity, then the entry for operation
     * "bardimedit". The entry is "@"-separated, and its first three parts go in order to
     * doEBCheckPermission; for example "a@b@c" becomes (a, b, c). A missing entity map, a missing
     * entry or fewer than three parts skips the check.
     */
    private void checkPermission() {
        String source = getView().getEntityId();
        if (StringUtils.isBlank(source)) {
            // A view without an entity id cannot be matched to permission items.
            throw new KDBizException("view is null.");
        }
        String operation = "bardimedit";
        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get(source);
        if (entityItems != null) {
            String permItem = entityItems.get(operation);
            if (permItem != null) {
                String[] items = permItem.split("@");
                if(items != null && items.length>=3){
                    doEBCheckPermission(items[0],items[1],items[2]);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // "1" opens the category form in add mode and "2" in edit mode; showTreeAddOrEditForm
            // checks which levels are allowed.
            case BTN_ADD:// 左侧新增分类按钮
                showTreeAddOrEditForm("1");
                break;
            case BTN_EDIT:// 左侧修改分类按钮
                showTreeAddOrEditForm("2");
                break;
            case BTN_DELETE:// 左侧删除分类按钮
                showTreeDeleteFrom();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Every toolbar item key goes through the permission check before itemClick acts on it.
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BAR_ADD://新增
                showExamineAddForm();
                break;
            case BAR_COPY://复制
                copyExamine();
                break;
            case BAR_DELETE://删除
                showExamineDeleteForm();
                break;
            case BAR_REFRESH://刷新
                pageRefresh();
                break;
            case BAR_EXIT://退出
                this.getView().close();
                break;
            case BAR_FORBIDDEN://禁用
                changeExamineStatus(BAR_FORBIDDEN);
                break;
            case BAR_ENABLE://启用
                changeExamineStatus(BAR_ENABLE);
                break;
            case BAR_EXAMINE_CHECK: // 勾稽检查
                checkExamine();
                break;
            case BAR_CHECK_REPORT://勾稽检查详情
                showReportListForm();//展示详情报表
                break;
            case VARIABLE_SET://变量赋值
                showVariableSetFrom();
                break;
            default:
                break;
        }
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // Also used for the list filters, so 0 means no model is selected.
        return this.getCurModelId();
    }

    /**
     * 变量赋值逻辑
     */
    private void showVariableSetFrom() {
        // Looks for an existing variable record of this model with type "2". If one exists, the
        // form opens on it by primary key; otherwise it opens without a pk and the model and type
        // go in as custom params.
        Map<String, Object> params = new HashMap<>(16);
        // Unboxing is safe because getCurModelId returns 0L rather than null.
        long modelId = getModelId();

        QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "2");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id",qFilter.toArray());

        Long id = null;
        params.put("model", modelId);
        params.put("type", "2");

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);

        if (dynamicObject != null) {
            id = dynamicObject.getLong("id");
            parameter.setPkId(id.toString());
        }
        parameter.setCaption(ResManager.loadKDString("变量赋值", "ExamineListPlugin_39", "epm-eb-formplugin"));
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 展示报表
     */
    private void showReportListForm(){
        // The selection only gates opening; the report form receives just the model id, as a
        // string.
        BillList billList = this.getControl(BILLLISTKEY);
        if (billList.getSelectedRows().size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "ExamineListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("eb_examinereportlist");
        Map<String,Object> value = new HashMap<>(16);
        value.put("modelId",String.valueOf(this.getCurModelId()));
        param.setCustomParams(value);
        this.getView().showForm(param);
    }


    /**
     * 更改勾稽关系状态
     * @param statusStr 操作文本
     */
    private void changeExamineStatus(String statusStr){
        // Loads the full records for the selected keys, sets status "0" for disable and "1" for
        // anything else, and saves them all in one call. It then logs, reloads the list and shows
        // a message that matches the action.
        BillList billList = this.getControl(BILLLISTKEY);
        if (billList.getSelectedRows().size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "ExamineListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        DynamicObject[] doArr = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        for (DynamicObject dynamicObject : doArr) {
            dynamicObject.set("status", BAR_FORBIDDEN.equals(statusStr) ? "0" : "1");
        }
        SaveServiceHelper.save(doArr);
        this.writeLog(ResManager.loadKDString("启用/禁用", "ExamineListPlugin_1", "epm-eb-formplugin"), ResManager.loadKDString("启用/禁用成功", "ExamineListPlugin_2", "epm-eb-formplugin"));
        this.initBillList();
        if (BAR_FORBIDDEN.equals(statusStr)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExamineListPlugin_32", "epm-eb-formplugin"));
        } else if (BAR_ENABLE.equals(statusStr)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExamineListPlugin_33", "epm-eb-formplugin"));
        }
    }

    /**
     * @param evt e
     * @description 左侧树节点点击
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node is looked up in the cached tree, searching down to depth 20, rather than taken
        // from the event, so the cached copy carries its data map and children for setFilter.
        String id = evt.getNodeId().toString();
        TreeNode root = getLeftRootFromCache();
        if (root != null) {
            putClickNodeToCache(root.getTreeNode(id, 20));
        }
        // Reloading the list makes setFilter read the node just cached.
        this.initBillList();
    }

    /**
     * @param evt e
     * @description 窗口关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        // Every close callback, whatever its action id, fails here when no clicked node is cached.
        TreeNode curNode = getClickNodeFromCache();
        if (curNode == null) {
            throw new KDBizException(ResManager.loadKDString("获取不到树节点缓存，请联系技术人员。", "ExamineListPlugin_3", "epm-eb-formplugin"));
        }
        Object backData = evt.getReturnData();
        if (backData != null && curNode != null) {
            String backDataStr = backData.toString();
            switch (backDataStr) {
                case AFTER_ADD_TREE_NODE://新增分类时，重新刷新当前树结构，并将树焦点聚焦到新增的节点上
                    // pageRefresh rebuilds the tree and re-resolves the cached node; the focus
                    // then goes to the node cached before the refresh.
                    this.pageRefresh();
                    TreeView treeView = this.getControl(TREE_VIEW_AP);
                    treeView.focusNode(curNode);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExamineListPlugin_31", "epm-eb-formplugin"));
                    break;
                default:
                    break;
            }
        }
        // The examine add form reloads the list whatever data it returns.
        if (actionKey.equals(AFTER_AE_EXAMINE)) {
            initBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case CONFIRM_DELETE_TREE_NODE://删除左侧树节点回调事件
                // Deletion proceeds only when the result value is Yes; any other answer leaves the
                // data untouched.
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                    deleteTreeNodes();
                }
                break;
            case CONFIRM_DELETE_EXAMINE:
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                    deleteExamine();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Works in two passes over the page. It first collects member references from every
        // formula, groups them by dimension and queries member info once for the whole page. It
        // then replaces each row's formula with its display form, so the query runs per page
        // rather than per row.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                List<String> membInfoStrList = new ArrayList<>(16);
                for (DynamicObject row : allRows) {
                    String formulaStr = row.getString("formula");
                    ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
                }
                Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList);
                Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, getCurModelId());
                for (DynamicObject row : allRows) {
                    String formulaStr = row.getString("formula");
                    row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo));
                }
                return allRows;
            }
        });
    }

    /**
     * Order matters: initLeftTree re-caches the clicked node, and initBillList's filter reads it.
     */
    private void pageRefresh() {
        initLeftTree();
        initBillList();
    }

    private void initLeftTree() {
        TreeView treeLeft = this.getView().getControl(TREE_VIEW_AP);
        // Model id 0 means no model is selected; clearing the click cache makes the list filter
        // fall back to group 0.
        if (Objects.equal(0L, this.getCurModelId())) {
            treeLeft.deleteAllNodes();
            this.getPageCache().remove(CLICK_NODE_CACHE);
            return;
        }
        TreeNode leftNode = generateTree();
        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);     //新增(更新)节点
        treeLeft.addNode(leftNode);
        this.spreadAllNode(leftNode);   //将树展开
        // Later node clicks and category deletes look nodes up in this cached copy.
        putLeftRootToCache(leftNode);
        // 点击缓存节点为null时，设置点击缓存节点
        TreeNode lastNode = getClickNodeFromCache();
        // A previously clicked node is re-resolved by id in the fresh tree, so its children
        // reflect new data; if it no longer exists, the lookup yields null and the cache entry is
        // removed. With no earlier click, the focus goes to the first business model node, or to
        // the root when there are no business models.
        if (lastNode != null) {
            lastNode = leftNode.getTreeNode(lastNode.getId(), 20);
        } else if (leftNode.getChildren() != null && !leftNode.getChildren().isEmpty()) {
            lastNode = leftNode.getChildren().get(0);
        } else {
            lastNode = leftNode;
        }
        if (lastNode != null) {
            treeLeft.focusNode(lastNode);   //聚焦节点
            putClickNodeToCache(lastNode);   //缓存当前节点
        } else {
            this.getPageCache().remove(CLICK_NODE_CACHE);
        }
    }


    /**
     * @param treenode Node
     * @description 展开树
     */
    private void spreadAllNode(TreeNode treenode) {
        // Marks every node open, recursing depth-first through all children.
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }

    /**
     * @return TreeNode
     * @description 生成树
     */
    private TreeNode generateTree() {
        // Loads the model's categories ordered by level, parent and createdate. The root is the
        // level-1 record with parent id 0; if there is none, a root is created and saved. Business
        // models become level-2 children of the root. Level-3 categories hang under their business
        // model and deeper ones under their parent category, so the level ordering puts parents in
        // the map before their children.
        QFilter qf = new QFilter("model", "=", getCurModelId());
        String categorysFields = "id,name,parent.id,isleaf,level,businessmodel";
        DynamicObjectCollection categorys = QueryServiceHelper.query("eb_examinecategory", categorysFields, qf.toArray(),
                "level,parent,createdate");
        DynamicObject rootObj = null;
        List<DynamicObject> root = categorys.stream().filter(p -> "1".equals(p.getString("level")) && 0 == p.getLong("parent.id")).collect(Collectors.toList());
        if (root.size() == 0) {
            // A newly created root gets a global id, the leaf flag and the fixed root code; it is
            // saved at once, so the next call finds it.
            rootObj = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
            rootObj.set("id", DBServiceHelper.genGlobalLongId());
            rootObj.set("model", getCurModelId());
            rootObj.set("isleaf", 1);
            rootObj.set("name", ResManager.loadKDString("勾稽关系分类", "ExamineListPlugin_4", "epm-eb-formplugin"));
            rootObj.set("code", CATEGORY_ROOT_CODE);
            rootObj.set("level", 1);
            rootObj.set("parent", 0);
            rootObj.set("creater", UserUtils.getUserId());
            rootObj.set("createdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{rootObj});
        } else {
            rootObj = root.get(0);
        }
        TreeNode rootLeft = setRootLeft(rootObj);

        // Extension point where subclasses can narrow qf; the category query above has already
        // run, so only the business model query sees the change.
        setOtherFilter(qf);

        Map<String, TreeNode> allNode = new HashMap<>(16);
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id,name", qf.toArray(), "number,createdate");
        String rootId = rootLeft.getId();
        List<TreeNode> level2Nodes = new ArrayList<>(16);

        // In the new EB form every level-2 node is labelled with the same "全部" text instead of the
        // business model's name.
        boolean isNewEb = isNewEbForm();
        String level2NodeText = ResManager.loadKDString("全部", "ExamineListPlugin_30", "epm-eb-formplugin");

        for (DynamicObject businessModel : businessModels) {
            TreeNode node = new TreeNode();
            String nodeText = isNewEb ? level2NodeText : businessModel.getString("name");
            node.setId(businessModel.getString("id"));
            node.setText(nodeText);
            node.setParentid(rootId);
            Map<String, Object> data = new HashMap<>();
            data.put("name", nodeText);
            data.put("level", "2");
            // For level-2 nodes, id and businessModelId are both the business model id; the add
            // forms read businessModelId from node data.
            data.put("id", businessModel.getLong("id"));
            data.put("businessModelId", businessModel.getLong("id"));
            node.setData(data);
            level2Nodes.add(node);
            allNode.put(node.getId(), node);
        }
        rootLeft.setChildren(level2Nodes);

        // Records of level 1 are left out here, so only the root chosen above represents level 1.
        List<DynamicObject> nonRootNodes = categorys.stream().filter(p -> !"1".equals(p.getString("level"))).collect(Collectors.toList());
        for (DynamicObject nonRootNode : nonRootNodes) {
            TreeNode node = new TreeNode();
            node.setId(nonRootNode.getString("id"));
            node.setText(nonRootNode.getString("name"));
            // For example, a level-3 category goes under node B (its business model), and a
            // level-4 category with parent id C goes under node C.
            if ("3".equals(nonRootNode.getString("level"))) {
                node.setParentid(nonRootNode.getString("businessmodel"));
            } else {
                node.setParentid(nonRootNode.getString("parent.id"));
            }
            Map<String, Object> data = new HashMap<>();
            data.put("name", nonRootNode.getString("name"));
            data.put("level", nonRootNode.getString("level"));
            data.put("id", nonRootNode.getLong("id"));
            data.put("businessModelId", nonRootNode.getLong("businessmodel"));
            node.setData(data);

            // When the parent is not in the map, the node is still registered for its own children
            // but never attached to the tree.
            TreeNode parentNode = allNode.get(node.getParentid());
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
                    parentNode.setChildren(new ArrayList<>(16));
                }
                parentNode.getChildren().add(node);
            }
            allNode.put(node.getId(), node);
        }
        return rootLeft;
    }

    /**
     * 设置一级树节点
     *
     * @param rootObj DynamicObject
     * @return TreeNode
     */
    private TreeNode setRootLeft(DynamicObject rootObj) {
        // The parent id read from the record is overwritten with null, so the root has no parent.
        // Its data has no businessModelId, so lookups of that key on the root give null.
        TreeNode rootLeft = new TreeNode();
        rootLeft.setId(rootObj.getString("id"));
        rootLeft.setText(rootObj.getString("name"));
        rootLeft.setParentid(rootObj.getString("parent.id"));
        Map<String, Object> data = new HashMap<>(16);
        data.put("name", rootObj.getString("name"));
        data.put("level", rootObj.getString("level"));
        data.put("id", rootObj.getLong("id"));
        rootLeft.setParentid(null);
        rootLeft.setData(data);
        return rootLeft;
    }

    /***
     * 单据列表
     * @return QFilter
     */
    private QFilter getFilter() {
        // Builds the same model and group condition that setFilter adds: the clicked node's id
        // plus all descendant ids, or group 0 when no node is clicked.
        TreeNode currentNode = this.getClickNodeFromCache();
        Set<Long> groupIds = new LinkedHashSet<>();
        if (currentNode != null) {
            this.getChildrenNodeIds(groupIds,currentNode);
        } else {
            groupIds.add(0L);
        }
        return new QFilter("model", "=", this.getModelId()).and("group", "in", groupIds);
    }

    protected Long getCurModelId() {
        // Returns 0L when the field is empty; callers treat 0 as no model selected.
        DynamicObject curModel = (DynamicObject) this.getModel().getValue("model");
        if (curModel == null) {
            return 0L;
        }
        return curModel.getLong("id");
    }

    private void showTreeDeleteFrom() {
        // Level-2 nodes are rejected using the cached click node. The focus node is then read from
        // the control, and the root is recognised by its display text equalling the localized root
        // name.
        TreeNode clickNode = this.getClickNodeFromCache();
        if(clickNode != null && clickNode.getData() != null){
            Map<String, Object> datas = (Map<String, Object>) clickNode.getData();
            if (datas!= null && "2".equals(datas.get("level"))) {
                this.getView().showTipNotification(ResManager.loadResFormat("%1节点不能删除。","ExamineListPlugin_24", "epm-eb-formplugin",getLevel2NodeType()));
                return;
            }
        }
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        Map<String, Object> map = treeView.getTreeState().getFocusNode();
        if (map == null || map.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的节点。", "ExamineListPlugin_5", "epm-eb-formplugin"));
            return;
        }
        if (Objects.equal(ResManager.loadKDString("勾稽关系分类", "ExamineListPlugin_4", "epm-eb-formplugin"), map.get("text"))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ExamineListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        String msg = ResManager.loadKDString("系统将删除选中的勾稽关系分类，请确认。", "ExamineListPlugin_7", "epm-eb-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELETE_TREE_NODE, this));
    }

    private void showTreeAddOrEditForm(String type) {
        // Adding is allowed on level 2 and deeper, editing only on level 3 and deeper. The form
        // receives the model, the node's business model id and the byte-serialized clicked node.
        // Add and edit use BTN_ADD and BTN_EDIT as close-callback ids.
        TreeNode clickNode = this.getClickNodeFromCache();
        if (clickNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分类。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        String level = ((Map<String, Object>) clickNode.getData()).get("level").toString();
        if ("1".equals(type)) {//新增
            if ("1".equals(level)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能新增勾稽关系分类，请在下级节点新增。", "ExamineListPlugin_25", "epm-eb-formplugin"));
                return;
            }
        } else {
            if ("1".equals(level)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ExamineListPlugin_26", "epm-eb-formplugin"));
                return;
            } else if ("2".equals(level)) {
                this.getView().showTipNotification(ResManager.loadResFormat("%1节点不能修改。","ExamineListPlugin_27", "epm-eb-formplugin",getLevel2NodeType()));
                return;
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model",this.getCurModelId());
        paramsMap.put("businessmodel",((Map<String, Object>) clickNode.getData()).get("businessModelId"));
        paramsMap.put(CLICK_NODE_PAGE_PARAM, ObjectSerialUtil.toByteSerialized(clickNode));
        showParameter.setCustomParams(paramsMap);
        if (Objects.equal("1", type)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, BTN_ADD);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增分类", "ExamineListPlugin_9", "epm-eb-formplugin"));
            showParameter.setCloseCallBack(closeCallBack);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
            TreeView treeView = this.getControl(TREE_VIEW_AP);
            Map<String, Object> curNodeParams = treeView.getTreeState().getFocusNode();
            // A second root guard on the control's focus node: root text together with parent id
            // "0".
            if (curNodeParams != null && ResManager.loadKDString("勾稽关系分类", "ExamineListPlugin_4", "epm-eb-formplugin").equals(curNodeParams.get("text")) && "0".equals(curNodeParams.get("parentid"))) {
                throw new KDBizException(ResManager.loadKDString("不能修改根节点。", "ExamineListPlugin_10", "epm-eb-formplugin"));
            }
            showParameter.setCaption(ResManager.loadKDString("修改分类", "ExamineListPlugin_11", "epm-eb-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, BTN_EDIT);
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * @description 勾稽关系删除
     */
    private void showExamineDeleteForm() {
        // A pre-check only: if any selected record is enabled, nothing is confirmed. deleteExamine
        // filters on disabled status again when deleting.
        BillList list = this.getControl(BILLLISTKEY);
        ListSelectedRowCollection cards = list.getSelectedRows();
        if (cards == null || cards.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要删除的记录。", "ExamineListPlugin_12", "epm-eb-formplugin"));
        } else {
            Object[] ids = cards.getPrimaryKeyValues();
            QFilter qf = new QFilter("status", "=", true).and(new QFilter("id", "in", ids));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_examine", "id", qf.toArray());
            if (dynamicObjects.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中禁用的勾稽关系。", "ExamineListPlugin_20", "epm-eb-formplugin"));
            } else {
                String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "ExamineListPlugin_13", "epm-eb-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELETE_EXAMINE, this));
            }
        }
    }

    /**
     * @description 勾稽关系新增
     */
    private void showExamineAddForm() {
        // New examine records may only be created under a level-3-or-deeper category. The form
        // receives the group (node id), the model and the business model, opens in a new tab and
        // closes with AFTER_AE_EXAMINE.
        BaseShowParameter showParameter = new BaseShowParameter();
        Map<String, Object> paramsMap = new HashMap<>(16);
        TreeNode clickNode = this.getClickNodeFromCache();
        if (clickNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分类。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        String level = ((Map<String, Object>) clickNode.getData()).get("level").toString();
        if ("1".equals(level)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能新增勾稽关系，请选择下级节点。", "ExamineListPlugin_28", "epm-eb-formplugin"));
            return;
        } else if ("2".equals(level)) {
            this.getView().showTipNotification(ResManager.loadResFormat("%1节点不能新增勾稽关系，请选择下级节点。","ExamineListPlugin_29", "epm-eb-formplugin",getLevel2NodeType()));
            return;
        }

        showParameter.setStatus(OperationStatus.ADDNEW);
        paramsMap.put("group", clickNode.getId());
        paramsMap.put("model", this.getCurModelId());
        paramsMap.put("businessmodel",((Map<String, Object>) clickNode.getData()).get("businessModelId"));
        showParameter.setCaption(ResManager.loadKDString("新增勾稽关系", "ExamineListPlugin_14", "epm-eb-formplugin"));
        showParameter.setFormId("eb_examine");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParams(paramsMap);

        CloseCallBack closeCallBack = new CloseCallBack(this, AFTER_AE_EXAMINE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Label for level-2 nodes in messages: "根" in the new EB form, otherwise "业务模型".
     */
    protected String getLevel2NodeType(){
        return isNewEbForm() ? ResManager.loadKDString("根","","")
                : ResManager.loadKDString("业务模型","","");
    }

    private void deleteTreeNodes() {
        // Uses the control's focus node rather than the click cache. It collects that node and all
        // its descendants and refuses if any examine belongs to one of those groups; otherwise it
        // deletes every collected category in one call and refreshes.
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        String curNodeId = treeView.getTreeState().getFocusNodeId();
        // 当前聚焦节点
        TreeNode curNode = this.getLeftRootFromCache().getTreeNode(curNodeId, 20);
        Set<Long> treeKeys = new LinkedHashSet<>();
        getChildrenNodeIds(treeKeys, curNode);
        QFilter qf = new QFilter("group", "in", treeKeys);
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_examine", "id", qf.toArray(), "")) {
            if (rows != null && rows.hasNext()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先删除勾稽关系，再删除勾稽关系分类。", "ExamineListPlugin_15", "epm-eb-formplugin"));
            } else {
                DeleteServiceHelper.delete("eb_examinecategory", new QFilter("id", "in", treeKeys).toArray());
                this.writeLog(ResManager.loadKDString("删除", "ExamineListPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("删除勾稽关系分类成功", "ExamineListPlugin_17", "epm-eb-formplugin"));
                this.pageRefresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * @description 删除勾稽关系
     */
    private void deleteExamine() {
        BillList billList = this.getControl(BILLLISTKEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "ExamineListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // Only disabled records (status false) are deleted; enabled ones in the selection stay and
        // do not count in deleteRows.
        QFilter qf = new QFilter("status", "=", false).and(new QFilter("id", "in", ids));
        int deleteRows = DeleteServiceHelper.delete("eb_examine",qf.toArray());
        if (deleteRows > 0) {
            // Removes the member-reference records of the selected ids through the
            // MemberQuoteService biz service, tagged with the Examine resource type.
            deleteDimQuote(ids);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin"));
            this.writeLog(ResManager.loadKDString("删除", "ExamineListPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("已禁用的勾稽关系删除成功", "ExamineListPlugin_19", "epm-eb-formplugin"));
            this.initBillList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中禁用的勾稽关系。", "ExamineListPlugin_20", "epm-eb-formplugin"));
            return;
        }
    }

    private void deleteDimQuote(Object[] ids){
        if(ids == null || ids.length==0){
            return;
        }
        // Ids are converted to Long; duplicates collapse in the set.
        Set<Long> resourceIds = Sets.newHashSetWithExpectedSize(ids.length);
        for(Object id : ids){
            resourceIds.add(IDUtils.toLong(id));
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.Examine.getType(),resourceIds});
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {

        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry carries the app id resolved from the biz app metadata and this entity's
        // number.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * @description 勾稽检查
     */
    private void checkExamine() {
        // Does nothing when nothing is selected. It counts the enabled records among the selected
        // ids; for example, 3 selected with 2 enabled gives 2 < 3 and an error, since a disabled
        // record is present. Otherwise it runs the check for the current model and user with
        // trigger EXAMINE_CHECK.
        BillList billList = this.getControl(BILLLISTKEY);
        if (billList != null) {
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows != null && !rows.isEmpty()) {
                Set<Long> examineIds = new HashSet<>(16);
                for (ListSelectedRow row : rows) {
                    // The cast assumes the list's primary keys are Long values.
                    examineIds.add((Long) row.getPrimaryKeyValue());
                }
                QFBuilder qb = new QFBuilder();
                qb.add("id", "in", examineIds);
                qb.add("status", "=", true);
                DynamicObjectCollection docs = QueryServiceHelper.query("eb_examine", "id", qb.toArray());
                if (docs != null && docs.size() < examineIds.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已禁用的勾稽关系不能进行勾稽检查，请核对。","ExamineListPlugin_21", "epm-eb-formplugin"));
                    return;
                }
                DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
                if (model != null) {
                    ExamineCheckServiceHelper.checkByExamine(this.getView(), model.getLong("id"), UserUtils.getUserId(), examineIds, TriggerEventEnum.EXAMINE_CHECK);
                }
            }
        }
    }

    /**
     * 递归获取节点及其所有子节点id
     * @param ids 收集id的集合
     * @param curNode 当前节点
     */
    private void getChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
        // Pre-order traversal: the node's id is added before its children's, and a LinkedHashSet
        // keeps that order. Ids are parsed with Long.parseLong, so a non-numeric node id throws.
        List<TreeNode> children = curNode.getChildren();
        ids.add(Long.parseLong(curNode.getId()));
        if (children != null) {
            for (TreeNode child : children) {
                getChildrenNodeIds(ids, child);
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        log.info("examine filter start");
        super.setFilter(e);
        TreeNode currentNode = this.getClickNodeFromCache();
        Set<Long> groupIds = new LinkedHashSet<>();
        if (currentNode != null) {
            this.getChildrenNodeIds(groupIds, currentNode);
        } else {
            groupIds.add(0L);
        }

        e.getQFilters().add(new QFilter("model", "=", this.getModelId()));
        e.getQFilters().add(new QFilter("group", "in", groupIds));
        log.info("examine filter end：" + e.getQFilters().toString());

    }

    private TreeNode getClickNodeFromCache() {
        // A missing or blank entry means no node is clicked.
        String treeNode = this.getPageCache().get(CLICK_NODE_CACHE);
        return StringUtils.isBlank(treeNode) ? null : (TreeNode) SerializationUtils.fromJsonString(treeNode, TreeNode.class);
    }

    private void putClickNodeToCache(TreeNode clickNode) {
        this.getPageCache().put(CLICK_NODE_CACHE, SerializationUtils.toJsonString(clickNode));
    }

    private TreeNode getLeftRootFromCache() {
        // No blank check here, so this relies on initLeftTree having cached a tree first.
        return SerializationUtils.fromJsonString(this.getPageCache().get(LEFT_TREE), TreeNode.class);
    }

    private void putLeftRootToCache(TreeNode rootleft) {
        this.getPageCache().put(LEFT_TREE, SerializationUtils.toJsonString(rootleft));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            if (statusVal == BillOperationStatus.EDIT.getValue()) {
                billShowParameter.setCustomParam("model", this.getCurModelId());
                TreeNode clickNode = this.getClickNodeFromCache();
                if (clickNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分类。", "ExamineListPlugin_8", "epm-eb-formplugin"));
                    return;
                }
                billShowParameter.setCustomParam("businessmodel",((Map<String, Object>) clickNode.getData()).get("businessModelId"));
            }
        }
    }

    private void copyExamine() {
        // Builds one copy per selected id and saves them all in a single call afterwards, so a
        // failing lookup or length check throws before anything is saved.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExamineListPlugin_34", "epm-eb-formplugin"));
            return;
        }
        BillList list = getControl(BILLLISTKEY);
        ListSelectedRowCollection cards = list.getSelectedRows();
        if (cards == null || cards.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要复制的记录。", "ExamineListPlugin_34", "epm-eb-formplugin"));
            return;
        }else{
            List<DynamicObject> copySchemes = new ArrayList<>(16);
            Object[] ids = cards.getPrimaryKeyValues();
            for(Object id : ids){
                copySchemes.add(getCopyScheme(id));
            }
            SaveServiceHelper.save(copySchemes.toArray(new DynamicObject[0]));
            this.initBillList();
        }
    }

    private DynamicObject getCopyScheme(Object id){
        // Copies every field except number and name into a new object with a new global id. Number
        // and name each get the same suffix from getCopyIndex, scoped to this entity and model.
        // The copy starts disabled (status "0"), with the current user and time as creator,
        // modifier and dates, and then gets the main/sub defaults.
        Long pkId = ConvertUtils.toLong(id);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, "eb_examine");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败", "ExamineListPlugin_35", "epm-eb-formplugin"));
        }
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_examine");
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);
        long schemeId = DB.genGlobalLongId();
        String number = scheme.getString("number");
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, "eb_examine", this.getModelId());
        String number_copy = number + indexStr;
        // For example, a 48-character number with a 3-character suffix gives 51 characters and
        // throws, so the copy is never built.
        checkNumberLength(number_copy);
        String name_copy = scheme.getString("name") + indexStr;
        checkNameLength(name_copy);
        scheme_copy.set("number", number_copy);
        scheme_copy.set("name", name_copy);
        scheme_copy.set("id", schemeId);
        scheme_copy.set("status", "0");
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        scheme_copy.set("creater", userId);
        scheme_copy.set("modifier", userId);
        scheme_copy.set("createdate", now);
        scheme_copy.set("modifydate", now);
        BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(scheme_copy);
        return scheme_copy;
    }

    private void checkNumberLength(String propertyString) {
        if (propertyString.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("勾稽关系复制后编码长度不能超过50。", "ExamineListPlugin_36", "epm-eb-formplugin"));
        }
    }
    private void checkNameLength(String propertyString) {
        if (propertyString.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("勾稽关系复制后名称长度不能超过50。", "ExamineListPlugin_37", "epm-eb-formplugin"));
        }
    }


    protected Long getModelIdAfterCreateNewData() {
        // Overridable hook; by default it asks UserSelectUtil for the model id to preselect,
        // reading the MODEL_KEY field.
        return UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL_KEY, false);
    }

    /**
     * 过滤子类业务模型树列表的数据
     * @param qf 查询条件
     */
    protected void setOtherFilter(QFilter qf) {
        // do nothing
    }
}
