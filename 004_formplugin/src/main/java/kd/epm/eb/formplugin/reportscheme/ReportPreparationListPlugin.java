package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin  implements  SearchEnterListener ,  TabSelectListener , BeforeF7SelectListener , AfterF7SelectListener , ClickListener , ItemClickListener , TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener {

    private AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);
    private Set<Long> entityIdSet = new HashSet<>(16);
    private Set<Long> templateIdSet = new HashSet<>(16);
    private Set<Long> currentEntityemplateIdSet = new HashSet<>(16);
    private Map<Long, Set<Long>> entityIdQuoteInTemplate = null;

    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }

    private TemplateEntityPermHelper templateEntityPermHelper = null;
    /**
     * Created on first use and then reused for this plugin instance.
     */
    private TemplateEntityPermHelper getTemplateEntityPermHelper(){
        if(null == templateEntityPermHelper){
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }
    private ReportPreparationListHelper reportPreparationListHelper = null;
    private ReportPreparationListHelper getReportPreparationListHelper(){
        if(null == reportPreparationListHelper){
            reportPreparationListHelper = new ReportPreparationListHelper();
        }
        return reportPreparationListHelper;
    }

    //缓存组织树
    private Map<String,TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);
    private Map<String,TreeNode> getOrgTreeNodesCacheMap(){
        return orgTreeNodesCacheMap;
    }
    private void setOrgTreeNodesCacheMap( Map<String,TreeNode> params){
        orgTreeNodesCacheMap = params;
    }
    private Map<String,TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<>(16);
    private Map<String,TreeNode> getTemplateTreeNodesCacheMap(){
        return templateTreeNodesCacheMap;
    }
    private void setTemplateTreeNodesCacheMap( Map<String,TreeNode> params){
        templateTreeNodesCacheMap = params;
    }
    private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<>(16);
    public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
        return templateCataLogTreeNodeCacheMap;
    }
    public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
        this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
    }

    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{
            "commit","approved","cancelcommit", "addrow","drillthrough","btn_import_data","btn_export_template", "delattachement"
    };
    /**
     * Same keys as the list above plus save, examine_check and currency_convert.
     */
    private static final String[] BTNKEY_STATUS_REJECT = new String[]{
            "save" , "approved", "examine_check", "currency_convert", "commit","cancelcommit", "addrow","drillthrough","btn_import_data","btn_export_template", "delattachement"
    };

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Restores the checkbox from the page cache before binding so it shows the last stored
        // choice.
        getModel().setValue( "orgallchilden" , getOrgAllChildChkValue());

    }

    private boolean isNeedPropertyChange = true;
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // While the flag is false, the whole handler is skipped, including super.propertyChanged.
        if(!isNeedPropertyChange){
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object ob = e.getChangeSet()[0].getNewValue();

        if("orgallchilden".equals( key) ){

            Boolean newVal = (Boolean)e.getChangeSet()[0].getNewValue();
            //包含下级报表
            Integer totalEntityCount = getTotalEntityCount();
            if(newVal){//勾选是否包含下级报表 ：true
                // Above 5000 entities nothing is stored or reloaded here. The choice is handed to
                // the "showAllReportProcess" confirm callback, so the cached value keeps its old
                // state until the user answers.
                if(totalEntityCount > 5000){

                    getView().showConfirm(ResManager.loadKDString( "报表数量过多，勾选后需要较长的加载时间，是否确定显示所有下级报表？", "ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0] ),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));

                }else{
                    putOrgAllChildChkValue(true);
                    initPageData( false ,  false);
                }

            }else{
                putOrgAllChildChkValue(false);
                initPageData( false ,  false);
            }

        }else if("model".equals( key)) {
            updateModelLables();
        }else if(ob instanceof DynamicObject && ((DynamicObject)ob).getString("id") != null && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())){

          getRptPluginCommonLogic().propertyChanged(e);
        }
    }


    /**
     * 记录是否包含下级子节点
     */
    public void putOrgAllChildChkValue( Boolean value ){
        // Null is stored as "false", so the cache only ever holds "true" or "false".
        getPageCache().put(  getOrgAllChildCacheKey() , value == null ? "false" : value.toString() );
    }
    public Boolean getOrgAllChildChkValue(){
        String s = getPageCache().get( getOrgAllChildCacheKey() );
        Boolean old = Boolean.valueOf(s);
        // A missing or blank entry reads as false. Any text other than "true", ignoring case, also
        // reads as false.
        return StringUtils.isBlank(s) ? Boolean.FALSE : Boolean.valueOf(s);
    }

    private String getOrgAllChildCacheKey(){
        // The key includes the current user id, so each user's choice is kept apart in the page
        // cache.
        return "orgallchilden:"+ RequestContext.get().getCurrUserId();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        Object yearObj = getModel().getValue( "year"),
                versionObj = getModel().getValue( "version"),
                datatypeObj = getModel().getValue("datatype"),
                schemeObj = getModel().getValue("schemecondition");

        // All four conditions must be chosen before any link in the grid reacts.
        if(yearObj == null ||   versionObj == null || datatypeObj == null ||    schemeObj == null){
            getView().showTipNotification( ResManager.loadKDString( "请选择条件", "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0] ));
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", rowIndex);

        if(StringUtils.equals( "reportname" , fieldName )){
            String totalSelect = (String) this.getPageCache().get("totalSelect");

            // With a cached total selection, clicking a report name opens the whole selection
            // through the btn_batchopen toolbar path instead of only the clicked row.
            if(StringUtils.isNotEmpty(totalSelect)){
                Control control =  getView().getControl("toolbarap");
                ItemClickEvent evt = new ItemClickEvent(control, "btn_batchopen", null);
                itemClick(evt);
            }
            else {
                //报表名称
                getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                getRptPluginCommonLogic().batchOpenReports(Collections.singleton(entryRowEntity.getLong("process.id")));
            }
        }else if(StringUtils.equals( fieldName , "updateuser" ) || StringUtils.equals( fieldName , "submituser" )){
            return;
        }
    }

    private void setItemvisible( boolean isVisible,  String... items ){
        getView().setVisible( isVisible , items );
    }


    @Override
    public void customEvent(CustomEventArgs e) {

        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);

            // The lock key is read from the page cache under "eb_rpt_mutexkey", and the lock is
            // released only when mutex locking is in use.
            if(isNeedMutexLock()){
                getAppCacheMutexRequestService().releaseMutexLock( (String) getPageCache().get("eb_rpt_mutexkey") , true );
            }
        }else if("closeTabs".equals(name)){
            Set<String> keys = new HashSet<>(16);
            // The argument is a JSON list of objects. Only map entries with a non-null "id" are
            // kept, as strings. For example, [{"id":1},{"x":2}] yields {"1"}. An empty result
            // closes nothing and releases no lock.
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if(keys_obj instanceof List){
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if( item instanceof Map && ( id_obj = ((Map) item).get("id") ) != null ){
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }

            if(keys.size() >0) {
                getRptPluginCommonLogic().closeTabs(keys);
                getRptPluginCommonLogic().clearSelects(keys);

                if(isNeedMutexLock()) {
                    getAppCacheMutexRequestService().releaseMutexLock((String) getPageCache().get("eb_rpt_mutexkey"), true);
                }
            }


        }
    }

    /**
     * 获取当前是否为审批意见
     */
    private boolean isApproveBill(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only the strings "1" and "2" count. A non-string value such as the number 1 fails equals
        // and gives false.
        if(customParams.get("approveBill") != null &&
                ("1".equals(customParams.get("approveBill")) || "2".equals(customParams.get("approveBill")))){
            return true;
        }
        return false;
    }

    private boolean isFromRelationGraph(){
        String idstr = (String) getView().getFormShowParameter().getCustomParam( "relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    private String getApproveBill(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams.get("approveBill") != null ){
            return String.valueOf(customParams.get("approveBill"));
        }
        // A missing approveBill defaults to "2".
        return "2";
    }

    /**
     * 弹出报表组织默认的f7框
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Fields whose key starts with "ebf7_" are handled by the shared report logic. All others
        // are handled here.
        if (e.getProperty().getName().startsWith("ebf7_")) {
            getRptPluginCommonLogic().beforeF7Select(e);
        }
        else {
            Long modelId = getModelId();
            String name = e.getProperty().getName();
            //打开参数方案f7框
            if ("schemecondition".equals(name)) {
                // The scheme F7 lists only schemes assigned to the current model in
                // eb_schemeassign.
                QFilter assignFilter = new QFilter("model", "=", getModelId());
                DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme_id", assignFilter.toArray());
                List<Long> schemeIdList = Arrays.stream(assignList).map(dyObj -> dyObj.getLong("scheme_id")).collect(Collectors.toList());
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and(new QFilter("id", "in", schemeIdList));
                e.addCustomQFilter(filter);

                e.getFormShowParameter().setCustomParam("model", modelId);
            }
            else {
                //打开维度f7框
                String dimNumber = NewF7Utils.getDimNumber(name);
                if(SysDimensionEnum.Year.getNumber().equals(dimNumber) && "year".equals(name)){
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                // The "year" field always opens the budget period dimension, whatever dimension
                // number its key yields.
                if(StringUtils.equals("year", name)){
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                        ListSelectedRow.class.getName());

                //f7年度不允许选择根节点
                if ("year".equals(name)) {
                    f7Param.setCanSelectRoot(false);
                }
                //f7版本、数据类型只能选择子节点
                if ("datatype".equals(name) || "version".equals(name)) {
                    f7Param.setOnlySelLeaf(true);
                }
                NewF7Utils.openF7(e, f7Param);
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey){
        // The spreadsheet F7 keeps its dimension number in the page cache rather than deriving it
        // from the control key.
        if (controlKey.equals("spreadf7")) {
            return (String) getPageCache().get("spreadf7_dimNumber");
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(getView(), controlKey);
    }

    /**
     * 根据选择的方案加载默认的f7框。
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

        // Changing any of the four conditions resets "include children" to false. It then fills
        // the other conditions from the scheme assignment, clears the selection cache, reloads the
        // page and clears the tab manager, in that order.
        String name = ((BasedataEdit)afterF7SelectEvent.getSource()).getFieldKey();
        switch(name){
            case "year":
            case "version":
            case "datatype":
            case "schemecondition":
                // The flag is lowered before setting orgallchilden so that propertyChanged skips
                // this programmatic change. Otherwise it would reload the grid or ask the
                // over-5000 confirm a second time. It is raised again once the cache is written.
                isNeedPropertyChange = false;
                getModel().setValue( "orgallchilden" , Boolean.valueOf( false ));
                putOrgAllChildChkValue(false);
                isNeedPropertyChange = true;

                loadF7ByScheme(afterF7SelectEvent);
                clearSelectCache();
                initPageData(true,true);
                getRptPluginCommonLogic().clearTabManager();
                break;
            default:
        }
    }

    /**
     * 根据方案加载默认的f7
     */
    private void loadF7ByScheme(AfterF7SelectEvent afterF7SelectEvent) {
        Long schemeId = null;
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        Object inputValue = afterF7SelectEvent.getInputValue();

        // The scheme id is the selected row's primary key, or else the typed input. Either must
        // parse as a long. With neither, the other conditions are left untouched.
        if(listSelectedRow != null)
            schemeId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
        else if (inputValue != null)
            schemeId = Long.parseLong(inputValue.toString());

        if(schemeId != null) {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and(new QFilter("scheme", "=", schemeId));
            // Only the newest assignment of the scheme in this model (assigntime descending, limit
            // 1) is used to fill year, version and data type.
            DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme_id, year_id, " +
                            "datatype_id, version_id", filter.toArray(),
                    "assigntime desc", 1);

            if (assignList.length > 0) {
                DynamicObject dynamicObject = assignList[0];
                Long yearId = dynamicObject.getLong("year_id");
                Long versionId = dynamicObject.getLong("version_id");
                Long datatypeId = dynamicObject.getLong("datatype_id");
                setSearchValue(yearId, versionId, datatypeId, schemeId);
            }
        }
    }



    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        String key = source.getKey();
        // Only String node ids are handled. Other id types are ignored.
        if (nodeId instanceof String) {
            treeNodeClick((String) nodeId, key);
        }
    }

    private void cacheCurrentSelectedRows(){
        MyEntryGridControl control = (MyEntryGridControl)this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();

        List<Integer> rows = new ArrayList<>(selectRows.length);
        if(selectRows.length > 0) {

            for(int selectRow : selectRows){
                rows.add(selectRow);
            }

            cacheSelectIds(rows);
        }
    }

    private void treeNodeClick(String nodeId, String key) {
        if (nodeId == null) {
            return;
        }

        setExportBtnEnableByNodeId(nodeId);

        setItemvisible( true, "lefttreepanel","flexpanelap" , "splitpanelap2" );
        setItemvisible( false, "multrptpanel" );

        // Selected rows are cached before the grid is reloaded. With no selection, the earlier
        // cache is left as it was.
        cacheCurrentSelectedRows();

        // A catalog click narrows the grid to that catalog's templates. Any other tree clears the
        // narrowing.
        if (StringUtils.equals("templatecatalogtree", key)) {
            cacheTemplateEntityId(nodeId);
        }
        else {
            getPageCache().put("templateEntityIds", "");
        }
        // The second argument is false only for the template catalog tree.
        initPageData(false,  !"templatecatalogtree".equalsIgnoreCase(key));
    }

    private void cacheTemplateEntityId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if (dynamicObject == null) {
            return;
        }
        String number = dynamicObject.getString("number");
        // The root catalog removes the key entirely. Clicks on the other trees instead store an
        // empty string under it.
        if (StringUtils.equals("root", number)) {
            this.getPageCache().remove("templateEntityIds");
        }
        else {
            Set<Long> catalogIds = new HashSet<>(16);
            // The ids cover the clicked catalog and every descendant found in the serialized tree
            // from the page cache. If that cache is empty, the set stays empty.
            String treeString = this.getPageCache().get("templatecatalogtree");
            if (StringUtils.isNotEmpty(treeString)) {
                TreeNode catalogNode = SerializationUtils.fromJsonString(treeString, TreeNode.class);
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                findAllChildren(treeNode, catalogIds);
            }

            DynamicObject[] objects = BusinessDataServiceHelper.load("eb_templateentity", "id,templatecatalog", new QFilter("templatecatalog", "in", catalogIds).toArray());
            // When the catalog holds no templates, this returns early and any earlier
            // templateEntityIds value stays in the page cache.
            if (objects.length == 0) {
                return;
            }

            Set<Long> ids = Arrays.stream(objects).map(e -> e.getLong("id")).collect(Collectors.toSet());
            this.getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }


    /**
     * Post-order walk: children are added before their parent. Node ids must be numeric strings.
     * Example: node 10 with children 11 and 12 gives {11, 12, 10}.
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids){
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children) {
                findAllChildren(child,ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    private void cacheTemplateCataLog(){
        // Runs only when the current entity has templates. The distinct catalog ids are stored
        // Base64-serialized under "templatecatalog". Otherwise the previous value is kept.
        if( CollectionUtils.isNotEmpty(currentEntityemplateIdSet) ) {
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_templateentity", "id,templatecatalog", new QFilter("id","in",currentEntityemplateIdSet).toArray());
            if(load.length>0){
                Set<Long> templatecatalog = Arrays.stream(load).map(e -> e.getLong("templatecatalog.id")).collect(Collectors.toSet());
                if(CollectionUtils.isNotEmpty(templatecatalog)){
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }
            }
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // All three tree caches are rebuilt before every search, so matching runs on current
        // nodes.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();

        Map<String, TreeNode> treeNodesMap = null;
        String lefttab = getCurrentTab();
        Search search = (Search)searchEnterEvent.getSource();
        String key = search.getKey();
        String text = searchEnterEvent.getText();
        if( StringUtils.isNotEmpty( text ) ){
            // searchap and searchap1 search the tree of the active left tab, while tsearchap
            // always searches the catalog tree. An empty cache ends the search silently.
            if(StringUtils.equals( "searchap" , key ) || StringUtils.equals("searchap1",key)){
                if("orgtab".equals( lefttab )){
                    //当前是组织树的页签
                    treeNodesMap = getOrgTreeNodesCacheMap();
                    if( treeNodesMap == null || treeNodesMap.isEmpty() ){
                        return;
                    }
                    searchTree( text , "orgtree" , treeNodesMap );

                }else if("templatetab".equals( lefttab )){
                    //当前是模板树的页签
                    treeNodesMap = getTemplateTreeNodesCacheMap();
                    if( treeNodesMap == null || treeNodesMap.isEmpty() ){
                        return;
                    }
                    searchTree( text , "templatetree" , treeNodesMap );
                }
            }else if(StringUtils.equals("tsearchap",key)){
                treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if( treeNodesMap == null || treeNodesMap.isEmpty() ){
                    return;
                }
                searchTree( text , "templatecatalogtree" , treeNodesMap );
            }
        }else{
            // Blank search text only shows a hint and searches nothing.
            getView().showTipNotification( ResManager.loadKDString( "请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0] ) );
        }
    }
}
