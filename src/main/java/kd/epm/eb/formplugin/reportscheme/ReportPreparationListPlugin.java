/*
 * Drives a budget report-preparation list page: a left organisation, template or template-catalog
 * tree, a paged grid of report processes on the right, and tabs that open individual reports for
 * editing, committing or auditing. Changing the year, version, data type or scheme, clicking a
 * tree node, searching or filtering all end in initPageData. That method collects in-scope entity
 * and template ids in initTreeData, optionally rebuilds the left tree, then builds the filtered,
 * sorted list and renders its first page. Report tabs hand loading and editing to
 * RptPluginCommonLogic and to a fixed or dynamic AbstractReportPlugin picked from the cached
 * "current_rpt_type". Page-cache keys carry state between requests: serialized trees, the
 * cross-page selection "totalSelect", the cached list id and filter conditions.
 */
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
import java.util.Iterator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.model.utils.UserSelectUtil;
import java.util.HashMap;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import java.util.Comparator;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.formplugin.reportscheme.helper.DataSetHelper;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.bos.db.DB;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.control.ConditionUtils;


/**
 * Acts as its own listener for search boxes, tabs, F7 fields, clicks, toolbar items, tree nodes,
 * the filter container and grid binding; registerListener and initialize attach these handlers to
 * the controls, and onGetControl swaps in the custom grid whose selection events feed
 * "totalSelect".
 */
public class ReportPreparationListPlugin extends AbstractListPlugin  implements  SearchEnterListener ,  TabSelectListener , BeforeF7SelectListener , AfterF7SelectListener , ClickListener , ItemClickListener , TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener {

