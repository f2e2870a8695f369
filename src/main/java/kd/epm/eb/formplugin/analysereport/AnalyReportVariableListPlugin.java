/*
 * Backs a list page for analysis-report variables: a left tree shows the variable categories of
 * the current model and business model, and a grid shows the variables of the chosen category. A
 * tree click stores the node id in the page cache under "clickTree", and every refresh, add, copy
 * and delete reads it back through getTypeEnumByLeftTree to pick which metadata to query or open.
 * Add, copy and row hyperlinks open modal forms whose close callback reloads the grid when data
 * comes back. Delete runs a reference check, then a confirm dialog, and only confirmCallBack
 * actually deletes.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysereport.entity.VariableTypeEnum;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * Implements the tree-click and F7 listener interfaces so registerListener can pass the plugin
 * itself as the handler for the tree and the bizmodel field.
 */
public class AnalyReportVariableListPlugin extends AbstractListPlugin implements TreeNodeClickListener, BeforeF7SelectListener {
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册控件事件
        TreeView treeview = this.getControl("treeview");
        treeview.addTreeNodeClickListener(this);
        
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        entryentity.addHyperClickListener(this);
        
        this.addItemClickListeners("toolbarap");
        // Only the bizmodel field gets the F7 hook, so the model filter in beforeF7Select applies
        // to that field alone.
        this.addF7SelectListener(this, new String[]{"bizmodel"});
    }
	
	@Override
    public void afterCreateNewData(EventObject e) {
        // Model must be set before bizmodel, because getDefBizModelId and initLeftTree both read
        // it through getModelId.
        getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
        getModel().setValue("bizmodel",getDefBizModelId());
        this.initLeftTree();
    }
	
	/**
	 *  * initLeftTree:初始化左侧树
	*/
    private void initLeftTree() {
        TreeView treeview = this.getControl("treeview");
        //清除树旧节点
        treeview.deleteAllNodes();

        // The root uses the id "root" with an empty parent; each child uses its variable type
        // number as id, which is the value later cached and matched against VariableTypeEnum.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("变量分类","AnalyReportVariableListPlugin_0","epm-eb-formplugin",new Object[0]));
        //查询变量类型
        DynamicObject[] res = AnalyseRptCommonService.queryVariableType(getModelId(),getBizModelId());
        // Categories come from the current model and business model, so the tree is rebuilt
        // whenever bizmodel changes.
        for (DynamicObject o : res) {
            root.addChild(new TreeNode("root", o.getString("number"), o.getString("name")));
        }
        treeview.addNode(root);
        treeview.expand("root");

        //默认选中参数节点
        treeview.focusNode(root.getTreeNode(VariableTypeEnum.Parameter.getNumber(), 20));
        // Calls the click handler directly so the "clickTree" cache key is set and the grid is
        // loaded for the parameter node, as a user click would do.
        treeNodeClick(new TreeNodeEvent(treeview, "root", VariableTypeEnum.Parameter.getNumber()));
    }
	
	/**
	 *  * itemClick:按钮事件
	*/
	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // getBizModelId returns 0 when no business model is set, so every toolbar button, refresh
        // included, is blocked until one is chosen.
        if (this.getBizModelId() == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。","AnalyReportVariableListPlugin_1","epm-eb-formplugin"));
            return;
        }
        switch (itemKey) {
            //新增
            case "btn_add":
                addNew(itemKey);
                break;
            //删除
            case "btn_delete":
                beforDelete(itemKey);
                break;
            //刷新
            case "btn_refresh":
                refreshEntryEntity();
                break;
            //复制
            case "btn_copy":
                copyOpen(itemKey);
                break;
            default:
                break;
        }
    }
    
	/**
	 *  * propertyChanged:给属性赋值时，直接触发的事情
	*/
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is inspected.
        ChangeData changeData =  e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        //模型切换
        if("bizmodel".equals(key)){
        	if(newValue == null){
        		// Clearing the field puts the previous business model back, so the page never runs
        		// with an empty bizmodel; the old value arrives as a DynamicObject, hence the
        		// cast.
        		getModel().setValue("bizmodel", ((DynamicObject)changeData.getOldValue()).getLong("id"));
        	}else{
        		 // Rebuilding the tree also refocuses the parameter node and reloads the grid for
        		 // the new business model.
        		 this.initLeftTree();
        	}
           
        }
    }
	
	/**
	 *  * beforDelete:删除前检查
	*/
    private void beforDelete(String itemKey) {
        EntryGrid entryentity = getControl("entryentity");
        int[] selectedRows = entryentity.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的数据。","AnalyReportVariableListPlugin_2","epm-eb-formplugin"));
            return;
        }
        // deleteValidator shows its own tip when it returns false; the confirm dialog carries the
        // item key as its callback id.
        if (deleteValidator()) {
            this.getView().showConfirm(ResManager.loadKDString("是否要删除所选择的数据？","AnalyReportVariableListPlugin_3","epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey, this));
        }
    }
	
	/**
	 *  * addNew:打开新页面   1、获取当前左侧勾选的业务分类 2、获取当前的模型id
	 *  * @param: [key]
	 *  * @return: void
	*/
    private void addNew(String key) {
        FormShowParameter formShowParameter = getAddFormShowParameter(key);
        if (formShowParameter == null) {
            return;
        }
        this.getView().showForm(formShowParameter);
    }
	
	/**
	 *  * hyperLinkClick:查看详情
	 *  * @param: [evt]
	 *  * @return: void
	*/
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        int rowIndex = evt.getRowIndex();
        // The clicked row index maps straight onto the model's entry rows, which
        // refreshEntryEntity filled in load order.
        DynamicObject object = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        if (object == null) {
            return;
        }
        String typeNumber = object.getString("type");
        VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(typeNumber);
        // A row whose type number matches no VariableTypeEnum opens nothing.
        if (type == null) {
            return;
        }
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", type.getMetadata());
        openParameter.put("pkId", object.getString("id"));
        // The record opens in edit mode, keyed by the row's id, in the form named by the type's
        // metadata.
        openParameter.put("Status", String.valueOf(OperationStatus.EDIT.getValue()));
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The "update" action id is what closedCallBack matches to reload the grid after an edit.
        CloseCallBack closeCallBack = new CloseCallBack(this, "update");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     *  * closedCallBack: 关闭回调方法
     *  * @param: [evt]
     *  * @return: void
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A child form closed without return data leaves the grid untouched.
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        // "update" comes from the hyperlink form; "btn_add" and "btn_copy" are the keys
        // getAddFormShowParameter uses as action ids.
        if ("update".equals(actionId) || "btn_add".equals(actionId) || "btn_copy".equals(actionId)) {
            this.refreshEntryEntity();
        }
    }
	
	/**
	 *  * confirmCallBack:删除确认框点击“是”后删除数据并刷新
	 *  * @param: [evt]
	 *  * @return: void
	*/
	@Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        //判断当前的选项
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        // Ids are read before the refresh below, because the refresh deletes and rebuilds the grid
        // rows.
        List<Long> ids = getSelectRowIds();
        //删除当前分类下  选中的变量数据
        VariableTypeEnum value = getTypeEnumByLeftTree();
        if (value != null) {
            // Deletion goes through the metadata of the focused category, restricted to the
            // selected ids.
            DeleteServiceHelper.delete(value.getMetadata(), new QFilter[]{new QFilter("id", "in", ids)});
        }
        this.refreshEntryEntity();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","AnalyReportVariableListPlugin_9","epm-eb-formplugin"));
    }

	/**
	 *  * treeNodeClick:树的点击事件，存下当前选中的分类的number并刷新分录
	*/
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // The page cache keeps the node id between requests; getTypeEnumByLeftTree depends on this
        // key.
        getView().getPageCache().put("clickTree", nodeId);
        this.refreshEntryEntity();
    }
	
	/**
	 *  * getModelId:获取当前的体系id
	*/
	@Override
    public Long getModelId() {
        // A missing model becomes 0, which getDefBizModelId treats as "no model".
        Long value = (Long) this.getValue("model", "id");
        if (value == null) {
            value = 0L;
        }
        return value;
    }
	
	/**
	 *  * getBizModelId:获取当前的业务模型id
	*/
	private Long getBizModelId() {
        // A missing business model becomes 0, the value itemClick checks before any button runs.
        Long value = (Long) this.getValue("bizmodel", "id");
        if (value == null) {
            value = 0L;
        }
        return value;
    }
	
	/**
	 *  * refreshEntryEntity:根据选择的树节点，读取变量类型（数据库表名），查询数据，刷新分录
	*/
    private void refreshEntryEntity() {
        // A node id that matches no variable type returns null here and leaves the grid as it is.
        VariableTypeEnum value = this.getTypeEnumByLeftTree();
        if (value == null) {
            return;
        }
        String typeNumber = value.getNumber();
        IDataModel iDataModel = this.getModel();
        //清除旧数据
        iDataModel.deleteEntryData("entryentity");
        //根据树的当前选中节点，刷新界面
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("bizmodel", "=", getBizModelId());
        // Records are loaded for the focused type within the current model and business model,
        // newest modification first.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(value.getMetadata(), "id,number,name,description,modifier,modifydate", qf.toArrays(), "modifydate desc");

        if (objectMap.size() > 0) {
            // Rows are created in one batch inside beginInit and endInit, then filled one by one
            // in the order of the map's values.
            iDataModel.beginInit();
            iDataModel.batchCreateNewEntryRow("entryentity", objectMap.size());
            iDataModel.endInit();
            int i = 0;
            for (DynamicObject object : objectMap.values()) {
                // Row i receives the i-th loaded object; typeNumber is passed so the row records
                // which category it belongs to.
                AnalyseRptCommonService.fillEntryEntityRow(object, iDataModel, i, typeNumber);
                i++;
            }
            iDataModel.updateCache();
        }
        // The view is updated even when nothing was loaded, so the cleared grid shows as empty.
        this.getView().updateView("entryentity");
    }
	
	/**
	 *  * getTypeEnumByLeftTree:根据tree中选择的内容，返回变量
	 *  * @return: kd.epm.eb.formplugin.analysereport.entity.VariableTypeEnum
	*/
    private VariableTypeEnum getTypeEnumByLeftTree() {
        String focusNodeId = this.getView().getPageCache().get("clickTree");
        if (focusNodeId == null) {
            // Every action that depends on a category fails here with a business error if no tree
            // node has been clicked yet.
            throw new KDBizException(ResManager.loadKDString("请先选中左侧分类节点。","AnalyReportVariableListPlugin_4","epm-eb-formplugin"));
        }
        return VariableTypeEnum.getVariableTypeByNumber(focusNodeId);
    }

	/**
	 *  * beforeF7Select:业务模型F7按当前体系过滤
	*/
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("bizmodel".equals(name)) {
            ListShowParameter openParam = evt.getFormShowParameter();
            // The business model picker lists only business models of the current model.
            openParam.getListFilterParameter().getQFilters().add(new QFilter("model", "=", getModelId()));
        }
	}
	
	/**
	 *  * getDefBizModelId:获取默认的业务模型，未传入时取当前体系下id最小的业务模型
	*/
	private Long getDefBizModelId(){
		 Object bizmodel = getView().getFormShowParameter().getCustomParam("bizmodel");
		 if(bizmodel != null){
			 // A business model passed in by the caller wins over the lookup below and is cast
			 // directly to Long.
			 return (Long)bizmodel; 
		 }
		 Long modelId = getModelId();
		 // With no model there is nothing to look up, so 0 is returned, which blocks the toolbar
		 // until the user picks one.
		 if(modelId ==0){
			 return 0L;
		 }
		 QFBuilder qf =new QFBuilder("model","=",modelId);
		 // Sorting by id with a limit of 1 returns the lowest id; for business models 12, 7 and 30
		 // under the model, 7 is chosen.
		 DataSet rows = QueryServiceHelper.queryDataSet("getDefBizModelId","eb_businessmodel","id",qf.toArray(),"id",1);
		 try {
			 if(rows != null && !rows.isEmpty()){
				 return rows.iterator().next().getLong("id");
			 }
		 } finally {
			 // The dataset is closed in finally so it is released even if reading the row throws.
			 if(rows != null){
				 rows.close();
			 }
		 }
		 return 0L;
	}

    /**
     * 复制获取参数和数据
     *
     * @param key
     */
    private void copyOpen(String key) {
        //获取选中的数据id
        List<Long> ids = getSelectRowIds();
        // 复制只允许选中一条数据
        if (ids.size() != 1) {
            // Copy works on exactly one row; zero or several selected rows stop here with a tip.
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据。","AnalyReportVariableListPlugin_5","epm-eb-formplugin"));
            return;
        }
        VariableTypeEnum type = getTypeEnumByLeftTree();
        //参数类型只支持复制期间参数
        if (VariableTypeEnum.Parameter == type) {
            DynamicObject load = BusinessDataServiceHelper.loadSingle(ids.get(0), "eb_dimensionparameter", "dimension.number");
            // Parameter rows may be copied only when their dimension number is BudgetPeriod; if
            // the record cannot be loaded, the copy goes ahead.
            if (load != null && !"BudgetPeriod".equals(load.getString("dimension.number"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只能复制期间参数。","AnalyReportVariableListPlugin_8","epm-eb-formplugin"));
                return;
            }
        }

        FormShowParameter formShowParameter = getAddFormShowParameter(key);
        if (formShowParameter == null) {
            return;
        }
        // The copy opens the same add form as "btn_add", with copyId telling it which record to
        // start from.
        formShowParameter.setCustomParam("copyId", ids.get(0));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 添加，复制页面参数
     *
     * @param key
     * @return
     */
    private FormShowParameter getAddFormShowParameter(String key) {
        VariableTypeEnum value = getTypeEnumByLeftTree();
        if (value == null) {
            return null;
        }
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", value.getMetadata());
        // The new record is opened in add mode and given the page's model and business model, so
        // it lands in the list currently shown.
        openParameter.put("Status", String.valueOf(OperationStatus.ADDNEW.getValue()));
        openParameter.put("model", getModelId());
        openParameter.put("bizmodel", getBizModelId());
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The item key becomes the close callback's action id, which closedCallBack uses to reload
        // the grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

    /**
     * 获取选中行的id
     *
     * @return
     */
    private List<Long> getSelectRowIds() {
        EntryGrid entryentity = getControl("entryentity");
        int[] selectedRows = entryentity.getEntryState().getSelectedRows();
        List<Long> ids = new ArrayList<>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            // Each selected grid index is turned into the stored row's id, which is held as a
            // string and parsed to Long.
            ids.add(Long.parseLong(this.getModel().getEntryRowEntity("entryentity", selectedRow).getString("id")));
        }
        return ids;
    }

    /**
     * 删除验证,验证所选数据中是否存在已经被引用的数据
     *
     * @return boolean
     */
    private boolean deleteValidator() {
        VariableTypeEnum type = getTypeEnumByLeftTree();
        if (type == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中左侧分类节点。","AnalyReportVariableListPlugin_4","epm-eb-formplugin"));
            return false;
        }
        List<Long> selectRowIds = getSelectRowIds();
        // References are counted in eb_analysevarsel rows whose var is a selected id and whose
        // vartype equals the focused type, because ids of different types may overlap.
        QFilter qf = new QFilter("var", "in", selectRowIds);
        qf.and("vartype", "=", type.getNumber());
        DynamicObjectCollection obs = QueryServiceHelper.query("eb_analysevarsel", "rpttemp.name", qf.toArray());
        // 被模板引用不让删除
        if (obs.size() > 0) {
            // The set removes repeated template names before they are joined with "、" into the
            // message.
            Set<String> collect = obs.stream().map(o -> o.getString("rpttemp.name")).collect(Collectors.toSet());
            this.getView().showTipNotification(ResManager.loadResFormat("当前选中的数据包含已被模板 ( %1 ) 使用的变量，不能删除。","AnalyReportVariableListPlugin_7","epm-eb-formplugin",new Object[]{String.join("、", collect)}));
            return false;
        }
        // Combination variables are also checked against judge conditions, where an id may appear
        // as either the source or the compare value of an entry row.
        if (VariableTypeEnum.Combination == type) {
            // 被判断条件引用不让删除
            qf = new QFilter("entryentity.source", "in", selectRowIds);
            qf.or(new QFilter("entryentity.compare", "in", selectRowIds));
            obs = QueryServiceHelper.query("eb_judgecondition", "name", qf.toArray());
            if (obs.size() > 0) {
                // These names are not deduplicated, so one condition referencing several selected
                // combinations may be listed more than once.
                List<String> names = obs.stream().map(o -> o.getString("name")).collect(Collectors.toList());
                this.getView().showTipNotification(ResManager.loadResFormat("当前选中的数据包含已被判断条件 ( %1 ) 使用的组合，不能删除。","AnalyReportVariableListPlugin_6","epm-eb-formplugin",new Object[]{String.join("、", names)}));
                return false;
            }
        }
        // Reached only when neither check found a reference, which lets beforDelete show the
        // confirm dialog.
        return true;
    }

}
