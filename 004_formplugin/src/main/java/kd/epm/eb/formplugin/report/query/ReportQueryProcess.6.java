package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 报表查询界面
 */
public class ReportQueryProcess extends AbstractFormPlugin implements  EBPermission, TreeNodeClickListener, HyperLinkClickListener , EbMembPerm, SetFilterListener,
        DynamicPage, MainPage, ReportQueryDesignerConstant {


    private TabManager tabManager = null;

    /**
     * 所有维度列表
     */
    private List<IDimension> allDims = new ArrayList<>(16);


    private void showModelForm() {

        Long modelId = getModelId();

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);

        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        // The current model is preselected only when one is set; the picker result returns under
        // the "modelclick" callback id.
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
        // The control may have no filters, so a fresh list is started before the default model
        // filters are added.
        if(qFilterList == null){
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.addAll(ReportQueryHelper.getDefModelFilter(getView()));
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
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            TreeView tree = this.getControl("treeviewap");
            TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
            // The focused node id must be a numeric string, or parseLong throws.
            ITreeNode currenttreenode = treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
            List<Long> childids = treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);

            if (childids.size() > 0) {

                //设置子目录下的方案目录为父目录
                List<String> childidStrs = childids.stream().map(id -> id.toString()).collect(Collectors.toList());
                // The list is non-empty here, so the IN clause always has at least one id.
                String idstrings = String.format("(%s)", String.join(",", childidStrs));
                StringBuilder sql_eb = new StringBuilder();
                // Queries under any removed catalog are moved to the parent of the focused node.
                // This runs before the delete below so that no query is left pointing at a deleted
                // catalog. Example: ids [11, 12] give "(11,12)".
                sql_eb.append("update t_eb_reportquery set freportcatalogid = ").append(currenttreenode.getParent().getId()).append(" where freportcatalogid in ").append(idstrings);
                DB.execute(DBRoute.of("epm"), sql_eb.toString());

                //删除子目录（包含所有下级子目录）
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_reportcatalog"), childids.toArray());
            }
            refreshTree(null);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportQueryProcess_28", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void uninterestConfirmCallBack(MessageBoxClosedEvent mbce) {
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            String curNodeCacheName = getCurNodeCacheName();
            String curNodeKey = getCache(curNodeCacheName);

            Long nodeid = IDUtils.toLong(curNodeKey);
            DeleteServiceHelper.delete("eb_reportquery", new QFilter[] {new QFilter("id", "=", nodeid)});
            ReportQueryHelper.deleleUserQuerySchemeDy(getUserId(), getModelId(), nodeid, true);
            getView().showTipNotification(ResManager.loadKDString("取消关注成功！", "ReportQueryProcess_29", "epm-eb-formplugin", new Object[0]));
            // Clear the current-node key before removeReportTab, which writes the first remaining
            // tab's key back into it; reversing the order would wipe that new selection.
            clearCache(curNodeCacheName);
            removeReportTab(nodeid);
            clickRefresh();
        }
    }

    private void removeReportTab(Long key) {
        // Null and 0 mean no report node, so no tab is touched.
        if(key == null || key == 0){
            return;
        }

        String tabKey = getCache("cache_tab");
        TabManager tabManager = getTabManager(tabKey);
        tabManager.releaseTabByKey(String.valueOf(key));
        getView().executeClientCommand("closeTab", new Object[]{String.valueOf(key)});
        // When tabs remain, the first one becomes both selected and current; when none remain, the
        // left panel is shown again.
        TabInfo firstTabInfo = tabManager.getFirstTabInfo();
        if(firstTabInfo!=null) {
            tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
            String curNodeCacheName = getCurNodeCacheName();
            setCache(curNodeCacheName, firstTabInfo.getTabKey());
        }else {
            switchShowLeftPanel(true);
        }
        // Persist the tab manager last, so the cached state already reflects the released tab and
        // the new selection.
        cacheTabManager(tabKey);
    }


    private void modelCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            if (returnData.size() > 0) {
                // Only the first selected row is used; the picker is opened single-select.
                Long model = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                this.setModelLabel(returnData.get(0).getName());
                this.getModel().setValue("model", model);
                this.setCache("KEY_MODEL_ID", model.toString());
                // Every cache derived from the previous model is dropped before clickRefresh, so
                // the refresh rebuilds dimensions, F7 mappings and per-tab trees for the newly
                // chosen model.
                this.clearCache("cache_f7key_dim_map");
                this.clearCache("cache_dimcontent_visiable");
                this.clearCache("cache_alldims");

                String tab_rptquery = "tab_rptquery";
                String tab_dimset = "tab_dimset";
                String tab_myinterest = "tab_myinterest";
                String tab_myreport = "tab_myreport";

                // Each of these four tabs keeps its own tree-node, current-node and tab-manager
                // cache entries, and all of them are cleared.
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

    private void reportCatalogCallBack(ClosedCallBackEvent evt) {
        List<Long> ids = evt.getReturnData() == null ? null :(ArrayList)evt.getReturnData();
        if (ids != null && ids.size() > 0) {
            // Refresh the tree first so the newly returned catalog id can be found. The parent id
            // stays null if the node is missing or has no parent.
            TreeModel treeModel = this.refreshTree(null);
            Long nodeid = (Long)ids.get(0);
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
        // The tree operation buttons appear only on the my-interest tab.
        if (tabKey.equalsIgnoreCase("tab_myinterest")) {
            //树形菜单按钮显示
            view.setVisible(true, new String[]{"panel_treebtn"});
        }else {
            view.setVisible(false, new String[]{"panel_treebtn"});
        }
    }

    private void setBtnVisiable(String tabKey, Boolean isList) {
        IFormView view = this.getView();
        // 我的报表分组页面显示-我的报表页签
        Boolean isShowMyReport = tabKey.equalsIgnoreCase("tab_myreport");
        view.setVisible(isShowMyReport, new String[]{"tab_myreport"});

        // List mode hides the report buttons whatever the tab is. Tabs other than my-interest and
        // dimension-settings change only the visibility of the my-report tab.
        if (isList) {
            view.setVisible(false, new String[]{"btn_interest","btn_share", "btn_sharerecord","btn_baseinfo","btn_dataunit",
                    "btn_hideemptyrow","btn_attachement","exportdata","show_dimname","btn_querysetting","btn_close","btn_exit1","btn_expendrow","btn_shrinkrow"});
            view.setVisible(true, new String[]{"btn_exit"});
        } else if (tabKey.equalsIgnoreCase("tab_myinterest")) {
            view.setVisible(true, new String[]{"btn_baseinfo","btn_interest","btn_uninterest","btn_hideemptyrow","btn_dataunit","btn_share", "btn_sharerecord","btn_saveasinterest","exportdata","show_dimname","btn_close","btn_exit1","btn_expendrow","btn_shrinkrow"});
            view.setEnable(true, new String[]{"btn_uninterest"});
            view.setVisible(false, new String[]{"btn_attachement","btn_querysetting","btn_exit"});
        } else if (tabKey.equalsIgnoreCase("tab_dimset")) {
            // A dimension-settings page opened with a target pk shows the scheme save-as and
            // select buttons in place of the interest buttons.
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
        // The map must contain "entity", or this throws. Only user-defined member tree controls
        // are renamed, and their caption is set in the zh_CN locale.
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

    private void setAllDims(Boolean forceRefresh){
        // With no model selected, allDims is left as it was.
        if(this.getModelId() == 0){
            return;
        }

        // Dimensions are serialized into the page cache so later requests can rebuild the list
        // without querying the model again.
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
            // The form receives a clone, so changes made to its entity type do not alter the
            // original instance; a clone failure is rethrown unchecked.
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
        final String ctrlKey = e.getKey();
        // Controls ending in "_row" or "_col" (but not "_id") are created at runtime as TextEdit.
        // They are draggable and droppable only on the dimension-settings tab.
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
        // The full control map is stored as JSON, and the prefix-to-control mapping is rebuilt
        // from it.
        getPageCache().put("allPoint", SerializationUtils.toJsonString(ctlsMap));
        this.setBaseF7Mapping(ctlsMap);
    }

    /**
     * 设置基础F7 对应关系Map
     * @param allDimMap
     */
    private void setBaseF7Mapping(Map<String, Map<String, String>> allDimMap){
        Map<String,String> allDimCtrlMap = new LinkedHashMap<>(16);
        Set<String> f7CtrlSet = allDimMap.keySet();
        // If several control keys share a prefix, the last one in key-set order wins the mapping.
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
        // Dragging is enabled only when the cached current tab is tab_dimset.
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
        long viewId = 0;
        // A cached view id of 0, or no cached id, falls back to looking it up by dataset and
        // dimension number.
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

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // controlKey must be non-null. "spreadf7" reads its dimension from the cache, keys without
        // the "ebf7_" prefix are returned unchanged, and an unmapped ebf7 key yields null.
        if (controlKey.equals("spreadf7")) {
            return getCache("spreadf7_dimNumber");
        }
        String dimNumber = controlKey;
        if (StringUtils.isNotEmpty(controlKey)) {
            Map<String, String> f7Map = getAllF7Map(true);
            if (controlKey.startsWith("ebf7_")) {
                String suffix = ReportQueryHelper.getCtrlKeySuffix(controlKey);
                String key = controlKey;
                // Position suffixes are stripped, so the page, row and col variants of a control
                // resolve to the same dimension as the base control.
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
        List<String> dimsList = new ArrayList<>(16);
        // The result is cached only when the dataset has dimensions; an empty result is never
        // cached, so the query runs again on the next call.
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
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        // The cache key does not depend on isCheckBizmodel, so whichever call fills it first
        // decides whether the map is filtered by dataset dimensions. It is cleared when the model
        // changes.
        if (getCache("cache_f7key_dim_map") != null) {
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
        } else {
            List<String> bizModelDims = new ArrayList<>(16);
            if (isCheckBizmodel) {
                bizModelDims = getBizModelDims();
            }
            getModelId();
            AtomicInteger userdefined_index = new AtomicInteger(1);

            Map<Long, Dimension> dimensionMap = getModelCacheHelper().getDimensions();
            for (Dimension dimension : dimensionMap.values()) {
                String dimnumber = dimension.getNumber();

                // An empty dataset dimension list means no filtering, so every model dimension
                // gets a control.
                if(bizModelDims.size()>0 && !bizModelDims.contains(dimnumber)){
                    continue;
                }

                String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
                boolean isuserdefined = false;
                if("epm_userdefinedmembertree".equals(memberTreemodel)) {
                    isuserdefined = true;
                }

                // Example: dimension number "Account" maps to "ebf7_account". User-defined
                // dimensions instead get ebf7_customize1, ebf7_customize2, and so on, numbered in
                // the iteration order of the dimension map.
                String f7key = "ebf7_" + dimnumber.toLowerCase();
                if(isuserdefined) {
                    f7key = "ebf7_customize" + userdefined_index.get();
                    userdefined_index.incrementAndGet();
                }
                f7KeyMap.put(f7key, dimnumber);
            }
            setCache("cache_f7key_dim_map", ObjectSerialUtil.toByteSerialized(f7KeyMap));
        }
        return f7KeyMap;
    }

}