    /**
     * Fixed-table or dynamic-table report handler for the open report tab; initReportPlugin
     * creates it from the cached report type, getReportProcessPlugin replaces it when that type
     * changes, and it stays null while no type is cached.
     */
    private AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    /**
     * Working list of report processes; initReportProcessList or the approval path fills it, the
     * filters in buildRightList narrow or replace it, and renderList finally reassigns it to the
     * slice shown on the first grid page.
     */
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);
    /**
     * Entity ids in scope for the chosen scheme, or taken from the approval processes; drives the
     * org tree, the member order used for sorting and buildOrgMemberMap, and its size is cached as
     * "totalEntityCount".
     */
    private Set<Long> entityIdSet = new HashSet<>(16);
    /**
     * Template ids in scope; initReportProcessList passes them as the template filter on the org
     * tab, and buildTemplateNodes turns them into leaves of the template tree.
     */
    private Set<Long> templateIdSet = new HashSet<>(16);
    /**
     * Template ids of the processes found by the last buildRightList query, before the
     * filter-container conditions apply; cacheTemplateCataLog and buildTemplateCataNodes derive
     * the template-catalog tree from it.
     */
    private Set<Long> currentEntityemplateIdSet = new HashSet<>(16);
    /**
     * Map read as template id to the set of entity ids that template quotes
     * (filterEntityInTemplate looks it up by template id); mirrored in the page cache under
     * "templateEntityQuote" by cacheTemplateQuote.
     */
    private Map<Long, Set<Long>> entityIdQuoteInTemplate = null;

    /**
     * Exposes the current working list; after renderList it holds only the processes of the
     * displayed page.
     */
    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }

    private TemplateEntityPermHelper templateEntityPermHelper = null;
    /**
     * Created on first use and then reused for the rest of this plugin instance.
     */
    private TemplateEntityPermHelper getTemplateEntityPermHelper(){
        if(null == templateEntityPermHelper){
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }
    private ReportPreparationListHelper reportPreparationListHelper = null;
    /**
     * Same lazy creation as the permission helper; filterEntityInTemplate also reads the field
     * directly, which is safe there because an earlier call in that method goes through this
     * getter.
     */
    private ReportPreparationListHelper getReportPreparationListHelper(){
        if(null == reportPreparationListHelper){
            reportPreparationListHelper = new ReportPreparationListHelper();
        }
        return reportPreparationListHelper;
    }

    //缓存组织树
    private Map<String,TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);
    /**
     * Org tree nodes keyed by node id, where org node ids have the form "schemeId#entityId";
     * rebuildOrgTreeCache refills it from the serialized "orgtree" before searches, so callers
     * should not rely on it surviving between requests.
     */
    private Map<String,TreeNode> getOrgTreeNodesCacheMap(){
        return orgTreeNodesCacheMap;
    }
    private void setOrgTreeNodesCacheMap( Map<String,TreeNode> params){
        orgTreeNodesCacheMap = params;
    }
    /**
     * Template tree nodes keyed by node id (catalog and template ids alike); refilled from the
     * cached "templatetree" by rebuildTemplateTreeNodeCache.
     */
    private Map<String,TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<>(16);
    private Map<String,TreeNode> getTemplateTreeNodesCacheMap(){
        return templateTreeNodesCacheMap;
    }
    private void setTemplateTreeNodesCacheMap( Map<String,TreeNode> params){
        templateTreeNodesCacheMap = params;
    }
    /**
     * Template-catalog tree nodes keyed by catalog id; refilled from the cached
     * "templatecatalogtree" before searching that tree.
     */
    private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<>(16);
    public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
        return templateCataLogTreeNodeCacheMap;
    }
    public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
        this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
    }

    /**
     * Buttons hidden in tabSelected for an approval-bill page when the bill status is "C"; the
     * save button stays visible in that state.
     */
    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{
            "commit","approved","cancelcommit", "addrow","drillthrough","btn_import_data","btn_export_template", "delattachement"
    };
    /**
     * Buttons hidden in tabSelected for an approval-bill page when the bill status is anything
     * other than "C"; this list includes "save", which may be shown again for auditors.
     */
    private static final String[] BTNKEY_STATUS_REJECT = new String[]{
            "save" , "approved", "examine_check", "currency_convert", "commit","cancelcommit", "addrow","drillthrough","btn_import_data","btn_export_template", "delattachement"
    };

    /**
     * Restores the include-subordinates checkbox from the page cache so a re-bound form shows the
     * state the user chose earlier.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        getModel().setValue( "orgallchilden" , getOrgAllChildChkValue());

    }

    /**
     * Guard set to false around programmatic changes of "orgallchilden" so propertyChanged neither
     * reloads the list nor opens a confirm; every place that clears it sets it back to true right
     * after setValue.
     */
    private boolean isNeedPropertyChange = true;
    /**
     * Handles three cases: the include-subordinates checkbox, the model field (refreshes the model
     * labels), and report page-dimension F7 fields, which are passed on to the common report
     * logic.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if(!isNeedPropertyChange){
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object ob = e.getChangeSet()[0].getNewValue();

        // Ticking the box with a cached entity count above 5000 only asks for confirmation; the
        // reload then happens in confirmCallBack under "showAllReportProcess". Example: 6200
        // entities shows the prompt, 800 entities caches "true" and reloads at once. Unticking
        // always reloads.
        if("orgallchilden".equals( key) ){

            Boolean newVal = (Boolean)e.getChangeSet()[0].getNewValue();
            //包含下级报表
            Integer totalEntityCount = getTotalEntityCount();
            // The count comes from "totalEntityCount", written by initTreeData;
            // initPageData(false, false) reloads the list without rebuilding the left trees.
            if(newVal){//勾选是否包含下级报表 ：true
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
        // A null value is stored as "false" so the cached text is never blank after a write.
        getPageCache().put(  getOrgAllChildCacheKey() , value == null ? "false" : value.toString() );
    }
    /**
     * Blank or missing cache text gives false; any other text goes through Boolean.valueOf, so
     * only "true" (ignoring case) gives true.
     */
    public Boolean getOrgAllChildChkValue(){
        String s = getPageCache().get( getOrgAllChildCacheKey() );
        Boolean old = Boolean.valueOf(s);
        return StringUtils.isBlank(s) ? Boolean.FALSE : Boolean.valueOf(s);
    }

    /**
     * The cache key carries the current user id, e.g. "orgallchilden:" followed by that id.
     */
    private String getOrgAllChildCacheKey(){
        return "orgallchilden:"+ RequestContext.get().getCurrUserId();
    }

    /**
     * Needs year, version, data type and scheme to be chosen before any link in the grid reacts.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        Object yearObj = getModel().getValue( "year"),
                versionObj = getModel().getValue( "version"),
                datatypeObj = getModel().getValue("datatype"),
                schemeObj = getModel().getValue("schemecondition");

        if(yearObj == null ||   versionObj == null || datatypeObj == null ||    schemeObj == null){
            getView().showTipNotification( ResManager.loadKDString( "请选择条件", "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0] ));
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", rowIndex);

        // Clicking a report name with a non-empty cross-page selection behaves like the batch-open
        // toolbar item and opens every selected process; with no selection it opens only the
        // clicked row's process.
        if(StringUtils.equals( "reportname" , fieldName )){
            String totalSelect = this.getPageCache().get("totalSelect");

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


    /**
     * Handles tab-close events sent from the report area: "closeTab" carries one tab key,
     * "closeTabs" a JSON list of objects with an "id".
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        String name = e.getEventName();
        String key = e.getEventArgs();
        // Closes the tab, drops its cell selection and, when mutex locking is on, releases the
        // lock whose key is cached as "eb_rpt_mutexkey".
        if ("closeTab".equals(name)) {
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);

            if(isNeedMutexLock()){
                getAppCacheMutexRequestService().releaseMutexLock( (String) getPageCache().get("eb_rpt_mutexkey") , true );
            }
        }else if("closeTabs".equals(name)){
            Set<String> keys = new HashSet<>(16);
            Object keys_obj = JSONUtils.parse(key, Object.class);
            // Items that are not maps or lack an "id" are skipped. Example:
            // [{"id":"101"},{"name":"x"}] yields the key set {"101"}; an empty set closes nothing
            // and releases no lock.
            if(keys_obj instanceof List){
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if( item instanceof Map && ( id_obj = ((Map) item).get("id") ) != null ){
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }

            // The lock is released once for the whole batch, using the single cached mutex key.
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
        // Only the string values "1" or "2" of the custom parameter "approveBill" count as an
        // approval-bill entry.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams.get("approveBill") != null &&
                ("1".equals(customParams.get("approveBill")) || "2".equals(customParams.get("approveBill")))){
            return true;
        }
        return false;
    }

    /**
     * A non-empty "relationGraph" custom parameter marks an entry from the relation graph.
     */
    private boolean isFromRelationGraph(){
        String idstr = (String) getView().getFormShowParameter().getCustomParam( "relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    /**
     * Returns the raw "approveBill" parameter as text, or "2" when it is absent, so
     * afterCreateNewData's check for "1" or "2" also holds without the parameter.
     */
    private String getApproveBill(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams.get("approveBill") != null ){
            return String.valueOf(customParams.get("approveBill"));
        }
        return "2";
    }

    /**
     * 弹出报表组织默认的f7框
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getProperty().getName().startsWith("ebf7_")) {
            getRptPluginCommonLogic().beforeF7Select(e);
        }
        else {
            Long modelId = getModelId();
            String name = e.getProperty().getName();
            //打开参数方案f7框
            if ("schemecondition".equals(name)) {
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
                // Both checks map the "year" field to the BudgetPeriod dimension, whatever
                // dimension number the field name resolves to.
                if(SysDimensionEnum.Year.getNumber().equals(dimNumber) && "year".equals(name)){
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                }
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

    /**
     * "spreadf7" takes its dimension from the cache key "spreadf7_dimNumber", set elsewhere; other
     * keys are resolved from the F7 key mapping.
     */
    @Override
    public String getCurrentDimNumber(String controlKey){
        if (controlKey.equals("spreadf7")) {
            return getPageCache().get("spreadf7_dimNumber");
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(getView(), controlKey);
    }

    /**
     * 根据选择的方案加载默认的f7框。
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

        String name = ((BasedataEdit)afterF7SelectEvent.getSource()).getFieldKey();
        switch(name){
            case "year":
            case "version":
            case "datatype":
            case "schemecondition":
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
        // Reads the chosen row's primary key, or the typed input, as a scheme id and copies year,
        // version and data type from that scheme's most recent assignment (ordered by "assigntime
        // desc", one row) in the current model.
        Long schemeId = null;
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        Object inputValue = afterF7SelectEvent.getInputValue();

        if(listSelectedRow != null)
            schemeId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
        else if (inputValue != null)
            schemeId = Long.parseLong(inputValue.toString());

        // With no id or no assignment the filter fields keep their values; a non-numeric input
        // makes Long.parseLong throw.
        if(schemeId != null) {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and(new QFilter("scheme", "=", schemeId));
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



    /**
     * Only string node ids are handled; the tree control key tells which tree was clicked.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        String key = source.getKey();
        if (nodeId instanceof String) {
            treeNodeClick((String) nodeId, key);
        }
    }

    /**
     * Adds the process ids of the rows selected on the current grid page to "totalSelect" before
     * the list reloads; it only adds, so earlier selections on other pages stay.
     */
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

    /**
     * Shows the list panels, hides the multi-report panel, saves the selection, then reloads the
     * list without rebuilding the left trees.
     */
    private void treeNodeClick(String nodeId, String key) {
        if (nodeId == null) {
            return;
        }

        setExportBtnEnableByNodeId(nodeId);

        setItemvisible( true, "lefttreepanel","flexpanelap" , "splitpanelap2" );
        setItemvisible( false, "multrptpanel" );

        cacheCurrentSelectedRows();

        // A catalog-tree click restricts the list to templates under that catalog; any other tree
        // click clears the restriction by caching an empty string.
        if (StringUtils.equals("templatecatalogtree", key)) {
            cacheTemplateEntityId(nodeId);
        }
        else {
            getPageCache().put("templateEntityIds", "");
        }
        // The catalog tree is rebuilt only when the click came from another tree, because
        // rebuilding it would replace the very tree the user just clicked and move focus back to
        // its root.
        initPageData(false,  !"templatecatalogtree".equalsIgnoreCase(key));
    }

    /**
     * Caches, as a Base64 set under "templateEntityIds", the ids of all templates whose catalog is
     * the given node or one of its descendants in the cached catalog tree.
     */
    private void cacheTemplateEntityId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if (dynamicObject == null) {
            return;
        }
        String number = dynamicObject.getString("number");
        // The root catalog removes the cache key, which filterOtherCondition treats as no template
        // restriction.
        if (StringUtils.equals("root", number)) {
            this.getPageCache().remove("templateEntityIds");
        }
        else {
            Set<Long> catalogIds = new HashSet<>(16);
            String treeString = this.getPageCache().get("templatecatalogtree");
            if (StringUtils.isNotEmpty(treeString)) {
                TreeNode catalogNode = SerializationUtils.fromJsonString(treeString, TreeNode.class);
                // The node is looked up at most 20 levels deep; its own id and every descendant id
                // are collected.
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                findAllChildren(treeNode, catalogIds);
            }

            // When no template belongs to these catalogs the method returns without writing, so
            // the previously cached restriction stays in force.
            DynamicObject[] objects = BusinessDataServiceHelper.load("eb_templateentity", "id,templatecatalog", new QFilter("templatecatalog", "in", catalogIds).toArray());
            if (objects.length == 0) {
                return;
            }

            Set<Long> ids = Arrays.stream(objects).map(e -> e.getLong("id")).collect(Collectors.toSet());
            this.getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }


    /**
     * Post-order walk that adds the node and all descendants to ids; node ids must be numeric
     * strings because each is parsed with Long.parseLong.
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

    /**
     * Caches under "templatecatalog" the catalog ids of the templates found by the last list
     * query; with no templates or no records nothing is written and an older value stays.
     */
    private void cacheTemplateCataLog(){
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

    /**
     * Rebuilds the three node maps from the cached serialized trees first, because searching needs
     * them and they are not kept in the page cache as maps.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();

        Map<String, TreeNode> treeNodesMap = null;
        String lefttab = getCurrentTab();
        Search search = (Search)searchEnterEvent.getSource();
        String key = search.getKey();
        String text = searchEnterEvent.getText();
        if( StringUtils.isNotEmpty( text ) ){
            // "searchap" and "searchap1" search the org or template tree depending on the active
            // left tab; "tsearchap" searches the catalog tree. An empty node map ends the search
            // silently, and empty text only shows a hint.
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
            getView().showTipNotification( ResManager.loadKDString( "请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0] ) );
        }
    }

    /**
     * Serves two tab controls: the left "lefttab" (org or template) and "reporttab", which holds
     * the opened reports.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        setExportBtnEnableByNodeId(getFocusNodeId());
        // A key other than the two left tabs is handled only when the event's source is
        // "reporttab"; tab events from other controls are ignored.
        if (!"orgtab".equals(tabKey) && !"templatetab".equals(tabKey)) {
            if (tabKey == null || !"reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
                return;
            }
            // Drops the cached last-selected entity member for the current org before the new
            // report loads.
            getPageCache().remove(getPageCache().get("current_org") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
            if (isModified() && canSaveReport()) {
                // the switch is resumed in confirmCallBack once the user has answered
                getPageCache().put("pendingSwitchTabKey", tabKey);
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabSelectedCallback");
                return;
            }
            // Remembers the selected cell of the tab being left, then records the new selection
            // and persists the tab manager.
            TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
            if (prevSelectedTab != null) {
                getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
            }
            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
            getRptPluginCommonLogic().cacheTabManager();
            getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
            TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
            if (tabInfo == null) {
                return;
            }
            Object reportProcessObj = tabInfo.getUserObject("reportProcess");
            if (!(reportProcessObj instanceof ReportProcess)) {
                return;
            }
            // The tab's user object "reportProcess" holds the process opened in that tab; tabs
            // without it stop here.
            ReportProcess reportProcess = (ReportProcess) reportProcessObj;
            Long schemeAssignId = getSchemeAssignInHyperLink();
            Long schemeOrgViewId = getSchemeOrgViewId();
            getRptPluginCommonLogic().setAppId();
            cacheMutexKey(reportProcess);
            getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));
            getPageCache().put("current_processid", String.valueOf(schemeAssignId));
            // Builds the process quote from the scheme id, the assignment matching the filters and
            // the scheme's org view, so the report plugin knows which assignment the report
            // belongs to.
            reportProcess.setProcessQuote(new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(), getSchemeId(), schemeAssignId, schemeOrgViewId));
            // A business exception from loading hides the report panels, shows the message and
            // skips all button handling below.
            try {
                getView().setVisible(true, new String[]{"flexpanelap9", "flexpanelap10"});
                getRptPluginCommonLogic().loadReport(reportProcess);
            } catch (KDBizException ex) {
                getView().setVisible(false, new String[]{"flexpanelap9", "flexpanelap10"});
                getView().showErrorNotification(ex.getMessage());
                return;
            }
            getRptPluginCommonLogic().addContextMenuItems();
            getRptPluginCommonLogic().workFlowStatusChangedRpt(BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id"))));
            // A read-only process hides commit and disables save, data import and currency
            // conversion.
            if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcess.getStatus())) {
                getView().setVisible(false, new String[]{"commit"});
                getView().setEnable(Boolean.valueOf(false), new String[]{"save", "btn_import_data", "currency_convert"});
            }
            BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
            getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, new String[]{"btn_hideemptyrows", "btn_showemptyrows"});
            // Outside approval mode, a relation-graph entry hides every editing button; inside
            // approval mode the visible set depends on the bill status, and auditors get save
            // enabled, shown again when approval editing is allowed.
            if (!getRptPluginCommonLogic().isApproveBill()) {
                if (isFromRelationGraph()) {
                    getView().setVisible(false, new String[]{"save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "btn_auditreview"});
                } else {
                    getView().setVisible(false, new String[]{"btn_auditreview"});
                }
            } else {
                // Bill status "C" hides the not-reject list; every other status hides the reject
                // list, which includes save.
                if (!StringUtils.equals(getRptPluginCommonLogic().getBillStatus(), "C")) {
                    getView().setVisible(false, BTNKEY_STATUS_REJECT);
                } else {
                    getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                }
                if (currentUserIsAuditor()) {
                    getView().setEnable(Boolean.valueOf(true), new String[]{"save"});
                    getView().setVisible(false, new String[]{"btn_auditreview"});
                    if (CommonUtils.approveEdit(getModelId(), getView().getParentView().getFormShowParameter().getAppId())) {
                        getView().setVisible(true, new String[]{"save"});
                    }
                } else {
                    getView().setVisible(false, new String[]{"btn_auditreview"});
                }
            }
            processMutex();
            getRptPluginCommonLogic().restoreCellSelect(tabKey);
            getView().setVisible(false, new String[]{"unaudit"});
            getView().setVisible(false, new String[]{"unlock"});
            setWeaveVisible();
            // Approval bill status "B" or "E" shows import and template export but leaves only
            // export enabled.
            String billStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId());
            if (StringUtils.isNotBlank(billStatus) && ("B".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus))) {
                getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                getView().setEnable(Boolean.valueOf(false), new String[]{"btn_import_data"});
                getView().setEnable(Boolean.valueOf(true), new String[]{"btn_export_template"});
            }
        } else {
            // Switching left tabs: the template tab hides the left side of "splitcontainerap" and
            // clears the template restriction, the org tab shows it; selection and page index are
            // reset in both cases.
            SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap");
            if ("templatetab".equals(tabKey)) {
                splitContainer.hidePanel(SplitDirection.left, true);
                getPageCache().put("templateEntityIds", "");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
            }
            getPageCache().put("totalSelect", "");
            getPageCache().put("currentPageIndex", "");
            // The trees are rebuilt only on the first visit to the template tab, detected by an
            // empty template node map; otherwise only the list reloads.
            if ("templatetab".equals(tabKey) && getTemplateTreeNodesCacheMap().size() == 0) {
                initPageData(true, true);
            } else {
                initPageData(false, false);
            }
        }
    }

    /**
     * Routes confirm dialogs by callback id; the save prompts raised before switching tabs,
     * exiting, closing a report or collapsing the tree share the tail of this method.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Exit asks a second time to save when the open report has unsaved changes that may be
        // saved; otherwise it clears relation caches and closes the page.
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (!isModified() || !canSaveReport()) {
                    removeRelationCache();
                    getView().close();
                } else {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "confirmexit");
                }
            }
        } else if (!"callback_delete_attachement".equals(callBackId) && !"callback_delete_cell_attachement".equals(callBackId)) {
            if ("orgcommit".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    new CommitCommandBGMReport("orgcommit").execute(this);
                }
            } else if (!"repeat_confirm".equals(callBackId) && !"adjustAndDecomposeConfirm".equals(callBackId)) {
                // "Yes" ticks the box and reloads with subordinates; "No" only reverts the
                // checkbox. Both set it with the propertyChanged guard off so no second prompt
                // appears.
                if ("showAllReportProcess".equals(callBackId)) {
                    if (MessageBoxResult.Yes == e.getResult()) {
                        isNeedPropertyChange = false;
                        getModel().setValue("orgallchilden", true);
                        isNeedPropertyChange = true;
                        putOrgAllChildChkValue(true);
                        initPageData(false, false);
                    } else {
                        isNeedPropertyChange = false;
                        getModel().setValue("orgallchilden", false);
                        isNeedPropertyChange = true;
                    }
                }
            } else {
                getReportProcessPlugin().confirmCallBack(e);
            }
        } else {
            getRptPluginCommonLogic().confirmCallBack(e);
        }
        // "Yes" saves, "No" marks the report unmodified; either way isModified is false
        // afterwards, so the resumed action below does not prompt again.
        if ("tabSelectedCallback".equals(callBackId) || "confirmexit".equals(callBackId) || "btn_close".equals(callBackId) || "treepanelswitchrpt".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
            } else {
                // Clearing the modified flag is what keeps the replayed tab switch from asking the
                // same question a second time.
                getReportProcessPlugin().setModified(false);
            }
            switch (callBackId) {
                case "tabSelectedCallback":
                    fireReportTabSelectedEvent(getPageCache().get("pendingSwitchTabKey"));
                    break;
                case "confirmexit":
                    removeRelationCache();
                    getView().close();
                    break;
                case "btn_close":
                    customEvent(new CustomEventArgs(this, "reporttab", "closeTab", getView().getPageCache().get("current_report_id")));
                    break;
                case "treepanelswitchrpt":
                    switchShowLeftPanel(true);
                    break;
                default:
                    break;
            }
        }
        // Callback ids starting with "viewdimchange_" are handled by the report plugin, in
        // addition to any branch above.
        if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        }
    }

    /**
     * Builds the event with "reporttab" as source because tabSelected only treats non-left tab
     * keys when the source key is "reporttab".
     */
    private void fireReportTabSelectedEvent(String tabKey) {
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        tabSelected(event);
    }

    /**
     * Handles return data from dialogs opened by this page, keyed by the action id given to their
     * close callbacks.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        // Model switch: only a different model clears the open tabs and cross-page selection; the
        // new model then gets its labels, default filter values, org tab and a full rebuild.
        if ("modelclick".equals(key)) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData == null || returnData.size() <= 0) {
                    return;
                }
                Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                // "modelid" in the page cache is what getModelId reads first, so it must be
                // updated before the rebuild below.
                if (!modelId.toString().equals(getPageCache().get("modelid"))) {
                    getRptPluginCommonLogic().clearTabManager();
                    clearSelectCache();
                }
                getModel().setValue("model", modelId);
                getPageCache().put("modelid", modelId.toString());
                ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                clearFilterConditionValue();
                Tab lefttab = (Tab) getControl("lefttab");
                lefttab.activeTab("orgtab");
                // getCurrentTab prefers this cached value, so the rebuild runs for the org tab; it
                // is blanked afterwards so later calls read the tab control again.
                getPageCache().put("currentTab", "orgtab");
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", false);
                putOrgAllChildChkValue(false);
                isNeedPropertyChange = true;
                upgradeTemplateQuote();
                initPageData(true, true);
                getPageCache().put("currentTab", "");
            }
        } else if (!"floatpasteupdate".equals(key) && !"insertFloatRows".equals(key)) {
            if (!"callback_upload_attchement".equals(key) && !"currency_convert".equals(key) && !"exportReport".equals(key)) {
                if ("callback_upload_cell_attchement".equals(key)) {
                    Object backData = evt.getReturnData();
                    setCellTag(backData);
                } else if ("DIM_FORM_CLOSE".equals(key)) {
                    Object res = evt.getReturnData();
                    if (res != null && ((Boolean) res).booleanValue()) {
                        getView().showSuccessNotification(ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                    workFlowStatusChanged();
                } else if ("importData".equals(key)) {
                    Object backData = evt.getReturnData();
                    if (backData != null) {
                        String backDataStr = backData.toString();
                        if (StringUtils.isEmpty(backDataStr)) {
                            return;
                        }
                        if (StringUtils.equals("success", backDataStr)) {
                            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                        } else {
                            getView().showTipNotification(backDataStr);
                        }
                        refreshReport();
                    }
                } else if ("refreshCell".equals(key)) {
                    if (abstractReportPlugin != null) {
                        clickRefresh();
                    }
                } else if ("commit".equals(key)) {
                    String submitType = (String) evt.getReturnData();
                    if (kd.bos.util.StringUtils.isNotEmpty(submitType)) {
                        workFlowStatusChanged();
                        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
                    }
                } else if ("closeTip".equals(key)) {
                    getView().close();
                }
            } else {
                getRptPluginCommonLogic().closedCallBack(evt);
            }
        } else {
            getReportProcessPlugin().closedCallBack(evt);
        }
    }

    /**
     * With return data, the Base64 map carries "memberskey" and "remark" for the cell whose tag
     * should show; an empty members key does nothing.
     */
    private void setCellTag(Object backData) {
        log.info("setCellTag:{}", backData);
        if (backData != null) {
            Map<String, Object> data = (Map) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if (kd.bos.util.StringUtils.isEmpty(memberskey)) {
                return;
            }
            getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            return;
        }
        // no data returned: clear the tag of the cell whose latest attachment record is now empty
        String cachedMembersKey = getPageCache().get("memberskey");
        if (kd.bos.util.StringUtils.isNotEmpty(cachedMembersKey)) {
            String reportProcessId = getPageCache().get("current_report_id");
            if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
                Long modelId = getModelId();
                QFilter filter = new QFilter("modelid", "=", modelId);
                filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                // Only the single most recently modified cell-attachment record of the open report
                // is read; its tag is cleared when its members key contains the cached key and it
                // has neither a remark nor attachments.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> {
                        return e.getString("memberskey") != null && e.getString("memberskey").contains(cachedMembersKey);
                    }).iterator();
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        String rowRemark = next.getString("remark");
                        int attachmentcount = next.getInt("attachmentcount");
                        String rowMembersKey = next.getString("memberskey");
                        if (kd.bos.util.StringUtils.isEmpty(rowRemark) && attachmentcount == 0) {
                            getReportProcessPlugin().refreCellTags(rowMembersKey, "", false);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Handles plain clicks on buttons and labels registered in registerListener; the search
	 * buttons step back (-1) or forward (+1) through the cached search hits.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "modelswitch":   //切换模型
				this.showModelForm();
				break;

			// Collapsing the tree first offers to save a modified report; the collapse then
			// continues in confirmCallBack under "treepanelswitchrpt".
			case "treepanelswitchrpt":   //收起左树
				if(isModified() && canSaveReport()){
					this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]),"treepanelswitchrpt");
					break;
				}
				this.switchShowLeftPanel(true);
				break;
			case "searchbefore": {//查询上一个
				this.searchNext(-1, null);
				break;
			}
			case "searchnext": {
				this.searchNext(1, null);
				break;
			}
			case "searchbefore1": {
				this.searchNext(-1, null);
				break;
			}
			case "searchnext1": {
				this.searchNext(1, null);
				break;
			}
			case "tsearchbefore": {//查询上一个
				this.searchNext(-1, "templatecatalogtree");
				break;
			}
			case "tsearchnext": {
				this.searchNext(1, "templatecatalogtree");
				break;
			}
			// Batch commit for one org: needs exactly one selected org node and all four filter
			// values, caches the org's member number as "select_org" and asks for confirmation;
			// the commit runs in confirmCallBack under "orgcommit".
			case "orgcommit": {//组织机构批量提交
				TreeView orgtree = this.getView().getControl("ORGTREE");
				getPageCache().put("submitType", "batchCommit");
				if (orgtree != null) {
					List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
					if (selectedNodes != null && selectedNodes.size() == 1) {
						Map<String, Object> orgMap = selectedNodes.get(0);

						//选中的编制方案
						DynamicObject schemecondition = (DynamicObject) this.getView().getModel().getValue("schemecondition");
						if (schemecondition == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个编制方案", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//选中的预算期间
						DynamicObject year = (DynamicObject) this.getView().getModel().getValue("year");
						if (year == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个预算期间", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//选中的版本
						DynamicObject version = (DynamicObject) this.getView().getModel().getValue("version");
						if (version == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个版本", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//选中的数据类型
						DynamicObject datatype = (DynamicObject) this.getView().getModel().getValue("datatype");
						if (datatype == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个数据类型", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//真实的组织机构id
						String[] ids = orgMap.get("id").toString().split("#");
						//没选叶子组织节点
						if (ids.length < 2) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
							return;
						}
						// Org node ids are "schemeId#entityId", so the second part is the entity
						// id; the root node has no "#" and is rejected above.
						String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(),
								Long.valueOf(ids[1]));
						getPageCache().put("select_org", memberNumber);

						// When the control parameters turn on data locking, the confirm text also
						// names the audit trail from its "zh_CN" name entry.
						Map paramMap = ControlParamsSettingUtil.getParamMap(this.getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
						String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？", "ReportPreparationListPlugin_36", "epm-eb-formplugin", orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"));
						// "datalockswitch" has its default (false) when the model sets none. The lock clue text is taken
						// only from the "zh_CN" entry of the audit trail name.
						if(Objects.nonNull(paramMap) && (boolean) paramMap.get("datalockswitch")){
							Map audittrail = (Map) paramMap.get("audittrail");
							tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？",
									"ReportPreparationListPlugin_37", "epm-eb-formplugin", orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), ((Map) audittrail.get("name")).get("zh_CN"));
						}
						this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
					} else {
						this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
						return;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns the "CurrentAuditNode" custom parameter, or null when it is empty.
	 */
	private String getCurAuditNodeName() {
		String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
		if(kd.bos.util.StringUtils.isNotEmpty(nodeName)){
			return nodeName;
		}
		return null;
	}



	/**
	 * Handles toolbar items of the list and report toolbars; unknown keys go to the report plugin,
	 * or to the base class when no plugin exists.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// Message shown when save or currency conversion is blocked by the approval status of the
		// open report.
		String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);

		switch (itemKey) {

			case "btn_refresh" :
				refreshReportList();
				break;
			// Removes "select_org" so the batch commit is not narrowed to an org chosen earlier
			// through the org-commit label.
			case "btn_batchcommit":
				checkPerm();
				//批量提交
				this.getPageCache().remove("select_org");
				getPageCache().put("submitType","batchCommit");
				new CommitCommandBGMReport(itemKey).execute(this);
				break;
			// Opens every process id held in the cross-page selection; an empty selection only
			// shows a message.
			case "btn_batchopen":
				String totalSelect = this.getPageCache().get("totalSelect");
				Set<Long> processIds = new HashSet<Long>(16);
				if (StringUtils.isNotEmpty(totalSelect)) {
					Set<Long> total = (Set<Long>) SerializationUtils.deSerializeFromBase64((String) totalSelect);
					processIds.addAll(total);
				}
				if (processIds.isEmpty()) {
					this.getView().showMessage(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
					return;
				}
				this.getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
				this.getRptPluginCommonLogic().batchOpenReports(processIds);
				break;
			// Reloads the open report by replaying its tab selection; in approval mode save is
			// shown again when the report is in the cached audit list.
			case "refresh": {
				this.removeRelationCache();
				TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
				if (tabInfo != null) {
					fireReportTabSelectedEvent(tabInfo.getTabKey());

					if (getRptPluginCommonLogic().isApproveBill()) {
						List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
						if (cacheAuditList != null) {
							if (cacheAuditList.contains(getPageCache().get("current_report_id"))) {
								getView().setVisible(true,"save");
							}
						}
					}
				}
				break;
			}//提交同级
			// Commit and cancel both check permission first and refresh the list and open report
			// afterwards.
			case "commit": {
				checkPerm();
				getPageCache().put("submitType","commit");
				updateReportStatus();
				new CommitCommandBGMReport(itemKey).execute(this);
				clickRefresh();
				break;
			}
			case "cancelcommit": {
				checkPerm();
				new CommitCommandBGMReport(itemKey).execute(this);
				clickRefresh();
				break;
			}
			// Marks the open report as under audit review and refreshes it; auditRefresh refuses
			// while edits are unsaved.
			case "btn_auditreview": {
				getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
				auditRefresh(true);
				getView().setVisible(true,  "save");
				break;
			}
			// Save is refused when the bill status is "E", or "B" without approval editing; the
			// report is then reloaded before the tip shows.
			case "save": {
				if(!checkReportProcessStatusAndApproveEdit()){
					this.itemClick(new ItemClickEvent((Object)this, "refresh", ""));//定义新的ItemClickEvent，以便触发一些其他操作。
					this.getView().showTipNotification(curPageProcessErrorMsg);
					return;
				}

				//标识是数据浏览界面来的保存
				getView().getPageCache().put("isFromItemClickSave","true");
				updateReportStatus();
				//预算报表保存
				new SaveCommand().execute(this);
				// In approval mode a save ends the report's audit review; save stays visible only
				// when the bill status is "C" or approval editing is allowed.
				if (getRptPluginCommonLogic().isApproveBill()) {
					getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
					auditRefresh(false);
					//审批中的报表界面不允许保存
					if(!StringUtils.equals(getRptPluginCommonLogic().getBillStatus(), "C")){
						getView().setVisible(false,"save");
					}
					if(CommonUtils.approveEdit(getModelId(),this.getView().getParentView().getFormShowParameter().getAppId())){
						getView().setVisible(true,"save");
					}
				}
				break;
			}
			case "examine_check":
			case "exam_check":
			case "examine_report":
			case "exam_report": {
				new BgExamineCheckCommand(itemKey).execute(this);
				break;
			}
			// Falls through to "upattachement"; the dialog receives true when the approval status
			// is "B" or "E".
			case "btn_attachement": {
			}
			case "upattachement":
				getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
				break;
			case "delattachement":
				getRptPluginCommonLogic().deleteAttachment();
				break;
			//币种转换
			case "currency_convert":
				// Currency conversion is blocked while the approval status is "B" or "E".
				if(!checkReportProcessStatus()){
					this.getView().showTipNotification(curPageProcessErrorMsg);
					return;
				}
				getRptPluginCommonLogic().openCurrencyCounvertParamPage();
				break;
			case "exportdata":
				this.openExportDataList(ReportExportTypeEnum.EXPORT_DATA);   //导出数据列表
				break;
			case "btn_export_data"://导出数据
				this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
				break;
			case "btn_export_template":
				this.openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);//导出模板列表
				break;
			case "btn_batch_export_template"://导出模板
				this.openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
				break;
			case "btn_batch_import_data"://导入数据-批量导入数据
				this.importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
				break;
			case "btn_import_data"://导入数据-导入数据
				this.importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
				break;
			// Closes the open tab, releases its mutex lock and re-applies the cross-page selection
			// to the grid.
			case "btn_close":

				//清空关闭的缓存
				getRptPluginCommonLogic().closeTab(getView().getPageCache().get("current_report_id"));

				if (isNeedMutexLock()) {
					getAppCacheMutexRequestService().releaseMutexLock((String) this.getPageCache().get("eb_rpt_mutexkey"),true);

				}
				this.selectRow();

				break;
			case "exit":
				//批量关闭
				this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
				break;
			case "btn_weavedesc":
				getRptPluginCommonLogic().openWeaveDesPage();
				break;
			case "floatmenuitemap":
				RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
				break;
			// Unit buttons ("btn_unit...") cache their key first so exports can reuse the chosen
			// unit; showing empty rows also refreshes the list.
			default:
				//切换数据单位，保存当前缓存数据单位
				if (itemKey.startsWith("btn_unit")) {
					this.cacheCurrentDataUnitKey(itemKey);
				}
				AbstractReportPlugin plugin = getReportProcessPlugin();
				if (plugin != null) {
					plugin.itemClick(evt);
					if ("btn_showemptyrows".equals(itemKey)) {
						clickRefresh();//可以提到外部刷新
					}
					break;
				}
				super.itemClick(evt);
		}
	}

	/**
	 * Calls the remote permission service for the submit operation of the approval-bill form, with
	 * model, user and the app id chosen by getAppId.
	 */
	private void checkPerm() {
		String appid = getAppId();
		String formId = "eb_approvebill";
		DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[] { getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit" });
	}

	/**
	 * New EB models use the EB application number; all other models use the BGM one.
	 */
	private String getAppId() {
		if(NewEbAppUtil.isNewEbModel(getModelId())){
			return ApplicationTypeEnum.EB.getAppnum();
		}else
			return ApplicationTypeEnum.BGM.getAppnum();
	}

	/**
	 * Same reload as the "refresh" item, without clearing the relation caches.
	 */
	private void refreshReport() {
		TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
		if (tabInfo != null) {
			fireReportTabSelectedEvent(tabInfo.getTabKey());

			if (getRptPluginCommonLogic().isApproveBill()) {
				List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
				if (cacheAuditList != null) {
					if (cacheAuditList.contains(getPageCache().get("current_report_id"))) {
						getView().setVisible(true, "save");
					}
				}
			}
		}
	}

	/**
	 * 移除当前报表的维度关联、成员关联缓存
	 */
	private void removeRelationCache() {
		// Clears the cached dimension and member relations of the open report so the next load
		// reads them fresh.
		Long processId = getCurrentReportProcessId();
		ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
		ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);

	}

	/**
	 * 导入数据
	 * @param importTypeEnum 导入类型
	 */
	private void importBatchData(ReportImportTypeEnum importTypeEnum) {
		// Batch import needs an org node focused on the org tab; single import works on the open
		// report and checks that its template exists.
		if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {
			return;
		}
		long leftCurrentEntityId = getLeftCurrentEntityId();

		//构造FormShowParameter
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epm_import");
		formShowParameter.setCustomParam("modelId", getModelId());
		// Single import passes the assignment, the open report process, the template number and
		// the current page-dimension members as defaults.
		if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
			formShowParameter.setCustomParam("taskprocessId", getProcessId());
			//当前打开的处理页签Id
			formShowParameter.setCustomParam("processId", getCurrentReportProcessId());

			DynamicObject templateDynamicObj = getTemplateDynamicObj();
			if (templateDynamicObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin", new Object[0]));
				return;
			}
			formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));

			// The page-dimension map is sent only when the template model could be parsed; the id
			// map filled alongside it is not passed on.
			ITemplateModel templateModel = getTemplateModel();
			if (templateModel != null) {
				Map<String, Long> dimNumIdMap = new HashMap<>(16);
				Map<String, String> currentDefaultPageDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
				formShowParameter.setCustomParam("defaultPageDimMap",
						SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));
			}
		} else {
			// Batch import uses the assignment matching the current filters; the entity id is 0
			// unless an org node is focused.
			formShowParameter.setCustomParam("taskprocessId", getSchemeAssignInHyperLink());
		}
		formShowParameter.setCustomParam("currentPeriodId",getPeriodId() );
		formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
		formShowParameter.setCustomParam("currentVersionId", getVersionId());
		formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
		formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId());
		formShowParameter.setCustomParam("bizRange", getSchemeBizRange());
		formShowParameter.setCustomParam("schemeId", this.getSchemeId());
		formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
		formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

		//弹窗
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin", new Object[0]));

		//设置自定义插件
		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		formShowParameter.setFormConfig(formConfig);
		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin");

		//弹出界面参数设置
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));

		this.getView().showForm(formShowParameter);
	}

	/**
	 * 获取当前报表模板id
	 * @return 模板id
	 */
	private Long getTemplateId() {
		// The open report's template id, cached as "current_rpt".
		return IDUtils.toLong(this.getPageCache().get("current_rpt"));
	}

	/**
	 * 导入数据-获取当前报表
	 * @return 当前报表，不存在时为null
	 */
	private DynamicObject getTemplateDynamicObj() {
		Long templateId = getTemplateId();
		if (IDUtils.isEmptyLong(templateId)) {
			return null;
		}

		return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
	}

	/**
	 * 生成报表模型
	 * @return 报表模型，当前报表不存在时为null
	 */
	private ITemplateModel getTemplateModel() {
		DynamicObject templateDynamicObj = getTemplateDynamicObj();
		if (templateDynamicObj == null) {
			return null;
		}

		return TemplateHelper.parseTemplateModel(templateDynamicObj);
	}

	private Long getCurrentOrgId() {
		return IDUtils.toLong(this.getPageCache().get("current_org"));
	}

	private Long getProcessId() {
		return IDUtils.toLong(this.getPageCache().get("current_processid"));
	}

	private IModelCacheHelper modelCacheHelper = null;

	/**
	 * Returns null when no model id is available; otherwise the helper is fetched once and kept
	 * for this plugin instance.
	 */
	private IModelCacheHelper getModelCacheHelper() {
		Long modelId = getModelId();
		if(IDUtils.isEmptyLong(modelId)){
			return null;
		}
		if(modelCacheHelper == null){
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCacheHelper;
	}

	private Long getCurrentReportProcessId() {
		return IDUtils.toLong(this.getPageCache().get("current_report_id"));
	}

	/**
	 * Reads the entity name of the open report process; returns an empty string when no report is
	 * open or its record is missing.
	 */
	private String getExportDataEntityName() {
		Long currentReportProcessId = getCurrentReportProcessId();
		if(IDUtils.isEmptyLong(currentReportProcessId)){
			return "";
		}
		DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
		if(reportProcessObj == null){
			return "";
		}
		return reportProcessObj.getString("entity.name");	
	}

	/**
	 * Version name of the open report process, with the same empty-string fallbacks as the entity
	 * name.
	 */
	private String getExportDataVersionName() {
		Long currentReportProcessId = getCurrentReportProcessId();
		if(IDUtils.isEmptyLong(currentReportProcessId)){
			return "";
		}
		DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
		if(reportProcessObj == null){
			return "";
		}
		return reportProcessObj.getString("version.name");	
	}

	/**
	 * The cached key is the clicked toolbar item, for example "btn_unit2"; openExportDataList
	 * takes its last character as the data unit.
	 */
	private void cacheCurrentDataUnitKey(String dataUnitKey) {
		this.getPageCache().put("currrentDataUnitKey", dataUnitKey);
	}

	private String getCurrentDataUnitKey() {
		return this.getPageCache().get("currrentDataUnitKey");
	}

	/**
	 * Opens the export list dialog for the open report with its filters, display options and
	 * page-dimension members; callback "exportReportList".
	 */
	private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setCustomParam("templateId", getTemplateId());
		formShowParameter.setCustomParam("entityId", getCurrentOrgId());
		
		formShowParameter.setCustomParam("processId", getProcessId());
		formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
		formShowParameter.setCustomParam("entityName", getExportDataEntityName());
		formShowParameter.setCustomParam("versionName", getExportDataVersionName());
		
		formShowParameter.setCustomParam("orgViewId",this.getOrgViewId());
		
		formShowParameter.setCustomParam("exportType", exportTypeEnum);
		
		formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin", new Object[0])
		: ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("isShowEmptyRow", this.isShowEmptyRow());
		formShowParameter.setCustomParam("isShowEmptyCol", this.isShowEmptyCol());
		MemberDisplayTypeEnum showDimType = getShowDimType();
		formShowParameter.setCustomParam("showDimType", showDimType.getIndex());
		ITemplateModel templateModel = getTemplateModel();
		// Without a template model the dialog is not opened, even though parameters were already
		// set.
		if (templateModel == null) {
			return;
		}
		
		// 数据单位：优先取缓存的当前单位
		String currentDataUnitKey = getCurrentDataUnitKey();
		// Example: a cached key "btn_unit2" sends "2"; without a cached key the template's own
		// data unit is used.
		if(StringUtils.isNotBlank(currentDataUnitKey)){
			String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length()-1);
			formShowParameter.setCustomParam("dataUnit", changeunit);
		}else{
			formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
		}	
		formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
		formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId()));

		// 提前登记当前主页面上的页维度成员
		//key是number，value也是number
		Map<String,String> defaultDimMemberMap = new HashMap<String,String>(16);
		Map<String,Long> dimNumIdMap = new HashMap<String,Long>(16);
		defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
	
		formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
		formShowParameter.setFormId("bgm_exportreportlist");
		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// For template export the caption set earlier is replaced.
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
			formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin", new Object[0]));
		}
		formShowParameter.setShowTitle(true);
		this.getView().showForm(formShowParameter);

	}

	/**
	 * Member display type per report, cached as "MemberDisplayType" plus the report process id; an
	 * absent or unknown index gives NAME, and non-numeric text makes parseInt throw.
	 */
	private MemberDisplayTypeEnum getShowDimType() {
		String memberDisplayType = this.getPageCache().get("MemberDisplayType"+getCurrentReportProcessId());
		if(memberDisplayType != null) {
			int typeIndex = Integer.parseInt(memberDisplayType);
			for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
		        if (value.getIndex() == typeIndex) {
		            return value;
		        }
		    }
		}
		return MemberDisplayTypeEnum.NAME;
	}

	/**
	 * 获取当前页面默认的维度成员
	 */
	private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel,Map<String,Long> dimIdMap) {
		// For each page dimension of the template, finds the F7 field mapped to that dimension
		// number in "f7_mapping_cache" and records the field's member number; the member id goes
		// into dimIdMap.
		Map<String, String> result = new HashMap<String,String>(16);
		List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		
		for (IPageDimensionEntry dimensionEntry : pagemembentry) {
			String number = dimensionEntry.getDimension().getNumber();
			final Object[] value = new Object[1];
			// The mapping is read again for every dimension; dimensions without a mapped field or
			// without a value are left out of both maps.
			String f7serial = this.getPageCache().get("f7_mapping_cache");
			if(StringUtils.isNotEmpty(f7serial)) {
				Map<String,String> dim_f7Key = (Map<String,String>)ObjectSerialUtil.deSerializedBytes(f7serial);
				for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
					String entryValue = entry.getValue();
					String key = entry.getKey();
					if(StringUtils.equals(entryValue, number)) {
						value[0] = this.getModel().getValue(key);
						break;
					}
				}
			}
			if(value[0] == null) {
				continue;
			}
			DynamicObject dynamicObject = (DynamicObject)value[0];
			result.put(number, dynamicObject.getString("number"));
			dimIdMap.put(number, dynamicObject.getLong("id"));
		}
		return result;
	}
	
	/**
	 * Export and batch import are enabled and shown only on the org tab with a focused node and a
	 * cached org tree that has children.
	 */
	private void setExportBtnEnableByNodeId(String nodeId){
		String currentTab = this.getCurrentTab();
		boolean enable = false;
		boolean visible = false;
		// The node id is only tested for being non-blank; which node is focused does not matter.
		if(StringUtils.equals("orgtab", currentTab) && StringUtils.isNotBlank(nodeId)){
			String orgtree = this.getPageCache().get("orgtree");
			if(StringUtils.isNotBlank(orgtree)) {
				TreeNode rootNode = SerializationUtils.fromJsonString(orgtree, TreeNode.class);
				List<TreeNode> children = rootNode.getChildren();
				if(CollectionUtils.isNotEmpty(children)) {
					enable = true;
					visible = true;
				}
			}
		}
		this.getView().setEnable(enable, "btn_export_data","btn_batch_import_data");
		this.getView().setVisible(visible, "btn_export_data","btn_batch_import_data");
	}
	
	/**
	 * Exports the data of the selected saved reports in a new main tab; needs an org node on the
	 * org tab and at least one saved process selected.
	 */
	private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
		if (!checkCurrentLeftNodeIsOrg()) {
			return;
		}
		// An empty result has already produced a tip inside getSelectedReportProcessIdSet.
		List<Long> reportProcessIdSet = getSelectedReportProcessIdSet();
		if (CollectionUtils.isEmpty(reportProcessIdSet)) {
			return;
		}
		
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bgm_reportexport");
		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("period", getPeriodId());
		formShowParameter.setCustomParam("dataType", getDataTypeId());
		formShowParameter.setCustomParam("version", getVersionId());
		formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
		formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
		formShowParameter.setCustomParam("processId", getSchemeAssignInHyperLink());
		formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
		formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(reportProcessIdSet));
		formShowParameter.setCustomParam("exportType", exportTypeEnum);
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
			formShowParameter.setCaption(ResManager.loadKDString("模板导出","ReportPreparationListPlugin_excel_07", "epm-eb-formplugin", new Object[0]));
		}
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Missing setting means empty rows are shown; otherwise only the text "true" shows them.
	 */
	private boolean isShowEmptyRow() {
		String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
		if(StringUtils.isEmpty(isEmptyrowsVisible)) {
			return true;
		}
		return StringUtils.equals("true", isEmptyrowsVisible);
	}

	
	/**
	 * Same rule as for empty rows: missing means shown.
	 */
	private boolean isShowEmptyCol() {
		String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
		if(StringUtils.isEmpty(isEmptycolsVisible)) {
			return true;
		}
		return StringUtils.equals("true", isEmptycolsVisible);
	}
	
	//获取视图id
    private Object getOrgViewId() {
        // Returns 0L without a scheme; both branches yield a Long, which getOrgSeqOfDeep relies on
        // when it casts the result.
        Object scheme = this.getModel().getValue("schemecondition");
        if (scheme == null) {
            return 0L;
        }
        return ((DynamicObject) scheme).getLong("orgview.id");
    }
    
    /**
     * Reads only the rows selected on the current grid page; rows without a saved process are
     * skipped with a tip, the rest are returned.
     */
    private List<Long> getSelectedReportProcessIdSet() {
		List<Long> result =new ArrayList<Long>(16);
		EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
		int[] selectRows = control.getSelectRows();
		if(selectRows == null || selectRows.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin", new Object[0]));
			return result;
		}
		boolean isExistUnProcess = false;
		for (int selectRow : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
			long reportProcessId = entryRowEntity.getLong("process.id");
			if(IDUtils.isEmptyLong(reportProcessId)) {
				isExistUnProcess = true;
				continue;
			}
			result.add(reportProcessId);
		}
		if(isExistUnProcess){
			this.getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据", "ReportPreparationListPlugin_03", "epm-eb-formplugin", new Object[0]));
		}
		return result;
	}
	
	/**
     * 判断当前左树选中节点是否为组织,如果不是提示前端，并返回false
     */
    private boolean checkCurrentLeftNodeIsOrg() {
	    // True only on the org tab with some focused node; the root node also passes.
	    String focusNodeId = this.getFocusNodeId();
		String currentTab = this.getCurrentTab();
		if(StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

    /**
     * Returns the entity part of an org node id, e.g. "10#20" gives 20; blank, "0", ids without
     * "#" or another tab give 0.
     */
    private long getLeftCurrentEntityId() {
    	String focusNodeId = this.getFocusNodeId();
		String currentTab = this.getCurrentTab();
		if(StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, "0") || !StringUtils.equals(currentTab, "orgtab")){
			return 0L;
		}
		String[] split = focusNodeId.split("#");
		if(split.length < 2){
			return 0L;
		}
		
		return IDUtils.toLong(split[1]);
	}
    
    /**
     * Hides the left side of "splitcontainerap1" when the left tree should be hidden.
     */
    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = getControl("splitcontainerap1");
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    /**
     * Switches between the list view and the report view; returning to the list reselects rows,
     * empties the spread, drops the spread manager cache, hides page-dimension F7s and refreshes
     * the list.
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
    	this.setItemvisible(showLeftTree,"splitpanelap2","lefttreepanel","flexpanelap");
    	this.setItemvisible(!showLeftTree,"multrptpanel");
        this.switchLeftSplitContainer(showLeftTree);

        if (showLeftTree) {
        	selectRow();
        	// 清空spread
        	ISpreadContainer spreadContainer = new SpreadContainer(getView(),"report");
        	// Rebuilds the spread from a workbook with no sheets so the previous report no longer
        	// shows.
        	spreadContainer.rebuildSpread("{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
        	this.getPageCache().remove("spread_mananger_cache_key");
        	this.getView().setVisible(false, BgTaskConstant.getInstance().getF7Keys());
        	//更新报表列表
        	refreshReportList();
        }
    }

    /**
     * Maps process ids in "totalSelect" back to grid row indices on the current page and selects
     * them, or clears the grid selection when none match.
     */
    public void selectRow(){
		String totalSelect = this.getView().getPageCache().get("totalSelect");
		Set<Long> processIds = new HashSet<Long>(16);
		if (StringUtils.isNotEmpty(totalSelect)) {
			processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
		}
		
		MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
		
		// Row index is (page index) × rows per page + entry position, with "currentPageIndex"
		// being 1-based. Example: 20 rows per page, page "3", match at entry 4 gives row 44.
		int pageRow = control.getPageRow();
		int pageIndex = 0;
		String currentPageIndex = this.getPageCache().get("currentPageIndex");
		if(StringUtils.isNotEmpty(currentPageIndex)) {
			pageIndex = Integer.parseInt(currentPageIndex)-1;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billlist_entity");
		List<Integer> containIndex = new ArrayList<Integer>(16);
		for(int j=0;j<entryEntity.size();j++) {
			DynamicObject dynamicObject = entryEntity.get(j);
			if(dynamicObject==null) {
				continue;
			}
			long processId = dynamicObject.getLong("process.id");
			if(processIds.contains(processId)) {
				containIndex.add(pageIndex*pageRow+j);
			}
		}
		if(containIndex.size()>0) {
			int[] rows = new int[containIndex.size()];
			for(int i=0;i<containIndex.size();i++) {
				rows[i]=containIndex.get(i);
			}
			control.selectRows(rows, rows[0]);
		}else {
			// 当前页没有已选中的行时清空选择
			control.clearEntryState();
		}

	}
	
	 /**
	  * True whenever the "multrptpanel" control can be obtained; its visibility is not checked.
	  */
	 private boolean reportPanelIsVisible(){
		return getView().getControl("multrptpanel") != null ;
	}
	 
	/**
	 * Needs both the open report id and the cached org view id; otherwise nothing is updated.
	 */
	private void updateReportStatus(){
		String processid = this.getPageCache().get("current_report_id");
		String orgViewId = this.getPageCache().get("CURRENT_ORG_VIEW");
	    if (kd.bos.util.StringUtils.isEmpty(processid) || kd.bos.util.StringUtils.isEmpty(orgViewId))
	      return;
	    ApproveBillUtil.updateReportStatus(getModelId(), Long.parseLong(processid), Long.parseLong(orgViewId));
	}
	
	/**
	 * Starting an audit review with unsaved edits only shows a tip; otherwise the list and report
	 * refresh.
	 */
	public void auditRefresh(boolean isAudit) {
		if (isAudit && isModified()) {
			getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[] {}));
			return;
		}
		clickRefresh();
	}
	
	/**
	 * A business exception raised while asking the report plugin is shown to the user and reported
	 * as not modified.
	 */
	protected boolean isModified() {
		try {
			return this.getReportProcessPlugin() != null ? getReportProcessPlugin().isModified() : false;
		} catch (KDBizException e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Prefers the cached "curPageProcessId" and falls back to the open report; returns false only
	 * for approval status "B" or "E", and true when no process id is known.
	 */
	private Boolean checkReportProcessStatus() {
		Long curPageProcessId = IDUtils.toLong(this.getPageCache().get("curPageProcessId"));
		if(curPageProcessId == 0L) {
			curPageProcessId = this.getCurrentReportProcessId();
		}
		if(curPageProcessId != 0L) {
			
			String approveBillStatus = BgTaskExecuteHelper.getBillStatus(curPageProcessId);
			if (StringUtils.equals(approveBillStatus, "B")
				|| StringUtils.equals(approveBillStatus, "E") ) {
				return false;
			}
		}

		return true;
	}
	
    /**
     * Status "E" always blocks; status "B" blocks unless approval editing is allowed for the
     * parent view's app; anything else allows.
     */
    private Boolean checkReportProcessStatusAndApproveEdit() {
		Long curPageProcessId = IDUtils.toLong(this.getPageCache().get("curPageProcessId"));
		if(curPageProcessId == 0L) {
			curPageProcessId = this.getCurrentReportProcessId();
		}
		if(curPageProcessId != 0L) {
			
			String approveBillStatus = BgTaskExecuteHelper.getBillStatus(curPageProcessId);
			if(StringUtils.equals(approveBillStatus, "E")){
				return false;
			}else if(StringUtils.equals(approveBillStatus, "B")){
				if (!CommonUtils.approveEdit(getModelId(), this.getView().getParentView().getFormShowParameter().getAppId()))
					return false;
			}
		}
		return true;
	}
	
	/** 判断是否可保存 */
	private boolean canSaveReport(){
		// A page locked by another user's mutex never saves; in approval mode only auditors may
		// save.
		if ("true".equals(getPageCache().get("lockedbymutex"))){
			return false;
		}
		if (this.getRptPluginCommonLogic().isApproveBill()){
			return currentUserIsAuditor();
		}
		return true;
	}
	
	/**
	 * 判断当前用户是否为审核用户
	 */
	private boolean currentUserIsAuditor() {
		// Asks the common report logic whether the current user audits this report.
		return this.getRptPluginCommonLogic().currentUserIsAuditor();
	}
    
    /**
     * Yes/No dialog whose callback comes back to this plugin's confirmCallBack under the given id.
     */
    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId,this));
	}
    
    /**
     * Resets the filter fields to the model's default or newest scheme assignment.
     */
    private void clearFilterConditionValue() {
		initSearchValue();
	}

    /**
     * Searches the serialized tree by text up to 999 levels, focuses the first hit, reloads the
     * list, expands the hit's ancestors and caches the hit list under treeName + "search_result"
     * for searchNext.
     */
    private void searchTree(String keyword, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = this.getControl(treeName);
        String rootNodeCache = this.getPageCache().get(treeName);
        Map<Long, Member> memberMap = this.buildOrgMemberMap();
        if (rootNodeCache != null) {
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList(16);
            // The cached tree, not the live control, is searched, so a tree never built in this
            // page yields no hits.
            root.getTreeNodeListByText(hitNode, keyword, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                TreeNode next = result.next(1);
                treeView.focusNode(next);
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }

                this.initPageData(false, false);
                this.expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                this.getView().setEnable(this.getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
                this.getView().setVisible(this.getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
            }

            // A search without hits stores null, so the next and previous buttons then ask for a
            // new search.
            this.getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }

    }
    /**
     * Expands the node and walks up its ancestors, expanding each; the root is expanded only on
     * the first call, and the walk stops at a node without a parent id.
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
        if (node != null && treeView != null && !StringUtils.isEmpty(node.getParentid())) {
            if (treeNodesMap == null) {
                return;
            }

            if (rootNode != null) {
                treeView.expand(rootNode.getId());
            }

            Object data = node.getData();
            String cacheKey = node.getParentid();
            // Org map keys are "schemeId#entityId" and the node data holds the scheme id, so the
            // parent key is rebuilt as data + "#" + parent id.
            if ("orgtree".equals(treeName)) {
                cacheKey = data.toString() + "#" + cacheKey;
            }

            treeView.expand(node.getId());
            TreeNode parentNode = treeNodesMap.get(cacheKey);
            if (parentNode != null) {
                treeView.expand(parentNode.getId());
                this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
            } else {
                // When an org node's direct parent is out of scope, the nearest in-scope ancestor
                // from the member map is used instead; other trees stop here.
                if (!"orgtree".equals(treeName)) {
                    return;
                }

                String nodeId = node.getId();
                if (StringUtils.isBlank(nodeId)) {
                    return;
                }

                String[] split = nodeId.split("#");
                if (split.length < 2) {
                    return;
                }

                Member member = memberMap.get(IDUtils.toLong(split[1]));
                Member orgParentMember = this.getOrgParentMember(member, memberMap);
                if (orgParentMember != null) {
                    parentNode = treeNodesMap.get(split[0] + "#" + orgParentMember.getId());
                    if (parentNode != null) {
                        treeView.expand(parentNode.getId());
                        this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
                    }
                }
            }

        }
    }

    /**
     * 删除所有分录数据，用于分页
     */
    private void deleteEntryData() {
        // Clears the grid rows before a new page is rendered.
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }


    /**
     * 页面分录列表渲染
     */
    private void renderList() {
        // Always starts at page 1; the total row count comes from the cached list so the pager can
        // show all pages.
        this.deleteEntryData();
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        //缓存中获取总行数
        int rowCount = DataSetHelper.getRowCount(getFilterListCacheId());
        //界面分页一页多少行
        int pageRow = entryGridControl.getPageRow();
        // Reads only the first page (up to pageRow items) from the cached dataset.
        List<ReportProcess> reportProcesses = DataSetHelper.getListDataFromCache(getFilterListCacheId(), 0, pageRow);
        //分页list,用于分录渲染
        int pageSize = reportProcesses.size();
        // An empty page sets zero rows and total and refreshes the grid.
        if (pageSize == 0) {
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
            return;
        }
        this.reportProcessList = reportProcesses;
        Set<Long> ids = new HashSet(16);
        Iterator reportProcessIterator = reportProcesses.iterator();

        while (reportProcessIterator.hasNext()) {
            ReportProcess reportProcess = (ReportProcess) reportProcessIterator.next();
            ids.add(reportProcess.getId());
        }

        // Loads the full records for this page's process ids; rows are then filled from these
        // records.
        Map<Object, DynamicObject> reportProcessDynamicMap = entryGridControl.getReportProcessDynamicList(ids);
        this.getModel().beginInit();
        entryGridControl.setEntryPageInfo(pageSize, 0, 0);
        int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow("billlist_entity", pageSize);
        this.getModel().endInit();
        // Rows are created in one init block and filled in a second one.
        this.getModel().beginInit();
        Map<String, Set<Integer>> map = new HashMap(16);
        int i = 0;

        String status;
        for(Iterator processIterator = this.reportProcessList.iterator(); processIterator.hasNext(); ++i) {
            ReportProcess reportProcess = (ReportProcess)processIterator.next();
            DynamicObject processObj = reportProcessDynamicMap.get(reportProcess.getId());
            entryGridControl.renderEntryByPage(processObj, batchCreateNewEntryRow[i]);
            // Groups row positions by status number for setStateColor, e.g. rows 0 and 3
            // unprepared, row 1 completed.
            status = processObj.getString("status");
            Set<Integer> statusSet = map.getOrDefault(status, new HashSet(16));
            if (statusSet.isEmpty()) {
                map.put(status, statusSet);
            }

            statusSet.add(i);
        }

        // The total row count set here is what lets the pager move to pages beyond the first.
        entryGridControl.setEntryPageInfo(pageSize, rowCount, 0);
        this.getModel().endInit();
        this.getModel().updateCache();
        this.setStateColor(map);
        this.getView().updateView("billlist_entity");
        // Selects the first row after rendering.
        entryGridControl.selectRow(0);
    }

    /**
     * Colours the status cell of each listed row: unprepared uses the first colour, completed the
     * second, every other status the third; keys are status numbers.
     */
    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map != null && !map.isEmpty()) {
            Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
            List<CellStyle> styleList = new ArrayList(16);
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, Set<Integer>> set = (Map.Entry)entryIterator.next();
                String key = set.getKey();
                final String[] color = new String[]{""};

                if (BgTaskStateEnum.UNPREPARED.getNumber().equals(key)) {
                    color[0] = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                    color[0] = BgConstant.COLOR[1];
                } else {
                    color[0] = BgConstant.COLOR[2];
                }

                set.getValue().forEach((it) -> {
                    CellStyle style = new CellStyle();
                    style.setFieldKey("status");
                    style.setRow(it);
                    style.setForeColor(color[0]);
                    styleList.add(style);
                });
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * 根据组织成员排序顺序、和模板编码排序
     *
     */
    private void sortReportProcessesByTemplateNumber(List<ReportProcess> reportProcesses) {
        // Sorts in place using the entities' positions in the member order and a template id to
        // number map. Example: entity at position 2 before entity at 5; within one entity "A02"
        // before "b01".
        Map<Long, Integer> orgSeqMap = this.getOrgSeqOfDeep();
        Set<Long> ids = (Set)reportProcesses.stream().map(ReportProcess::getId).collect(Collectors.toSet());
        Map<Long, String> templateIdNumberMap = this.buildTemplateIdNumberMap(ids);
        reportProcesses.sort(new Comparator<ReportProcess>() {
            @Override
            public int compare(ReportProcess o1, ReportProcess o2) {
                // Processes of the same entity are ordered by template number, ignoring case.
                // Different entities are ordered by the entity's position in the org member sort.
                // A number or position that cannot be looked up sorts last; entities without a
                // position are then ordered by entity id.
                int seq = -1;
                Long orgEntity1 = o1.getEntityId();
                Long orgEntity2 = o2.getEntityId();
                if (orgEntity1.compareTo(orgEntity2) == 0) {
                    String templateNumber1 = templateIdNumberMap.get(o1.getTemplateId());
                    String templateNumber2 = templateIdNumberMap.get(o2.getTemplateId());
                    if (templateNumber1 == null || templateNumber2 == null) {
                        return templateNumber1 == templateNumber2 ? 0 : (templateNumber1 == null ? 1 : -1);
                    }

                    seq = templateNumber1.compareToIgnoreCase(templateNumber2);
                } else {
                    Integer orgSeq1 = orgSeqMap.get(orgEntity1);
                    Integer orgSeq2 = orgSeqMap.get(orgEntity2);
                    if (orgSeq1 == null || orgSeq2 == null) {
                        return orgSeq1 == orgSeq2 ? orgEntity1.compareTo(orgEntity2) : (orgSeq1 == null ? 1 : -1);
                    }

                    seq = orgSeq1 - orgSeq2;
                }

                return seq;
            }
        });
    }

    /**
     * Gives each in-scope entity its index in the org view's member sort (ALL_EXCLUDE range).
     * Example: sort [X, Y, Z] with scope {X, Z} gives X→0, Z→2.
     */
    private Map<Long, Integer> getOrgSeqOfDeep() {
        Map<Long, Integer> orgSeqMap = new HashMap(16);
        IModelCacheHelper iModelCacheHelper = this.getModelCacheHelper();
        if (iModelCacheHelper == null) {
            // With no model cache helper, an empty map is returned and entities are ordered by
            // entity id.
            return orgSeqMap;
        } else {
            // Entities missing from the member sort get no entry and sort after those that have
            // one.
            List<Member> memberSort = iModelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber(), (Long)this.getOrgViewId(), SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
            if (CollectionUtils.isNotEmpty(memberSort)) {
                for(int i = 0; i < memberSort.size(); ++i) {
                    Member member = memberSort.get(i);
                    Long memberId = member.getId();
                    if (this.entityIdSet.contains(memberId)) {
                        orgSeqMap.put(memberId, i);
                    }
                }
            }

            return orgSeqMap;
        }
    }

    /**
     * Loads the processes through the grid control and maps template id to template number;
     * several processes of one template collapse into one entry.
     */
    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds) {
        Map<Long, String> templateIdNumberMap = new HashMap(16);
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return templateIdNumberMap;
        } else {
            MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
            Map<Object, DynamicObject> reportProcessDynamicMap = entryGridControl.getReportProcessDynamicList(reportProcessIds);
            reportProcessDynamicMap.forEach((key, value) -> {
                templateIdNumberMap.put(value.getLong("template.id"), value.getString("template.number"));
            });
            return templateIdNumberMap;
        }
    }

    /**
     * Appends all descendants in pre-order; the start node itself is not added.
     */
    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren) {
        if (rootNode != null && !CollectionUtils.isEmpty(rootNode.getChildren())) {
            List<TreeNode> children = rootNode.getChildren();
            allChildren.addAll(children);
            Iterator childIterator = children.iterator();

            while(childIterator.hasNext()) {
                TreeNode child = (TreeNode)childIterator.next();
                this.getAllChildren(child, allChildren);
            }

        }
    }

    /**
     * Steps through the cached search hits (i = 1 forward, -1 back); without an explicit tree name
     * the active left tab decides between org and template tree.
     */
    private void searchNext(int i, String treeName) {
        this.rebuildOrgTreeCache();
        this.rebuildTemplateTreeNodeCache();
        this.rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = this.getPageCache();
        Map<Long, Member> memberMap = this.buildOrgMemberMap();
        Tab lefttab = this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap(16);
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(currentTab)) {
                treeNodesMap = this.getOrgTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }

                treeName = "orgtree";
            } else if ("templatetab".equals(currentTab)) {
                treeNodesMap = this.getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }

                treeName = "templatetree";
            }
        } else {
            treeNodesMap = this.getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }

        // No cached hits means no earlier search; only a hint is shown.
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(treeName);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                // The hit is focused, its ancestors expanded and, on the catalog tree, its
                // templates cached as the list restriction.
                tree.focusNode(next);
                String rootNodeCache = this.getPageCache().get(treeName);
                if (rootNodeCache != null) {
                    TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
                    this.expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                }

                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }

                // The advanced position is stored back so the next click continues from here.
                this.initPageData(false, false);
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
                tree.focusNode(next);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Opens a modal single-select list of models using the model field's own filters, preselects
     * the current model and returns under "modelclick" to closedCallBack.
     */
    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList(16);
        }

        this.addSpecialParam(listShowParameter);
        listShowParameter.setSelectedRow(this.getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter((List)qFilterList, (String)null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Clears the cached list ids and the cross-page selection, then reloads the list without
     * rebuilding trees.
     */
    private void refreshReportList() {
        this.clearCacheId();
        this.clearSelectCache();
        this.initPageData(false, false);
    }

    /**
     * An empty string counts as no selection wherever "totalSelect" is read.
     */
    private void clearSelectCache() {
        this.getPageCache().put("totalSelect", "");
    }

    /**
     * A non-blank "currentTab" in the page cache overrides the tab control; closedCallBack uses
     * this while switching models.
     */
    private String getCurrentTab() {
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        } else {
            Tab lefttab = this.getControl("lefttab");
            return lefttab.getCurrentTab();
        }
    }

    /**
     * Returns the focused node id of the org or template tree, or an empty string for any other
     * tab or when nothing is focused.
     */
    private String getFocusNodeId() {
        String currentTab = this.getCurrentTab();
        Map focusNode;
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = this.getControl("orgtree");
            focusNode = orgTree.getTreeState().getFocusNode();
            return focusNode != null && focusNode.size() != 0 ? focusNode.get("id").toString() : "";
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = this.getControl("templatetree");
            focusNode = templateTree.getTreeState().getFocusNode();
            return focusNode != null && focusNode.size() != 0 ? focusNode.get("id").toString() : "";
        } else {
            return "";
        }
    }

    /**
     * Controls that cannot be found are skipped.
     */
    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        IFormView iFormView = this.getView();
        if (iFormView != null) {
            String[] keyArray = keys;
            int keyCount = keys.length;

            for(int index = 0; index < keyCount; ++index) {
                String key = keyArray[index];
                BasedataEdit basedataEdit = (BasedataEdit)iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }

        }
    }

    /**
     * Wires the page's controls to this plugin; the search boxes other than "searchap" are
     * optional and attached only when present.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Previous and next search buttons for both trees and the catalog tree end in searchNext.
        this.addClickListeners(new String[]{"modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh", "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext", "searchbefore1", "searchnext1"});
        this.addItemClickListeners(new String[]{"toolbarap", "toolbaraprpt","btn_export_data","floatmenuap"});
        this.addF7SelectListener(this, new String[]{"year", "datatype", "version", "schemecondition"});
        this.addAfterF7SelectListener(this, new String[]{"year", "datatype", "version", "schemecondition"});
        Tab lefttab = this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label label = (Label)this.getView().getControl("orgcommit");
        label.addClickListener(this);
        TreeView templateTreeView = this.getControl("templatetree");
        TreeView orgTreeView = this.getControl("orgtree");
        TreeView catalogView = this.getControl("templatecatalogtree");

        //树节点点击监听
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        catalogView.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);


        Search templateSearch = this.getControl("tsearchap");
        if (templateSearch != null) {
            templateSearch.addEnterListener(this);
        }

        Search temSearch = this.getControl("searchap1");
        if (null != temSearch) {
            temSearch.addEnterListener(this);
        }

        // "reporttab" uses the same tabSelected handler as the left tabs.
        Tab reporttab = (Tab)this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::tabSelected);
        }

        // Every report page-dimension F7 field present on the page gets beforeF7Select, which
        // passes "ebf7_" keys to the common logic.
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit) getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }


    }

    /**
     * Runs on every request: recreates the report plugin from the cached type and registers the
     * grid key so onGetControl can supply the custom grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.initReportPlugin(this.getPageCache().get("current_rpt_type"));
        this.getView().addCustomControls(new String[]{"billlist_entity"});

        // The filter container works against report-process fields, and its search and F7 events
        // go to this plugin.
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }

        // Stores this plugin's class name in the page cache under "thisPluginNameKey".
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    /**
     * Picks the fixed or dynamic handler by report type and primes it with the open report and
     * assignment ids from the page cache; other types leave the field unchanged.
     */
    @Override
    public void initReportPlugin(String reporttype) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
        }
    }

    /**
     * Replaces the standard "billlist_entity" grid with a paged custom grid that reads rows from
     * the cached list, and routes report cell controls to the report plugin.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);

            entryGrid.setCacheId(this.getFilterListCacheId());
            entryGrid.setSchemeObj(getSchemeObj());

            entryGrid.addDataBindListener(this);
            // Row selection changes update "totalSelect": deselected rows' process ids are removed
            // and newly selected ones added, so selections on other pages are kept.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    clearOldSelectIds(oldRows);
                    cacheSelectIds(newRows);
                }
            });
            // The original grid's columns are copied over; it is taken from the event or found by
            // walking the form's control tree.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = findControl(key);
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {
            // Keys starting with "formult`", "showpath-name" or "cellf7" are report-area controls
            // owned by the report plugin.
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * Does nothing while no selection is cached; otherwise removes the process ids of the given
     * rows and stores the rest.
     */
    private void clearOldSelectIds(List<Integer> oldRows) {
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        if (StringUtils.isNotEmpty(totalSelect)) {
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<Long>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
                if (entryRowEntity != null) {
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * Merges the process ids of the given rows into the cached set; rows that no longer exist are
     * skipped.
     */
    private void cacheSelectIds(List<Integer> rows) {
        Set<Long> ids = new HashSet<Long>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
            if (entryRowEntity != null) {
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }


        // An empty cache string starts a new set instead of being deserialized.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<Long>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }

        totalIds.addAll(ids);
        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }

    /**
     * Depth-first search from the form root; returns the first control with the key, or null.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * 递归查找控件
     */
    private Control findControl(String key, List<Control> items) {
        // Containers are searched recursively right after their own key is compared.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null; // 没找到
    }

    /**
     * Sets up the page for one of three entries: approval bill, relation graph or normal
     * preparation; each caches the model and, for the first two, the scheme, process ids and org
     * from the custom parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //体系
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modeIdObj = customParams.get("model");
        //审批流id
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        //组织id
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        //方案id
        Object schemeId = customParams.get("source");

        Object status = customParams.get("status");
        if (status != null) {
            this.getPageCache().put("status", String.valueOf(status));
        }

        // Approval entry needs model, process ids, org and scheme; a missing one shows a tip and
        // skips the whole list build.
        if (isApproveBill()) {// 从审批流中进入
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Mode "1" keeps the filters editable; any other value also locks the four filter
            // fields and hides the toolbar and template tab.
            if ("1".equals(getApproveBill())) {
                this.cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                this.cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
                this.getView().setVisible(false, "toolbarap", "templatetab");
            }


            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen",
                    "flexpanelap_all11");

            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            this.initModel();

            this.initSearchValueFromApprove();

            String curAuditNodeName = getCurAuditNodeName();
            if (kd.bos.util.StringUtils.isNotEmpty(curAuditNodeName)) {
                this.getPageCache().put("curAuditNodeName", curAuditNodeName);
            }
        } else if (isFromRelationGraph()) {// 从关联关系图中进入
            // Relation-graph entry locks filters and hides editing the same way, without the
            // parameter check.
            this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
            this.getView().setVisible(false, "toolbarap", "templatetab");
            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen",
                    "flexpanelap_all11");
            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            this.initModel();

            this.initSearchValueFromApprove();
        } else {// 编制页面
            // Normal entry takes the filter values from the model's default or newest scheme
            // assignment.
            this.getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen",
                    "flexpanelap_all11");
            this.cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
            this.initModel();
            this.initSearchValue();
        }

        // Runs the template-quote upgrade before the first build so the quote data used by the
        // filters exists.
        upgradeTemplateQuote();

        this.initPageData(true, true);

        this.setVisible();
        // Focuses and clicks the org node named by the bill's scheme and org.
        if ("1".equals(getApproveBill()) || "2".equals(getApproveBill())) {
            setTreeNodeClick();
        }
    }

    /**
     * 升级调用模板的报表成员
     */
    private void upgradeTemplateQuote() {
        // Runs the quote upgrade once per model, tracked in "epm_upgrade_log": no record runs it
        // and saves status "1"; a status other than "1" reruns it and sets "1".
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_upgrade_log",
                    "id, upgradestatus",
                    new QFilter[]{new QFilter("model", "=", modelId)});
            if (dynamicObject == null) {
                QuoteTemplateUpgradeService quoteTemplateUpgradeService = new QuoteTemplateUpgradeService();
                quoteTemplateUpgradeService.saveTemplateMemberQuote(modelId);
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
                dynamicObject1.set("id", DB.genGlobalLongId());
                dynamicObject1.set("upgradestatus", "1");
                dynamicObject1.set("model", modelId);
                dynamicObject1.set("creator", this.getUserId());
                dynamicObject1.set("createdate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject1});
            } else {
                // A status "0" record, written after a failure, makes the next page open retry the
                // upgrade.
                String upgradestatus = dynamicObject.getString("upgradestatus");
                if (!StringUtils.equals(upgradestatus, "1")) {
                    QuoteTemplateUpgradeService quoteTemplateUpgradeService = new QuoteTemplateUpgradeService();
                    quoteTemplateUpgradeService.saveTemplateMemberQuote(modelId);
                    dynamicObject.set("upgradestatus", "1");
                    SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                }
            }
        } catch (Exception exception) {
            // On failure a status "0" record is written only if none exists yet for the model.
            log.error(exception);
            log.error(this.getClass().getName() + ":upgrade failed.");
            if (QueryServiceHelper.exists("epm_upgrade_log", new QFilter[]{new QFilter("model", "=", modelId)})) {
                return;
            }
            DynamicObject dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
            dynamicObject1.set("id", DB.genGlobalLongId());
            dynamicObject1.set("upgradestatus", "0");
            dynamicObject1.set("model", modelId);
            dynamicObject1.set("creator", this.getUserId());
            dynamicObject1.set("createdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject1});
        }
    }

    /**
     * Org node ids are "schemeId#entityId", so the bill's scheme and org form the id of the node
     * to open.
     */
    private void setTreeNodeClick() {
        String source = this.getPageCache().get("source");
        String orgid = this.getPageCache().get("BILL_ORGID");
        if (StringUtils.isEmpty(orgid) && StringUtils.isEmpty(source)) {
            return;
        }
        // Example: source "10" and org "20" look up node "10#20"; a node not in the org map is
        // skipped.
        String nodeid = source + "#" + orgid;
        TreeNode treeNode = orgTreeNodesCacheMap.get(nodeid);
        if (treeNode == null) {
            return;
        }
        TreeView orgTreeView = (TreeView) getControl("orgtree");

        orgTreeView.focusNode(treeNode);
        treeNodeClick(nodeid, "orgtree");
    }

    /**
     * 设置控件可见性
     */
    private void setVisible() {
        // Batch import is shown for approval entries; the "scheme" control is always hidden.
        if (isApproveBill()) {
            this.getView().setVisible(true, "btn_batch_import_data");
        }


        // 隐藏方案控件
        this.getView().setVisible(false, "scheme");
    }


    /**
     * Prefers the cached "modelid"; an empty id opens a tip page whose "closeTip" callback closes
     * this page, and 0 is returned.
     */
    @Override
    public Long getModelId() {
        String modelidStr = this.getPageCache().get("modelid");
        if (StringUtils.isNotEmpty(modelidStr)) {
            Long modelId = IDUtils.toLong(modelidStr);
            if (IDUtils.isEmptyLong(modelId)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(
                        ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]),
                        getView(), closeCallBack);
                return 0L;
            }
            return modelId;
        }
        // Without a cached id, the model comes from the user's last selection and is cached for
        // later calls.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isEmptyLong(modelId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(
                    ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]),
                    getView(), closeCallBack);
            return 0L;
        }
        this.getPageCache().put("modelid", modelId + "");
        return modelId;
    }


    /**
     * Refreshing from the report plugin reloads the list and, when the report panel exists, the
     * open report.
     */
    @Override
    public void clickRefresh() {
        workFlowStatusChanged();
    }


    @Override
    public void workFlowStatusChanged() {
        refreshReportList();
        if (reportPanelIsVisible()) {
            this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }
    }


    /**
     * Restricts entity choices to the current model, and when the template has an org range, to
     * the current org or members of that range; without a current org or template it returns null.
     */
    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(this.getPageCache().get("current_processid"));
        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId,
                    ProcessTypeEnum.REPORT);
            // An empty org range leaves only the model condition.
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org)
                        .or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * 获取固定表/动态表报表处理插件
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // Recreates the handler when none exists or its class no longer matches the cached report
        // type.
        if (abstractReportPlugin == null || !this.matchPluginType(abstractReportPlugin)) {
            this.initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    private boolean matchPluginType(AbstractReportPlugin plugin) {
        String rpt_type = null;
        // A null plugin or a missing type counts as a match; only a known type with the other
        // handler class is a mismatch.
        if (plugin == null || (rpt_type = this.getPageCache().get("current_rpt_type")) == null) {
            return true;
        }
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
            return (plugin instanceof DynamicReportProcess);
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
            return (plugin instanceof FixReportProcess);
        } else {
            return true;
        }
    }

    /**
     * 获取入口页面的具体情况
     */
    private String getEnterPageFrom() {
        // Entry mode cached by afterCreateNewData.
        return this.getPageCache().get("enterPageFrom");
    }

    /**
     * 缓存入口页面的具体情况
     */
    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        // Stores the entry mode's code under "enterPageFrom".
        this.getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

    /**
     * 初始化页面维度树集合
     */
    public void initTreeData() {
        // Normal entry derives the in-scope sets from the scheme; approval and relation-graph
        // entries derive them from the bill's report processes.
        if (!isApproveBill() && !isFromRelationGraph()) {
            //预检查方案信息
            Boolean aBoolean = this.checkSchemeAssign();
            // Without an assignment for the chosen scheme, year, version and data type, the sets
            // keep whatever they held.
            if (!aBoolean) {
                return;
            }
            ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
            //获取体系ID
            Long modelId = getModelId();
            //获取方案ID
            Long schemeId = getSchemeId();
            //方案组织范围
            Long dataSetId = getSchemeBizRange();
            //组织维表视图
            Long entityViewId = getSchemeOrgViewId();
            //当前方案下的组织
            entityIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId, entityViewId);

            // The template lookup receives a copy of the entity set together with the cached
            // template quote map.
            Set<Long> temp = new HashSet<>(16);
            temp.addAll(entityIdSet);
            //缓存模板实体
            entityIdQuoteInTemplate = getTemplateQuote();
            //当前方案下的模板
            templateIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, entityViewId, temp,
                    entityIdQuoteInTemplate);

            // The quote map is cached so later filtering can reuse it without recomputing.
            cacheTemplateQuote(entityIdQuoteInTemplate);

            cacheTotalEntityCount();
            return;
        }
        // The bill's processes become the working list, and their entities and templates become
        // the in-scope sets.
        reportProcessList = getReportProcessFromApprove();

        entityIdSet.clear();
        templateIdSet.clear();
        for (ReportProcess reportProcess : reportProcessList) {
            entityIdSet.add(reportProcess.getEntityId());
            templateIdSet.add(reportProcess.getTemplateId());
        }
        cacheTotalEntityCount();
    }

    /**
     * 缓存组织节点总数量
     */
    private void cacheTotalEntityCount() {
        // Used by the include-subordinates handler to decide when to ask before loading.
        if (entityIdSet != null) {
            this.getPageCache().put("totalEntityCount", entityIdSet.size() + "");
        }
    }


    /**
     * 获取缓存的组织节点总数量
     */
    private Integer getTotalEntityCount() {
        // Missing count reads as 0, which never triggers the confirm.
        String totalEntityCount = this.getPageCache().get("totalEntityCount");
        if (StringUtils.isBlank(totalEntityCount)) {
            return 0;
        }
        return Integer.valueOf(totalEntityCount);
    }

    /**
     * 清空页面缓存中的模板引用
     */
    private void clearTemplateQuote() {
        // An empty string makes getTemplateQuote fall back to an empty map unless the field still
        // holds data.
        this.getPageCache().put("templateEntityQuote", "");
    }

    /**
     * 将模板引用存入页面缓存并保存到字段
     */
    private void cacheTemplateQuote(Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        // Stores the map in the page cache and in the field; a null map changes neither.
        if (entityIdQuoteInTemplate != null) {
            this.getPageCache().put("templateEntityQuote", SerializationUtils.serializeToBase64(entityIdQuoteInTemplate));
            this.entityIdQuoteInTemplate = entityIdQuoteInTemplate;
        }

    }

    /**
     * 从字段或页面缓存中获取模板引用
     */
    private Map<Long, Set<Long>> getTemplateQuote() {
        // The field wins when non-empty; otherwise the page cache; otherwise an empty map.
        if (entityIdQuoteInTemplate != null && entityIdQuoteInTemplate.size() > 0) {
            return entityIdQuoteInTemplate;
        }
        String templateEntityQuote = this.getPageCache().get("templateEntityQuote");

        if (StringUtils.isBlank(templateEntityQuote)) {
            return new HashMap<>(16);
        }
        return (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(templateEntityQuote);
    }

    /**
     * 根据当前页签构建左侧树
     */
    private void buildLeftTree() {
        // Any tab other than the org tab builds the template tree.
        if (StringUtils.equals("orgtab", getCurrentTab())) {
            buildOrgTree();
        } else {
            buildTemplateTree();
        }
    }

    /**
    * description：报表类审核界面使用的数据集合
    */
    private void initReportProcessListFromApprove() {
        // Narrows the bill's processes: after the template filter, keeps the focused entity only,
        // or its whole subtree when subordinates are included.
        if(CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        //报表类审批初始化报表单据列表数据集合
        filterEntityInTemplate();
        long leftCurrentEntityId = getLeftCurrentEntityId();
        //不包含下级显示当前实体的数据
        if(!BooleanUtils.isTrue(getOrgAllChildChkValue())) {
            // Without subordinates only processes of the focused entity remain; with no org
            // focused the entity id is 0.
            List<ReportProcess> reportProcesses = new ArrayList<>(16);
            for (ReportProcess reportProcess : reportProcessList) {
                if(leftCurrentEntityId == reportProcess.getEntityId()) {
                    reportProcesses.add(reportProcess);
                }
            }
            reportProcessList = reportProcesses;
        } else {
            // Without a model helper the list stays as filterEntityInTemplate left it.
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            if(modelCacheHelper == null) {
                return;
            }
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), leftCurrentEntityId);
            if (member != null) {
                List<ReportProcess> reportProcesses = new ArrayList<>(16);
                // RangeEnum.ALL returns the focused member and its descendants in the scheme's org
                // view; processes of those entities remain.
                List<Member> member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), member.getNumber(),
                        RangeEnum.ALL.getIndex());
                Set<Long> collect = member1.stream().map(BaseCache::getId).collect(Collectors.toSet());
                for (ReportProcess reportProcess : reportProcessList) {
                    if(collect.contains(reportProcess.getEntityId())){
                        reportProcesses.add(reportProcess);
                    }
                }
                reportProcessList = reportProcesses;
            }
        }
    }

    /**
     * Removes processes the scheme does not dispatch: the template's dispatch range must exist and
     * contain the entity, and unless the template is quoted by a page dimension, the template's
     * quoted entities must overlap the entity's subtree.
     */
    private void filterEntityInTemplate() {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getModelId();
        if(modelCacheHelper == null) {
            return;
        }
        // Passed empty and read afterwards: the entities the helper adds here are the ones whose
        // full subtrees are computed below.
        Map<Long, Set<Long>> entityRangeMap = new HashMap<>(16);
        Map<Long, Set<Long>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(getSchemeId(), modelCacheHelper, getSchemeOrgViewId(), entityRangeMap);
        // The quote map comes from the field or page cache; when empty, it is recomputed from the
        // in-scope templates.
        entityIdQuoteInTemplate = getTemplateQuote();
        if(entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0){
            // 为空,从表中得到
            entityIdQuoteInTemplate = getReportPreparationListHelper().entityIdQuoteInTemplate(templateIdSet,
                    modelCacheHelper, getSchemeId(), getSchemeOrgViewId(), modelId);
        }
        Set<Long> quoteTemplateIdSetInPageDim = getReportPreparationListHelper().getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        Set<Long> dispatchEntityIds = entityRangeMap.keySet();
        Map<Long,Set<Long>> entityAllRangeMap = new HashMap<>(16);
        for (Long entityId : dispatchEntityIds) {
            Set<Long> longs = reportPreparationListHelper.parseEntityRangeIdSet(modelCacheHelper, getSchemeOrgViewId(), entityId, RangeEnum.ALL.getIndex());
            entityAllRangeMap.put(entityId, longs);
        }
        Set<Long> temp = null;
        // Without any template ranges nothing is removed.
        if(templateEntityRangeMap != null && templateEntityRangeMap.size() > 0){
            Iterator<ReportProcess> iterator = reportProcessList.iterator();
            while (iterator.hasNext()){
                ReportProcess reportProcess = iterator.next();
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();
                Set<Long> dispatchEntityId = templateEntityRangeMap.get(templateId);
                // Checks run in order: dispatch range, page-dimension quote (kept at once), quote
                // map present, template quoted, subtree overlap.
                if(CollectionUtils.isEmpty(dispatchEntityId)){
                    iterator.remove();
                    continue;
                }else if(!dispatchEntityId.contains(entityId)){
                    iterator.remove();
                    continue;
                }
                //页面维引用的模板直接保留单据
                if(!CollectionUtils.isEmpty(quoteTemplateIdSetInPageDim) && quoteTemplateIdSetInPageDim.contains(templateId)){
                    continue;
                }else if(null==entityIdQuoteInTemplate || entityIdQuoteInTemplate.size() == 0 ){
                    iterator.remove();
                    continue;
                }
                // A template with no quoted entities removes the process.
                Set<Long> entityInTemplate = entityIdQuoteInTemplate.get(templateId);
                if(CollectionUtils.isEmpty(entityInTemplate)){
                    iterator.remove();
                    continue;
                }
                // Example: template quotes {E2, E5}; entity subtree {E1, E2, E3} overlaps in E2
                // and the process stays; subtree {E1, E3} removes it.
                Set<Long> allRangeEntity = entityAllRangeMap.get(entityId);
                // 取交集，如果交集是空的那么就需要移除
                temp = new HashSet<>(16);
                temp.addAll(entityInTemplate);
                temp.retainAll(allRangeEntity);
                if(CollectionUtils.isEmpty(temp)){
                    iterator.remove();
                }
            }
        }
    }

    /**
    * description： 获取主表中的单据信息，左树+模板
    */
    public void initReportProcessList() {
        // Queries processes for the chosen period, data type and version; any missing filter,
        // empty scope or helper returns early, leaving reportProcessList unchanged.
        Long modelId = getModelId();
        Long periodId = getPeriodId();
        Long dataTypeId = getDataTypeId();
        Long versionId = getVersionId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            return;
        }
        // Both in-scope sets must be non-empty, since one of them is always the second filter of
        // the query.
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet) ) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if(modelCacheHelper == null) {
            return;
        }
        String currentTab = getCurrentTab();
        Set<Long> filterIdSet = new HashSet<>(16);
        List<String> leftTreeNodeIds = null;
        // Org tab: focused org (plus descendants when ticked) × all in-scope templates.
        if ("orgtab".equals(currentTab)) {
            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            filterIdSet.addAll(leftTreeNodeIds.stream().map(IDUtils::toLong).collect(Collectors.toSet()));
            if (CollectionUtils.isEmpty(filterIdSet)) {
                return;
            }
            reportProcessList = ReportProcessServiceImpl.getInstance()
                    .getReportProcessList(modelId, periodId, dataTypeId, versionId,
                    filterIdSet, templateIdSet);
        } else {
            //模板维按左树选中的模板查询单据
            leftTreeNodeIds = getLeftTreeNodeIds(false);
            // Template tab: focused template node and all descendants × all in-scope entities;
            // catalog ids in that list simply match no template.
            Set<Long> collect = leftTreeNodeIds.stream().map(IDUtils::toLong).collect(Collectors.toSet());
            filterIdSet.addAll(collect);
            if (CollectionUtils.isEmpty(filterIdSet)) {
                return;
            }
            reportProcessList = ReportProcessServiceImpl.getInstance()
                    .getReportProcessList(modelId, periodId, dataTypeId, versionId,
                    entityIdSet, filterIdSet);
        }
        //过滤和得到当前主表包含的实体和模板，最基本的数据源
        filterEntityInTemplate();
    }

    /**
     * Order matters: names are filled before the filter-container conditions because those
     * conditions compare names; the catalog tree is built from template ids taken before those
     * conditions.
     */
    private void buildRightList(boolean reRebuildCatalogTree){
        try {
            if (isApproveBill()) {
                initReportProcessListFromApprove();
            } else {
                initReportProcessList();
            }
            // Records the templates found by the query for the catalog tree.
            currentEntityemplateIdSet.clear();
            currentEntityemplateIdSet.addAll(reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet()));
            //构建过滤字段
            fillFilterInfo(reportProcessList);
            //在单据列表上过滤对应字段
            filterReportProcessListByFilter(reportProcessList);
            //移除未查询到单据的模板
            filterCache();
            //只有在组织tab且需要时，重建模板分类树
            if (StringUtils.equals("orgtab", getCurrentTab()) && reRebuildCatalogTree) {
                // Only the org tab shows the catalog tree, and only callers asking for it rebuild
                // it.
                cacheTemplateCataLog();
                buildTemplateCatalogTree();
            }
            filterReportProcessList();
            cacheFilterReportProcessList();
        } catch (Exception exception) {
            // Any error is logged and shown as a tip including the stack text; the cached list id
            // stays as cleared by initPageData.
            log.error(exception);
            getView().showTipNotification("system is error, please call manager." +ThrowableHelper.toString(exception));
        }
    }

    /**
     * Central reload: clears the cached list ids first so an early exit leaves an empty grid
     * rather than a stale one.
     */
    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        // reBuildTree also clears the cached template quote so initTreeData can compute it again.
        clearCacheId();
        if (reBuildTree) {
            clearTemplateQuote();
        }
        // The in-scope sets are refreshed on every reload, even when the trees are kept.
        initTreeData();
        if (reBuildTree) {
            buildLeftTree();
        }
        buildRightList(reRebuildCatalogTree);
        renderRightList();
    }

    /**
     * Rebuilds the catalog tree control, its node map and its cached JSON, then focuses the root.
     */
    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        TreeNode node = buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        // The map feeds catalog searches; the JSON feeds cacheTemplateEntityId.
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        getPageCache().put("templatecatalogtree", SerializationUtils.toJsonString(node));
        treeView.focusNode(node);
    }

    /**
     * Builds the catalog tree from the catalogs of the currently listed templates plus all their
     * ancestors; falls back to a bare labelled root when data is missing.
     */
    private TreeNode buildTemplateCataNodes() {
        TreeView treeview = this.getControl("templatecatalogtree");
        //构造根节点
        TreeNode catalogRootNode = new TreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类","ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        // No listed templates give a root without id or children.
        if(CollectionUtils.isEmpty(currentEntityemplateIdSet)) {
            return catalogRootNode;
        }
        QFilter model = new QFilter("model", "=", getModelId());
        // Catalog ids come from the cache, computed once here when absent.
        String templatecatalogStr = getPageCache().get("templatecatalog");
        if(StringUtils.isEmpty(templatecatalogStr)) {
            cacheTemplateCataLog();
            templatecatalogStr = getPageCache().get("templatecatalog");
        }
        if(StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        Set<Long> templatecatalogIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        //筛选模板分类与当前输入实体动态过滤的模板对应得分类
        QFilter idFilter = new QFilter("id", "in", templatecatalogIds);
        QFilter numberFilter = new QFilter("number", "=", "root");
        // The model's catalog numbered "root" gives the root id; without it the bare root is
        // returned.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber", new QFilter[] { model, numberFilter });

        Set<Long> ids = new HashSet<>(16);
        if ( dynamicObject == null ) {
            return catalogRootNode;
        } else {
            ids.add(dynamicObject.getLong("id"));
            catalogRootNode.setId(String.valueOf(dynamicObject.getLong("id")));
        }
        // Loads the catalogs that directly hold listed templates, ordered by level and sequence.
        List<DynamicObject> templateCatalog = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber", new QFilter[] { model, idFilter }, "level,sequence");
        if (CollectionUtils.isEmpty(templateCatalog)) {
            return catalogRootNode;
        }
        //得到模板得全部父级分类
        for (DynamicObject object :templateCatalog){
            // Adds each catalog and walks its parent chain so the built tree is connected up to
            // the root.
            ids.add(object.getLong("id"));
            findParentCataLog(ids,object.getLong("id"));
        }
        // Reloads all collected catalogs for the tree builder.
        QFilter qFilter = new QFilter("id", "in", ids);
        //查询数据库中有数据的所有分类数据
        List<DynamicObject> logs = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber", new QFilter[] { model, qFilter }, "level,sequence");
        // The builder returns null when it cannot form a tree; the bare root is returned then.
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(logs);
        if ( childTree != null ) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

    /**
    * description：迭代向上获取父级分类
    */
    private Set<Long> findParentCataLog(Set<Long> ids , Long id){
        // Adds id and its ancestors, one record load per level, stopping at parent id 0.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_templatecatalog", "id,name,number,parent,sequence,longnumber");
        ids.add(id);
        long parent = dynamicObject.getLong("parent.id");
        if (parent != 0) {
            findParentCataLog(ids ,parent);
        }
        return ids;
    }

    /**
     * Loads the model record into the model field, updates the labels and hides the examine
     * buttons for models that do not use them.
     */
    private void initModel() {
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", getModelId(), "id,number,name");
        this.getModel().getDataEntity().set("model",modelObj);
        updateModelLables();
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());
    }

    /**
     * Rebuilds the template tree, caches its nodes in insertion order and its JSON, focuses the
     * first template and disables export and import on the template tab.
     */
    private void buildTemplateTree() {
        TreeView treeView = this.getControl("templatetree");
        treeView.deleteAllNodes();
        // The template tree's cache key is cleared through the tab name "templatetab".
        deleteAllNodeInCache("templatetab");
        TreeNode catalogRootNode = buildTemplateNodes();
        if(catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        // A LinkedHashMap keeps cacheAllNode's pre-order, so the loop below meets catalogs before
        // their templates.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
        getPageCache().put("templatetree",SerializationUtils.toJsonString(catalogRootNode));
        List<TreeNode> children =  catalogRootNode.getChildren();
        if(CollectionUtils.isNotEmpty(children)) {
            // Catalog nodes carry a data map and template nodes none, so the first node without
            // data is the first template; the catalogs passed on the way are expanded.
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode value = entry.getValue();
                Object data = value.getData();
                if(data == null) {
                    treeView.focusNode(value);
                    treeView.expand(value.getId());
                    break;
                } else {
                    treeView.expand(value.getId());
                }

            }
        } else {
            treeView.focusNode(catalogRootNode);
            treeView.expand(catalogRootNode.getId());
        }
        //如果是模板tab页，则禁用并隐藏导出数据和导入数据按钮
        if(this.getCurrentTab().equals("templatetab")){
            // Export and batch import need an org node and are disabled on the template tab.
            this.getView().setEnable(false,"btn_export_data","btn_batch_import_data");
            this.getView().setVisible(false,"btn_export_data","btn_batch_import_data");
        }
    }

    /**
     * Refills the template node map from the cached JSON; a HashMap is enough here because only
     * lookups use it.
     */
    private void rebuildTemplateTreeNodeCache() {
        String templateRootNodeStr = getPageCache().get("templatetree");
        if(StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        // The map is replaced, not merged.
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    /**
     * Refills the catalog node map from the cached JSON used by catalog searches.
     */
    private void rebuildTemplateCataLogTreeNodeCache() {
        String templateRootNodeStr = getPageCache().get("templatecatalogtree");
        if(StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    /**
    * description：构建模板树
    */
    private TreeNode buildTemplateNodes() {
        // Builds catalog nodes for the model, hangs the in-scope templates under them, and prunes
        // catalogs that hold no template anywhere below.
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = getModelId();
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);
        // Without in-scope templates only the helper's root is returned.
        if(templateIdSet.size() == 0){
            return catalogRootNode;
        }
        //构造模板分类节点
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObject[] templateCatalog = BusinessDataServiceHelper.load("eb_templatecatalog",
                "id,name,number,parent", filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }
        // First pass creates a node for every catalog, keyed by id with its parent id.
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            //以下是模板父节点
            String parentId = catalogObjValue.getString("parent_id");
            String name = catalogObjValue.getString("name");
            TreeNode node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(catalogId.toString(), node);
        }
        // 构建目录父子关系
        for (DynamicObject catalogObjValue : templateCatalog) {
            // Second pass links children to parents and marks each catalog "hasTemplate" = "0".
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent_id");
            String number = catalogObjValue.getString("number");

            TreeNode node = catalogMap.get(catalogId.toString());
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            TreeNode parentNode = catalogMap.get(parentId);
            // The catalog numbered "root" with parent "0" replaces the helper's root when that
            // root has no id.
            if (StringUtils.equals("root", number) && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {
                catalogRootNode = node;
                catalogRootNode.setParentid("");
            } else {
                if (parentNode != null) {
                    parentNode.addChild(node);
                }
            }
        }
        //加载模板节点
        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        // Templates ordered by number; a template whose catalog is unknown hangs directly under
        // the root.
        DynamicObject[] templateEntity = BusinessDataServiceHelper.load("eb_templateentity",
                "id,name,number,templatecatalog", filter1.toArray(), "number");

        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            String templatecatalog = templateObj.getDynamicObject("templatecatalog").getString("id");
            TreeNode node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            // A catalog that receives a template is marked "1".
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>)catalogNode.getData();
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }

        //删除所有类只有文件夹没有模板的数据
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        // Collects catalogs whose subtree holds no template.
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if(value.getData() == null) {
                continue;
            }
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }

        // Collected nodes are removed through the root by id.
        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            catalogRootNode.deleteChildNode(id);

        }
        return catalogRootNode;
    }

    /**
     * Post-order check: a child catalog marked "1" marks its parent "1"; a child marked "0" is
     * collected for deletion; template children (no data) are skipped.
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
	if (catalogNode == null) {
	    return;
	}
	if (CollectionUtils.isEmpty(catalogNode.getChildren())) {
	    return;
	}
	List<TreeNode> children = catalogNode.getChildren();
	// Children are settled before the parent looks at their marks. Example: A→B→template gives B
	// "1", then A "1"; A→C with nothing collects C.
	for (TreeNode child : children) {
	    templateCatalogNodeHasTemp(child, needToDeleteNodes);
	    Map<String, String> data = (Map) child.getData();
	    if (data == null) {
		continue;
	    }
	    String hasTemplate = data.get("hasTemplate");
	    if (StringUtils.equals("1", hasTemplate)) {
		Map<String, String> data1 = (Map) catalogNode.getData();
		data1.put("hasTemplate", "1");
	    } else {
		needToDeleteNodes.add(child);
	    }
	}
    }

    /**
     * Rebuilds the org tree, caches nodes and JSON, and focuses the first top-level org; an empty
     * tree focuses the root and disables export and import.
     */
    private void buildOrgTree() {
	TreeView orgTreeView = (TreeView) getControl("orgtree");
	orgTreeView.deleteAllNodes();
	deleteAllNodeInCache("orgtab");
	TreeNode node = buildOrgNodes();
	orgTreeView.updateNode(node);
	orgTreeView.addNode(node);
	orgTreeView.expand(node.getId());
	Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
	cacheAllNode(node, treeNodesCache);
	setOrgTreeNodesCacheMap(treeNodesCache);
	getPageCache().put("orgtree", SerializationUtils.toJsonString(node));
	// Export and import follow whether any org node exists.
	List<TreeNode> children = node.getChildren();
	if (CollectionUtils.isNotEmpty(children)) {
	    TreeNode treeNode = children.get(0);
	    orgTreeView.focusNode(treeNode);
	    orgTreeView.expand(treeNode.getId());

	    getView().setEnable(true, "btn_export_data", "btn_batch_import_data");
	    getView().setVisible(true, "btn_export_data", "btn_batch_import_data");
	} else {
	    orgTreeView.focusNode(node);
	    getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
	    getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
	}
    }

    /**
     * Refills the org node map from the cached "orgtree" JSON.
     */
    private void rebuildOrgTreeCache() {
	String orgTreeRootNodeStr = getPageCache().get("orgtree");
	if (StringUtils.isEmpty(orgTreeRootNodeStr)) {
	    return;
	}
	TreeNode rootNode = SerializationUtils.fromJsonString(orgTreeRootNodeStr,
		TreeNode.class);
	Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
	cacheAllNode(rootNode, treeNodesCache);
	setOrgTreeNodesCacheMap(treeNodesCache);
    }

    /**
     * Adds a node only if it has children, and each child inside the loop; leaves therefore enter
     * through their parent, and a root without children leaves the map empty.
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
	if (node == null) {
	    return;
	}
	if (CollectionUtils.isEmpty(node.getChildren())) {
	    return;
	}
	treeNodesCache.put(node.getId(), node);
	List<TreeNode> children = node.getChildren();
	for (TreeNode child : children) {
	    treeNodesCache.put(child.getId(), child);
	    cacheAllNode(child, treeNodesCache);
	}
    }

    /**
     * Maps a tab or tree name to the cache key of its serialized tree.
     */
    private void deleteAllNodeInCache(String tabName) {
	if ("orgtab".equals(tabName)) {
	    getPageCache().remove("orgtree");
	} else if ("templatetab".equals(tabName)) {
	    getPageCache().remove("templatetree");
	} else if ("templatecatalogtree".equals(tabName)) {
	    getPageCache().remove("templatecatalogtree");
	}
    }

    /**
     * Builds org nodes for in-scope entities found in the scheme's org view and links each to its
     * nearest in-scope ancestor, or to the root.
     */
    private TreeNode buildOrgNodes() {
	IModelCacheHelper modelCacheHelper = getModelCacheHelper();
	TreeNode rootNode =
		getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper());
	// Without a model helper or with an empty scope the bare root is returned.
	if (modelCacheHelper == null) {
	    return rootNode;
	}
	Long schemeId = getSchemeId();
	if (CollectionUtils.isEmpty(entityIdSet)) {
	    return rootNode;
	}
	Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
	// 查询报告归属实体视图
	Long schemeOrgViewId = getSchemeOrgViewId();
	// 会计主体与父节点的映射关系
	for (Long entityId : entityIdSet) {
	    // First pass creates a node per entity with id "schemeId#entityId".
	    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
		    schemeOrgViewId, entityId);
	    if (member == null) {
		continue;
	    }
	    Long parentId = member.getParentId();
	    TreeNode treeNode =
		    buildOrgTreeNode(parentId, schemeId + "", entityId, member.getName());
	    treeNodeMap.put(entityId, treeNode);
	}
	// Second pass links each node to its parent node when the direct parent is in scope.
	for (Long entityId : entityIdSet) {
	    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
		    schemeOrgViewId, entityId);
	    if (member == null) {
		continue;
	    }
	    Long parentId = member.getParentId();
	    TreeNode parentNode = treeNodeMap.get(parentId);
	    TreeNode node = treeNodeMap.get(entityId);
	    if (parentNode == null) {
		Member orgParentMember = null;
		List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member,
			false);
		// Otherwise takes the first member from getParents that is in scope. Example: scope {E1,
		// E3}, E3's parent E2 out of scope, E2's parent E1 gives E3 under E1.
		for (Member parent : parents) {
		    if (entityIdSet.contains(parent.getId())) {
			orgParentMember = parent;
			break;
		    }
		}
		// Entities with no in-scope ancestor become top-level nodes under the root.
		if (orgParentMember == null) {
		    rootNode.addChild(node);
		    continue;
		}
		TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
		if (node1 == null) {
		    rootNode.addChild(node);
		    continue;
		}
		node1.addChild(node);
	    } else {
		parentNode.addChild(node);
	    }
	}
	// Children are then ordered by the member sort of the org view.
	sortOrgNodeByDimManger(rootNode, getOrgSeqOfDeep());
	return rootNode;
    }

    /**
     * Sorts children bottom-up by member position; nodes with a position come first in ascending
     * order, nodes without one follow in their existing order since List.sort is stable.
     */
    private void sortOrgNodeByDimManger(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
	if (node == null) {
	    return;
	}
	if (CollectionUtils.isEmpty(node.getChildren())) {
	    return;
	}
	List<TreeNode> children = node.getChildren();
	for (TreeNode child : children) {
	    sortOrgNodeByDimManger(child, entityViewMemberSeq);
	}
	// 组织树按照维度管理顺寻
	children.sort(new Comparator<TreeNode>() {
	    @Override
	    public int compare(TreeNode o1, TreeNode o2) {
		// Node ids "schemeId#entityId" give the entity id after "#"; ids without "#" get no
		// position.
		String[] split1 = o1.getId().split("#");
		String[] split2 = o2.getId().split("#");
		Integer seq1 = split1.length > 1 ? entityViewMemberSeq.get(IDUtils.toLong(split1[1])) : null;
		Integer seq2 = split2.length > 1 ? entityViewMemberSeq.get(IDUtils.toLong(split2[1])) : null;
		if (seq1 != null && seq2 != null) {
		    return seq1.compareTo(seq2);
		}
		return seq1 != null ? -1 : (seq2 != null ? 1 : 0);
	    }
	});
    }

    /**
     * Scheme id of the scheme field, 0 when none is chosen.
     */
    private Long getSchemeId() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	return ((DynamicObject) schemecondition).getLong("id");
    }

    /**
     * The scheme record, or null; the custom grid receives it in onGetControl.
     */
    private DynamicObject getSchemeObj() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return null;
	}
	return (DynamicObject) schemecondition;
    }

    /**
     * Org view of the chosen scheme, 0 without a scheme.
     */
    private Long getSchemeOrgViewId() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	return ((DynamicObject) schemecondition).getLong("orgview.id");
    }

    /**
     * Business range of the chosen scheme, 0 without a scheme.
     */
    private Long getSchemeBizRange() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	return ((DynamicObject) schemecondition).getLong("bizrange.id");
    }

    /**
     * Maps each in-scope entity id to its member in the scheme's org view; entities not in the
     * view map to null.
     */
    private Map<Long, Member> buildOrgMemberMap() {
	Map<Long, Member> orgMemberMap = new HashMap<>(16);
	IModelCacheHelper modelCacheHelper = getModelCacheHelper();
	if (modelCacheHelper == null) {
	    return orgMemberMap;
	}
	for (Long entityId : entityIdSet) {
	    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
		    getSchemeOrgViewId(), entityId);
	    orgMemberMap.put(entityId, member);
	}
	return orgMemberMap;
    }

    /**
     * Example: scheme "10", org 20, parent 5 give id "10#20", data "10" and parent id "5".
     */
    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName) {
	TreeNode treeNode = new TreeNode();
	treeNode.setId(schemeId + "#" + orgId.toString());
	treeNode.setData(schemeId);
	treeNode.setText(nodeName);
	treeNode.setParentid(parentId.toString());
	return treeNode;
    }

    /**
     * Among members at a shallower level whose subtree contains the entity, returns the deepest,
     * i.e. the nearest in-scope ancestor; null when none.
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
	if (orgMemberMap == null || entity == null) {
	    return null;
	}
	List<Member> allParentMembers = new ArrayList<>(16);
	for (Member value : orgMemberMap.values()) {
	    // Skips the entity itself and members at the same or a deeper level.
	    if (value.getId().equals(entity.getId()) || value.getLevel() >= entity.getLevel()) {
		continue;
	    }
	    Member member = compareAllChildIsParent(value, entity);
	    if (member == null) {
		continue;
	    }
	    allParentMembers.add(value);
	}
	return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
    }

    /**
     * Depth-first search below parent; returns the direct parent of entity within that subtree, or
     * null. Callers use only whether the result is null.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
	if (parent == null || entity == null) {
	    return null;
	}
	List<Member> children = parent.getChildren();
	if (CollectionUtils.isEmpty(children)) {
	    if (parent.getId().equals(entity.getId())) {
		return parent;
	    }
	    return null;
	}
	for (Member child : children) {
	    if (child.getId().equals(entity.getId())) {
		return parent;
	    }
	    Member member = compareAllChildIsParent(child, entity);
	    if (member != null) {
		return member;
	    }
	}
	return null;
    }

    /**
     * Null arguments clear the fields.
     */
    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
	getModel().setValue("year", yearId);
	getModel().setValue("version", versionId);
	getModel().setValue("datatype", datatypeId);
	getModel().setValue("schemecondition", schemeId);
    }

    /**
     * Applies the default or newest assignment of the model; none clears all four fields.
     */
    private void initSearchValue() {
	ReportPreparationSchemeAssignFilter listFilter = getListSchemeAssignFilter();
	if (listFilter == null) {
	    setSearchValue(null, null, null, null);
	    return;
	}
	setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(),
		listFilter.getDataTypeId(), listFilter.getSchemeId());
    }

    /**
     * Builds the filter values from the assignment record, or returns null when none exists.
     */
    private ReportPreparationSchemeAssignFilter getListSchemeAssignFilter() {
	DynamicObject dynamicObject = getSchemeAssignRecord();
	if (dynamicObject == null) {
	    return null;
	}
	return new ReportPreparationSchemeAssignFilter(dynamicObject.getLong("scheme.id"),
		dynamicObject.getLong("year.id"), dynamicObject.getLong("datatype.id"),
		dynamicObject.getLong("version.id"));
    }

    /**
     * Id of the assignment matching the scheme, version, data type and year on screen; 0 without a
     * scheme or match.
     */
    private Long getSchemeAssignInHyperLink() {
	DynamicObject schemecondition = (DynamicObject) getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	Long rptSchemeId = schemecondition.getLong("id");
	long versionId = getVersionId();
	long datatypeId = getDataTypeId();
	long periodId = getPeriodId();
	QFilter qFilter = new QFilter("scheme", "=", rptSchemeId);
	qFilter.and("version", "=", versionId);
	qFilter.and("datatype", "=", datatypeId);
	qFilter.and("year", "=", periodId);
	DynamicObject dynamicObject =
		QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
	if (dynamicObject != null) {
	    return dynamicObject.getLong("id");
	}
	return 0L;
    }

    /**
     * Prefers the assignment flagged "defaultassign" = "1" for the model, then the newest one;
     * errors are logged and give null.
     */
    private DynamicObject getSchemeAssignRecord() {
	QFilter filter = new QFilter("model", "=", getModelId());
	filter.and("defaultassign", "=", "1");
	try {
	    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_schemeassign",
		    "id, scheme, year, datatype, version", filter.toArray());
	    if (dynamicObject != null) {
		return dynamicObject;
	    }
	    DynamicObject newestSchemeAssign = getNewestSchemeAssign();
	    if (newestSchemeAssign != null) {
		dynamicObject = newestSchemeAssign;
                return dynamicObject;
	    }
	    return null;
	} catch (Exception exception) {
	    log.error("getListFilter error:");
	    log.error(exception);
	    return null;
	}
    }

    /**
     * Takes period, data type and version from the first of the bill's processes and the scheme
     * from the cached "source".
     */
    private void initSearchValueFromApprove() {
	List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
	if (CollectionUtils.isEmpty(rptProcessIdListFromApprove)) {
	    return;
	}
	List<ReportProcess> reportProcessList =
		ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
	if (CollectionUtils.isEmpty(reportProcessList)) {
	    return;
	}
	ReportProcess reportProcess = reportProcessList.get(0);
	getModel().setValue("year", reportProcess.getPeriodId());
	getModel().setValue("datatype", reportProcess.getDataTypeId());
	getModel().setValue("version", reportProcess.getVersionId());
	getModel().setValue("schemecondition", getSchemeIdFromApprove());
    }

    /**
     * Scheme id from the cached "source" parameter.
     */
    private Long getSchemeIdFromApprove() {
	String s = getPageCache().get("source");
	return IDUtils.toLong(s);
    }

    /**
     * Records candidate ids for filter-container F7s from the current list, but only while none of
     * the four keys holds a value, so the first recorded candidates remain.
     */
    private void filterCache() {
	String templateIdStr = getPageCache().get("templateIds");
	String entityIdStr = getPageCache().get("entityIds");
	String submitUserIdStr = getPageCache().get("submitUserIds");
	String modifierIdStr = getPageCache().get("modifierIds");
	// The lists keep duplicates, one entry per process.
	if (StringUtils.isAllBlank(templateIdStr, entityIdStr, submitUserIdStr, modifierIdStr)
		&& CollectionUtils.isNotEmpty(reportProcessList)) {
	    List<Long> templateIds = new ArrayList<>(reportProcessList.size());
	    List<Long> entityIds = new ArrayList<>(reportProcessList.size());
	    List<Long> submitUserIds = new ArrayList<>(reportProcessList.size());
	    List<Long> modifierIds = new ArrayList<>(reportProcessList.size());
	    reportProcessList.forEach(reportProcess -> {
		templateIds.add(reportProcess.getTemplateId());
		entityIds.add(reportProcess.getEntityId());
		submitUserIds.add(reportProcess.getSubmitUser());
		modifierIds.add(reportProcess.getModifier());
	    });
	    if (CollectionUtils.isNotEmpty(templateIds)) {
		String s = SerializationUtils.serializeToBase64(templateIds);
		getPageCache().put("templateIds", s);
	    }
	    if (CollectionUtils.isNotEmpty(entityIds)) {
		String entity = SerializationUtils.serializeToBase64(entityIds);
		getPageCache().put("entityIds", entity);
	    }
	    if (CollectionUtils.isNotEmpty(submitUserIds)) {
		String s = SerializationUtils.serializeToBase64(submitUserIds);
		getPageCache().put("submitUserIds", s);
	    }
	    if (CollectionUtils.isNotEmpty(modifierIds)) {
		String s = SerializationUtils.serializeToBase64(modifierIds);
		getPageCache().put("modifierIds", s);
	    }
	}
    }

    /**
     * Fills entity, submitter, modifier and template names on each process so filters and sorting
     * can use them; missing lookups leave nulls.
     */
    private void fillFilterInfo(List<ReportProcess> reportProcessList) {
	IModelCacheHelper modelCacheHelper = getModelCacheHelper();
	if (modelCacheHelper == null) {
	    return;
	}
	// Entity names come from the model's Entity dimension regardless of org view.
	Dimension entity = modelCacheHelper.getDimension("Entity");
	Map<Long, String> userMap = getUserNameMap(reportProcessList);
	Map<Long, Map<String, String>> templateMap = getTemplateNumberMap(reportProcessList);
	for (ReportProcess reportProcess : reportProcessList) {
	    Long entityId = reportProcess.getEntityId();
	    Member member = entity.getMember(entityId);
	    if (member != null) {
		reportProcess.setEntityName(member.getName());
	    }
	    Long submitUserId = reportProcess.getSubmitUser();
	    reportProcess.setSubmitUserName(userMap.get(submitUserId));
	    Long modifierId = reportProcess.getModifier();
	    reportProcess.setModifierName(userMap.get(modifierId));
	    Long templateId = reportProcess.getTemplateId();
	    Map<String, String> map = templateMap.get(templateId);
	    if (map != null) {
		reportProcess.setTemplateName(map.get("name"));
		reportProcess.setTemplateNumber(map.get("number"));
	    }
	}
    }

    private Map<Long, Map<String, String>> getTemplateNumberMap(List<ReportProcess> reportProcessList) {
	Map<Long, Map<String, String>> templateMap = new HashMap<>(16);
	if (CollectionUtils.isEmpty(reportProcessList)) {
	    return templateMap;
	}
	// One query for all distinct template ids of the list, on the "epm" route.
	SqlBuilder sqlBuilder = new SqlBuilder();
	sqlBuilder.append("select fid, fname,fnumber from t_eb_template where ");
	sqlBuilder.appendIn(" fid", reportProcessList.stream().map(ReportProcess::getTemplateId)
		.distinct().toArray());
	try (DataSet dataSet =
		DB.queryDataSet("getTemplateId", DBRoute.of("epm"), sqlBuilder)) {
	    while (dataSet.hasNext()) {
		Row next = dataSet.next();
		Long id = next.getLong("fid");
		String name = next.getString("fname");
		String number = next.getString("fnumber");
		Map<String, String> map = new HashMap<>(2);
		map.put("name", name);
		map.put("number", number);
		templateMap.put(id, map);
	    }
	}
	return templateMap;
    }

    /**
     * One query for all submitter and modifier ids, on the "sys" route, reading each user's true
     * name.
     */
    private Map<Long, String> getUserNameMap(List<ReportProcess> reportProcessList) {
	Map<Long, String> userMap = new HashMap<>(16);
	Set<Long> userIdSet = new HashSet<>(16);
	if (CollectionUtils.isEmpty(reportProcessList)) {
	    return userMap;
	}
	for (ReportProcess reportProcess : reportProcessList) {
	    userIdSet.add(reportProcess.getSubmitUser());
	    userIdSet.add(reportProcess.getModifier());
	}
	// An empty list returns early, so the IN clause always has at least one id.
	SqlBuilder sqlBuilder = new SqlBuilder();
	sqlBuilder.append("select fid, ftruename from t_sec_user where ");
	sqlBuilder.appendIn(" fid", userIdSet.toArray());
	try (DataSet dataSet =
		DB.queryDataSet("getUserName", DBRoute.of("sys"), sqlBuilder)) {
	    while (dataSet.hasNext()) {
		Row next = dataSet.next();
		Long id = next.getLong("fid");
		String name = next.getString("ftruename");
		userMap.put(id, name);
	    }
	}
	return userMap;
    } // 树节点缓存

    /**
     * 通过过滤容器条件过滤
     *
     * @param reportProcessList
     */
    private void filterReportProcessListByFilter(List<ReportProcess> reportProcessList) {
        // 获取页面过滤器的查询条件
        List<QFilter> qFilters = new ArrayList<>(10);
        // Common filters come from the last filter-container search; a process must pass every one
        // of them.
        String qFilterStr = getPageCache().get("qFilters");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
        }
        // 获取快速过滤查询条件
        String fastFilterStr = getPageCache().get("fastFilters");
        // Fast filters are groups; a process must pass at least one filter in each group.
        List<List<QFilter>> fastFilters = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
        }
        // 进行qFilters的筛选
        Iterator<ReportProcess> iterator = reportProcessList.iterator();

        // Each process is checked against its property map, and failing processes are removed in
        // place.
        while (iterator.hasNext()) {
            ReportProcess next = iterator.next();
            Map<String, Object> propMap = getPropsMap(next);
            ConditionUtils utils = ConditionUtils.get();
            ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
            evaluator.setValues(propMap);
            // 标记，是否需要移除
            boolean needRemove = false;
            // Stops at the first failing common filter.
            for (QFilter qFilter : qFilters) {
                boolean run = utils.run(qFilter, evaluator);
                if (!run) {
                    needRemove = true;
                    break;
                }
            }
            // 进行快速过滤查询
            if (!needRemove) {
                // Example: one group [template.name like A, entity.name like A] keeps a process
                // matching either condition; a second group must also match.
                for (List<QFilter> fastFilterList : fastFilters) {
                    // 标记fast属性筛选通过
                    boolean fastCheck = false;
                    for (QFilter qFilter : fastFilterList) {
                        boolean ff = utils.run(qFilter, evaluator);
                        if (ff) {
                            fastCheck = true;
                            break;
                        }
                    }
                    if (!fastCheck) {
                        needRemove = true;
                        break;
                    }
                }
            }
            // 移除
            if (needRemove) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取属性值的集合Map,包含实体属性的id
     *
     * @param reportProcess
     * @return
     */
    private Map<String, Object> getPropsMap(ReportProcess reportProcess) {
        // Keys are the field paths the filters refer to, with both names and ids of template,
        // entity, submitter and modifier.
        Map<String, Object> propMap = new HashMap<>(16);
        propMap.put("template.name", reportProcess.getTemplateName());
        propMap.put("template.number", reportProcess.getTemplateNumber());
        propMap.put("entity.name", reportProcess.getEntityName());
        propMap.put("status", reportProcess.getStatus());
        propMap.put("modifydate", reportProcess.getModifyDate());
        propMap.put("modifier.name", reportProcess.getModifierName());
        propMap.put("submituser.name", reportProcess.getSubmitUserName());

        propMap.put("submituser.id", reportProcess.getSubmitUser());
        propMap.put("template.id", reportProcess.getTemplateId());
        propMap.put("entity.id", reportProcess.getEntityId());
        propMap.put("modifier.id", reportProcess.getModifier());
        return propMap;
    }

    /**
     * 检查方案是否分配
     *
     * @return 是否已分配
     */
    private Boolean checkSchemeAssign() {
        // True when an assignment exists for the chosen scheme, year, version and data type.
        QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
        qFilter.and("year", "=", getPeriodId());
        qFilter.and("version", "=", getVersionId());
        qFilter.and("datatype", "=", getDataTypeId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    /**
     * 获取数据
     *
     * @param templateEntityList 模版实体
     * @return 报表过程集合
     */
    private List<ReportProcess> getReportProcessList(List<TemplateEntityDto> templateEntityList) {
        // Narrows template–entity pairs by the left tree, then asks the aggregation service for
        // the matching processes of the chosen filters.
        List<ReportProcess>  result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(templateEntityList)) {
            return result;
        }
        List<TemplateEntityDto> filter = new ArrayList<>(16);
        long leftCurrentEntityId = getLeftCurrentEntityId();
        // Template tab: keep pairs whose template is the focused node or below it; no focus keeps
        // all.
        if ("templatetab".equals(getCurrentTab())) { // 按照左侧选中的节点筛选
            List<String> nodeIdList = getLeftTreeNodeIds(false);
            if (CollectionUtils.isNotEmpty(nodeIdList)) {
                for (TemplateEntityDto templateEntityDto : templateEntityList) {
                    if (nodeIdList.contains(templateEntityDto.getTemplateId() + "")) {
                        filter.add(templateEntityDto);
                    }
                }
            } else {
                filter.addAll(templateEntityList);
            }
        } else if ("orgtab".equals(getCurrentTab())) { // 按照组织树筛选
            // 两种情况，一种是递归，一种是不递归
            if (!BooleanUtils.isTrue(getOrgAllChildChkValue())) { // 不递归加载的话呢，就选中一个实体
                // Org tab without subordinates keeps the focused entity's pairs only; with
                // subordinates all pairs.
                for (TemplateEntityDto templateEntityDto : templateEntityList) {
                    if (templateEntityDto.getEntityId().equals(leftCurrentEntityId)) {
                        filter.add(templateEntityDto);
                    }
                }
            } else {
                filter.addAll(templateEntityList);
            }
        }
        if(CollectionUtils.isEmpty(filter)){
            return new ArrayList<>(16);
        }
        // Request carries model, org view, period, data type, version and the kept pairs.
        BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(getModelId(), getSchemeOrgViewId(), getPeriodId(), getDataTypeId(), getVersionId(), filter);
        return ReportProcessAggService.getInstance().getReportProcessList(baseRptProcessRequest);
    }


    /**
     * 获取审批流返回的成功的数据
     *
     * @return
     */
    private List<ReportProcess> getReportProcessFromApprove() {
        // Processes named by the bill's id list.
        List<Long> rptIdList = getRptProcessIdListFromApprove();
        return ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptIdList));
    }

    /**
     * 获取当前选择的期间
     *
     * @return 期间id
     */
    private Long getPeriodId() {
        // Period id from the year field, 0 when empty.
        Object year = getModel().getValue("year");
        if (year == null) {
            return 0L;
        }
        return ((DynamicObject) year).getLong("id");
    }

    /**
     * 获取当前选择的数据类型
     *
     * @return 数据类型id
     */
    private Long getDataTypeId() {
        Object datatype = getModel().getValue("datatype");
        if (datatype == null) {
            return 0L;
        }
        return ((DynamicObject) datatype).getLong("id");
    }

    /**
     * 获取当前选择的版本
     *
     * @return 版本id
     */
    private Long getVersionId() {
        Object version = getModel().getValue("version");
        if (version == null) {
            return 0L;
        }
        return ((DynamicObject) version).getLong("id");
    }

    /**
     * 获取审批流返回的
     *
     * @return
     */
    private List<Long> getRptProcessIdListFromApprove() {
        // 从页面获取
        List<Long> result = new ArrayList<>(16);
        // "BILL_PROCESSID" holds a JSON list of process ids; missing text gives an empty list.
        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)) {
            return result;
        }
        return SerializationUtils.fromJsonString(billProcessId, List.class);
    }


    /**
     * 过滤reportProcessList
     */
    private void filterReportProcessList() {
        // 根据其他条件（下钻树的选中值）
        filterOtherCondition();
        // 条件排序(根据模板编码排序)
        sortReportProcessesByTemplateNumber(reportProcessList);
    }


    /**
     * 过滤掉所有不属于指定模板的ReportProcess
     */
    private void filterOtherCondition() {
        // On the org tab, restricts the list to templates under the catalog tree's focused node;
        // the root lifts the restriction.
        String currentTab = getCurrentTab();
        if("orgtab".equals(currentTab)){
            // 从模版节点树过滤
            TreeView orgTree = getControl("templatecatalogtree");
            // The catalog tree's focus is read even though the variable name says org tree.
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                return;
            }
            String id = String.valueOf(focusNode.get("id"));
            // Recomputes the restriction from the focus before applying it.
            cacheTemplateEntityId(id);
            String templateEntityIdStr = getPageCache().get("templateEntityIds");
            if (StringUtils.isNotEmpty(templateEntityIdStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                reportProcessList = reportProcessList.stream().filter(x -> ids.contains(x.getTemplateId())).collect(Collectors.toList());
            }
        }
    }

    /**
     * 缓存当前dataSet大List
     */
    private void cacheFilterReportProcessList() {
        // An empty list stores an empty id instead of caching a dataset.
        if (CollectionUtils.isEmpty(reportProcessList)) {
            getPageCache().put("filterListCacheId", "");
            return;
        }
        // The dataset id is what the custom grid and renderList read pages from.
        String cacheId = DataSetHelper.cacheToDataSet(reportProcessList);
        getPageCache().put("filterListCacheId", cacheId);
    }

    /**
     * 当前FilterList的缓存id
     *
     * @return
     */
    private String getFilterListCacheId() {
        // Id of the cached filtered list.
        return getPageCache().get("filterListCacheId");
    }

    /**
     * 清理缓存
     */
    private void clearCacheId() {
        // Both list ids are cleared together.
        getPageCache().put("allListCacheId", "");
        getPageCache().put("filterListCacheId", "");
    }


    /**
     * 获取左侧树选中节点ID
     *
     * @return 节点id集合
     */
    public List<String> getLeftTreeNodeIds(Boolean isAllNode) {
        // Returns ids for the focused left node: entity ids on the org tab, node ids (templates
        // and catalogs) on the template tab.
        String focusNodeId = getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }
        String currentTab = getCurrentTab();
        List<TreeNode> children = new ArrayList<>(16);
        List<String> nodeIds = new ArrayList<>(16);
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        // Org tab: the focused node plus, when subordinates are included or requested, all
        // descendants; ids are the entity part after "#".
        if ("orgtab".equals(currentTab)) {
            TreeNode rootNode = null;
            Map<String, TreeNode> orgTreeNodesCacheMap = getOrgTreeNodesCacheMap();
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                rebuildOrgTreeCache();
            }
            Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                deleteEntryData();
                return nodeIds;
            }

            // Reached only with a non-blank id, so the root fallback does not run in practice.
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)) {
                TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(getModelCacheHelper());
                focusNodeId = entityRootNode.getId();
            }
            rootNode = treeNodesMap.get(focusNodeId);
            children.add(rootNode);
            // Example: focus "10#20" with children "10#21" and "10#22", including subordinates,
            // returns ["20", "21", "22"]; the root has no "#" and is skipped.
            if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                getAllChildren(rootNode, children);
            }
            for (TreeNode child : children) {
                String[] split = child.getId().split("#");
                if (split.length < 2)
                    continue;
                nodeIds.add(child.getId().split("#")[1]);
            }
        } else if ("templatetab".equals(currentTab)) {
            // Template tab always includes descendants.
            rebuildTemplateTreeNodeCache();
            TreeNode rootNode = null;
            Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                rebuildTemplateTreeNodeCache();
            }
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                deleteEntryData();
                return nodeIds;
            }
            rootNode = treeNodesMap.get(focusNodeId);
            children.add(rootNode);
            getAllChildren(rootNode, children);
            for (TreeNode child : children) {
                nodeIds.add(child.getId());
            }
        }
        return nodeIds;
    }

    /**
     * 渲染右侧列表
     */
    private void renderRightList() {
        // Renders the first page of the cached list.
        renderList();
    }



    /**
     * 获取指定模型id下的最新的一套下达方案
     *
     * @return
     */
    private DynamicObject getNewestSchemeAssign() {
        // Ordered by assignment time, one row.
        QFilter filter = new QFilter("model", "=", getModelId());
        // 按下达时间倒序取第一条，即最新的下达方案
        DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray(), "assigntime desc", 1);
        if (assignList == null || assignList.length == 0) {
            return null;
        }
        return assignList[0];
    }

    /**
     * Both interface hooks do nothing in this plugin.
     */
    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
    }

    /**
     * 过滤容器点击【搜索】
     *
     * @param searchClickEvent
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Stores the common and fast filters of the search, forces a new catalog computation and
        // reloads the list.
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();

        // 查询参数
        List<QFilter> qFilters = filterParameter.getQFilters();
        // fast属性值
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        // Fast filters are translated into groups; an empty result stores an empty string.
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }
        // Removing "templatecatalog" makes the next catalog-tree build recompute catalogs from the
        // new list.
        getPageCache().remove("templatecatalog");
        initPageData(false, false);
    }

    /**
     * 加工fast成合适的qFilter格式，便于后续业务过滤
     *
     * @param fastQFilters
     * @return
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Each fast filter value is "properties#value", properties separated by commas and values
        // by "\b"; every property–value pair becomes a "like" filter in one group.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                String[] split = null;
                split = valueStr.split("#");
                // A value without exactly one "#" produces an empty group; since a group needs one
                // passing filter, such a group removes every row.
                if (split.length == 2) {
                    // 属性与值以#分隔，多个属性以,分隔
                    String property = split[0];
                    String value = split[1];
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            // 值中含有多个值时，拆分后逐个添加
                            if (value.contains("\b")) {
                                // Example: "template.name,entity.name#A\bB" yields four filters:
                                // each property like A and like B.
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }
            }
            // One group per fast filter, matching the AND-across-groups rule.
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * filtercontainer 的beforf7选择事件
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Restricts filter-container F7 choices to the ids recorded by filterCache for template,
        // entity, submitter and modifier; other fields get no restriction.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        if (StringUtils.equals("template.name", fieldName)) {
            String templateIdStr = getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) {
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                QFilter qFilter = new QFilter("id", "in", templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName)) {
            String entityStr = getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) {
            String submitUserIdStr = getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) {
            String modifierIdStr = getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        // The list replaces any filters set by the base class call.
        args.setQfilters(filters);
    }

    /**
     * Shows the weave-description button only when a description exists for the open report's
     * template.
     */
    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = getPageCache().get("current_rpt");
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(Boolean.valueOf(exist), new String[]{"btn_weavedesc"});
    }

    /**
     * Expects a model value; both labels show its name.
     */
    private void updateModelLables() {
        String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    /**
     * Created on first use for this plugin instance.
     */
    private RptPluginCommonLogic getRptPluginCommonLogic() {
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    /**
     * Returns the key cached by cacheMutexKey.
     */
    @Override
    public String getMutexKey() {
        return getPageCache().get("mutexKey");
    }

    /**
     * 设置缓存，用于释放锁
     *
     * @param process
     */
    private void cacheMutexKey(ReportProcess process) {
        if (process != null) {
            // Example: entity 11, template 22, version 33, data type 44, period 55 give
            // "11,22,33,44,55".
            String mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
            getPageCache().put("mutexKey", mutexKey);
        }
    }

    /**
     * Releases the report mutex lock when the page is released and locking is on.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    /**
     * Colours status cells of the rows being bound, using the event's start index as row number
     * and comparing status display names.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            // Row numbers continue from the start index, e.g. start 20 gives rows 20, 21, ...
            int i = e.getStartIndex();
            List<CellStyle> styleList = new ArrayList<>(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                String color;
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * A "status" parameter from page entry becomes the default of the status filter column and the
     * stored common filter, then is blanked so it applies only on the first init.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // 获取页面缓存参数
        String status = getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    qFilters.add(new QFilter("status", "=", status));
                    // Replaces any stored common filters with the single status condition.
                    getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    getPageCache().put("status", "");
                }
            }
        }
    }

    /**
     * Passes destruction on to the report handler when one exists.
     */
    @Override
    public void destory() {
        if(abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    /**
     * Returns the special entity only for the BGRP app on a new EB model; null otherwise.
     */
    @Override
    public String getBGRPSpecialEntity() {
        Long modelId = getModelId();
        if (NewEbAppUtil.isSpecialBGRPApp(getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            return "eb_rptpreparation_nbg";
        }
        return null;
    }
}
