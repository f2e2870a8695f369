/*
 * Drives an execution-analysis report whose query panel, result grid and entity properties are all
 * generated at run time from the current analysis scheme's row, column and page dimensions.
 * Metadata is built in loadCustomControlMetas and getEntityType, controls are wired in
 * registerListener and onGetControl, panel defaults come from initDefaultQueryParam, and search
 * queries the analysis service and fills the grid through worker threads. Fields only memoize;
 * lasting state travels through the form's custom parameters (scheme, dimKeyMap, model, dataset)
 * and the page cache (schemeDimension, curRows, curQueryParam, pathItems, analyseExpandData, unit,
 * showEmpty, paging keys). Grid rows are keyed by row-dimension member numbers joined with "!",
 * and a breadcrumb panel plus "+"/"-" text cells drive drill-down, paging, unit and display
 * changes, export, sharing and linked-record lookup.
 */
package kd.epm.eb.formplugin.executeanalyse;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.Reset;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.utils.ConvertUtils;
import com.google.common.collect.Sets;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;


/**
 * Report plugin for the execution-analysis form; almost every method reads the scheme layout
 * through getSchemeDimension and the control-key mapping through getDimKeyMap, so those two must
 * be resolvable before any grid or panel work runs.
 */
@SuppressWarnings("unchecked")
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
    /**
     * Current scheme record, filled lazily by getCurScheme from the Base64 "scheme" custom
     * parameter or loaded by "schemeId"; stays null until first requested.
     */
    private DynamicObject scheme=null;
    /**
     * Memo of the scheme's dimension layout; getSchemeDimension fills it from the page cache key
     * "schemeDimension" or from the scheme's memberjson, and setDefaultQueryValue replaces it with
     * a copy whose empty dimensions were given their root member.
     */
    private SchemeDimension schemeDimension=null;
    /**
     * Two maps keyed "queryParam" (panel control key to dimension number, filled by
     * ExecuteAnalyseUtil.getFlexPanelAp) and "colKey" (grid column key to dimension or member
     * number, filled by getEntryAp). It is persisted as JSON in the "dimKeyMap" custom parameter
     * by cacheDimKeyToMap and restored by getDimKeyMap.
     */
    private Map<String, Map<String,String>> dimKeyMap = null;
    /**
     * Column settings of the current scheme, loaded once by getSchemeColSettings; because an empty
     * list is the trigger for loading, a scheme with no settings is reloaded on each call.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    /**
     * Grid page size and query row cap: initRows stops after this many rows and stores the next
     * row key as "nextPageStartRow" for btn_loadmore.
     */
    private static final int maxShowRow = 10000;
    /**
     * Rows handled per worker group. Worked example: 12000 rows gives groupSize 2 and remainder
     * 2000, so the latch counts 3; 10000 rows gives groupSize 2, remainder 0, groupSize becomes 1
     * and the latch counts 2.
     */
    private static final int threadExecute=5000;
    private static final String ENTITY_KEY = "entryentity1";
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * Runs while the form metadata is assembled, so it works from the FormShowParameter carried by
     * the event rather than from the view.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter of the form being opened; every lookup in this
        // method goes through it, including getModelId inside getEntryAp.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前方案失败", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        // Decoded straight from the scheme's memberjson here; it is not cached, so the panel and
        // grid built below reflect the stored layout before any empty dimension is filled.
        SchemeDimension schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));

        // 插入面板控件
        Map<String, Map<String,String>> dimKeyMap = new HashMap<>(16);
        // getFlexPanelAp adds the "queryParam" entry to dimKeyMap while it builds one panel field
        // per dimension.
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        FlexPanelAp panelAp = instance.getFlexPanelAp(dimKeyMap, schemeDimension);
        Map<String,Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", panelAp.getKey());
        // Only the "items" part of the generated control is sent, attached under the panel's key
        // so the client merges the dynamic fields into the existing panel.
        mapEntry.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

        // 插入分录控件
        EntryAp entryAp = getEntryAp(dimKeyMap, schemeDimension, getSchemeColSettings(formShowParameter), formShowParameter);
        mapEntry = new HashMap<>(2);
        mapEntry.put("id",entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        // Persists the finished map in the "dimKeyMap" custom parameter; onGetControl,
        // registerListener and getDimKeyMap depend on finding it there in later requests.
        cacheDimKeyToMap(formShowParameter, dimKeyMap);

        // 加载方案
        FilterModel filterModel = new FilterModel();
        // Filter schemes are looked up by the form id of the report being opened.
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        // Only a scheme flagged default is applied; with none flagged the filter panel keeps its
        // own state.
        if (defaultFilterScheme != null) {
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }
    /**
     * Mutates the given layout in place so that every page, row and column dimension with no
     * configured member gets its root member with the ALL_EXCLUDE range; the F7 range and default
     * panel values are then computed from those root ranges.
     */
    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension){
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> pageDims = schemeDimension.getPageDimensions();
        replaceMembers(pageDims, modelCacheHelper);
        List<Dimension> rowDims = schemeDimension.getRowDimensions();
        replaceMembers(rowDims, modelCacheHelper);
        List<Dimension> colDims = schemeDimension.getColDimensions();
        replaceMembers(colDims, modelCacheHelper);
    }

    /**
     * For each dimension with an empty member list, looks up the member whose number equals the
     * dimension number (the same test containsRootMember uses for a root) and adds it; dimensions
     * that already have members are left as they are.
     */
    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {
        for(Dimension dimension: dimensions){
            List<Member> members = dimension.getMembers();
            if(members.size()==0){
                String number = dimension.getNumber();
                // Throws when the model cache has no such root member, instead of leaving the
                // dimension empty.
                Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
                if(member == null){
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // ALL_EXCLUDE is the range later handed to getMemberSort and getMember when this
                // dimension's members are expanded.
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }

    /**
     * Builds the grid metadata and fills colKeyMap with column key to number pairs. Without a
     * stored column order, all row-dimension columns come first and data columns are generated for
     * the first column dimension only; with an order, row and column dimensions are laid out in
     * that sequence. Each row dimension yields a visible "_text" column followed by a disabled
     * column that stores member JSON.
     */
    private EntryAp getEntryAp(Map<String, Map<String,String>> dimKeyMap, SchemeDimension schemeDimension, List<SchemeColSetting> schemeColSettings, FormShowParameter formShowParameter) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTITY_KEY);
        entryAp.setPageRow(maxShowRow);

        // 收集动态行列维度的Key-Number映射关系
        Map<String,String> colKeyMap = new HashMap<>(16);

        // dimColOrder is the stored column sequence; its entries are dimension numbers matched
        // against the row and column dimension lists.
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // Null order means the default layout: row dimensions first, then data columns.
        if(dimColOrders == null) {
            List<BaseColumn> rowDimCols = convertDimToCols(rowDimensions, colKeyMap);
            addTextFieldForBaseDataField(rowDimCols);
            ApplyTemplateUtils.addFieldAps(entryAp,null, rowDimCols,true, null);

            // With no column dimension the grid holds only row columns, and this early return
            // leaves dimKeyMap without a "colKey" entry and the sequence column off.
            if(colDimensions.size()==0) {
               return entryAp;
            }
            // 仅取第一个列维度
            Dimension dimension = colDimensions.get(0);
            // convertSettingToCols turns the scheme's column settings into data columns for that
            // dimension and adds their keys to colKeyMap.
            List<BaseColumn> dataCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeyMap, getView(), getModelId(formShowParameter), false);
            // The cumulative-total column exists only when the column dimension is the budget
            // period.
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                // No view yet (metadata phase) or a "needTotal" flag in the page cache adds the
                // column; dealQueryString sets or clears "needTotal" for a search request from
                // "needTotal_change".
                if(getView()==null || getView().getPageCache().get("needTotal") != null){
                    instance.addColumn(colKeyMap, schemeColSettings, dataCols, "amountrange", null,
                            ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
            // Data columns are passed with a fresh map while row columns pass null;
            // ApplyTemplateUtils decides what that argument controls.
            ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);

        } else {
            // Each order entry is first tried as a row dimension and then as a column dimension;
            // an entry matching neither produces no column.
            for(String dimColOrder: dimColOrders){
                Dimension dimension = instance.getDimension(rowDimensions, dimColOrder);
                if(dimension != null){
                    BaseColumn rowDimCol = convertDimToCol(dimension,colKeyMap);
                    List<BaseColumn> rowDimCols = addTextFieldForBaseDataField(rowDimCol);
                    ApplyTemplateUtils.addFieldAps(entryAp,null, rowDimCols,true,null);
                } else {
                    Dimension colDimension = instance.getDimension(colDimensions, dimColOrder);
                    if(colDimension != null){
                        List<BaseColumn> dataCols = instance.convertSettingToCols(schemeColSettings, colDimension,colKeyMap , getView(), getModelId(formShowParameter), false);
                        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimension.getNumber())){
                            if(getView()==null || getView().getPageCache().get("needTotal") != null){
                                instance.addColumn(colKeyMap, schemeColSettings, dataCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                            }
                        }
                        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);
                    }
                }
            }
        }

        // 添加序号
        entryAp.setShowSeq(true);
        // A null map is allowed, in which case the collected keys are simply discarded.
        if(dimKeyMap != null){
            dimKeyMap.put("colKey",colKeyMap);
        }
        return entryAp;
    }

    /**
     * Rewrites the list in place so each column is preceded by a visible, non-stored text column
     * keyed with "_text". Example: [entryentity_account] becomes [entryentity_account_text,
     * entryentity_account]. The text column shows the "+"/"-" display text and the original
     * column, disabled here, keeps the member JSON written by fillDimInfoValues.
     */
    private void addTextFieldForBaseDataField(List<BaseColumn> collect) {
        List<BaseColumn> collectNew = new ArrayList<>(16);
        for(BaseColumn column : collect){
            column.setEnable(false);
            // 添加文本列
            TextColumn textColumn = new TextColumn();
            // The "_text" suffix is how cellClick recognises a clickable dimension cell and how it
            // finds the JSON column again by stripping the suffix.
            textColumn.setKey(column.getKey()+"_text");
            textColumn.setTitle(column.getTitle());
            textColumn.setType(ColumnEnum.Text);
            textColumn.setFieldtype(FieldTypeEnum.TextField);
            textColumn.setEditStyle(1);
            textColumn.setIsmustinput(false);
            textColumn.setIgnoreDB(true);
            textColumn.setBaseVisible(true);
            collectNew.add(textColumn);
            collectNew.add(column);
        }
        // Clearing and refilling keeps the caller's list reference, so callers see the doubled
        // list without a return value.
        collect.clear();
        collect.addAll(collectNew);
    }
    /**
     * Single-column form of the method above; returns a new two-element list [text column,
     * original column] instead of changing a list.
     */
    private List<BaseColumn> addTextFieldForBaseDataField(BaseColumn column) {
        List<BaseColumn> collectNew = new ArrayList<>(16);
            column.setEnable(false);
            TextColumn textColumn = new TextColumn();
            textColumn.setKey(column.getKey()+"_text");
            textColumn.setTitle(column.getTitle());
            textColumn.setType(ColumnEnum.Text);
            textColumn.setFieldtype(FieldTypeEnum.TextField);
            textColumn.setEditStyle(1);
            textColumn.setIsmustinput(false);
            textColumn.setIgnoreDB(true);
            textColumn.setBaseVisible(true);
            collectNew.add(textColumn);
            collectNew.add(column);
        return collectNew;
    }

    public void addOtherCols(List<BaseColumn> dataCols, Map<String, String> colKeyMap) {
    }

    /**
     * Builds the default-layout grid from ready column lists; registerEntryDynamicProps uses it
     * after registering the same columns as properties.
     */
    private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTITY_KEY);
        entryAp.setPageRow(maxShowRow);
        ApplyTemplateUtils.addFieldAps(entryAp,null, rowDimCols, true, null);
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);
        // 添加序号
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * 将行维度转换为分录内的文本列
     */
    private List<BaseColumn> convertDimToCols(List<Dimension> rowDimensions,Map<String,String> colKeyMap){
        List<BaseColumn> columns = new ArrayList<>(16);
        BaseColumn column;
        for(Dimension rowDimension: rowDimensions){
            column = new TextColumn();
            String number = rowDimension.getNumber();
            // Column key is the lower-cased dimension number with a fixed prefix, and the reverse
            // mapping goes into colKeyMap. Example: dimension "Entity" yields key
            // "entryentity_entity" mapped to "Entity"; rebuildRowDimensionRange rebuilds the same
            // key to read selected rows.
            String fieldKey = "entryentity_"+number.toLowerCase();
            colKeyMap.put(fieldKey,number);
            column.setKey(fieldKey);
            column.setTitle(rowDimension.getName());
            ((TextColumn)column).setType(ColumnEnum.Text);
            ((TextColumn)column).setFieldtype(FieldTypeEnum.TextField);
            ((TextColumn)column).setEditStyle(1);
            ((TextColumn)column).setIsmustinput(false);
            ((TextColumn)column).setIgnoreDB(true);
            ((TextColumn)column).setBaseVisible(false);
            columns.add(column);
        }
        return columns;
    }

    private BaseColumn convertDimToCol(Dimension dimension,Map<String,String> colKeyMap){
        BaseColumn column;
        column = new TextColumn();
        String number = dimension.getNumber();
        // Same key rule as convertDimToCols, used when columns follow the stored order one
        // dimension at a time.
        String fieldKey = "entryentity_"+number.toLowerCase();
        colKeyMap.put(fieldKey,number);
        column.setKey(fieldKey);
        column.setTitle(dimension.getName());
        ((TextColumn)column).setType(ColumnEnum.Text);
        ((TextColumn)column).setFieldtype(FieldTypeEnum.TextField);
        ((TextColumn)column).setEditStyle(1);
        ((TextColumn)column).setIsmustinput(false);
        ((TextColumn)column).setIgnoreDB(true);
        ((TextColumn)column).setBaseVisible(false);
        return column;
    }

    /**
     * Returns the memoized map or restores it from the "dimKeyMap" custom parameter; a null
     * argument means the current view's show parameter is used.
     */
    private Map<String,Map<String,String>> getDimKeyMap( FormShowParameter formShowParameter) {
        if(this.dimKeyMap == null) {
            if(formShowParameter == null) {
                formShowParameter = getView().getFormShowParameter();
            }
            String dimKeyMapObj = (String)formShowParameter.getCustomParam("dimKeyMap");
            // A missing mapping means loadCustomControlMetas or updateGridColumns never cached it,
            // and nothing in the form can be resolved without it, so loading stops with an error.
            if(!StringUtils.isNotEmpty(dimKeyMapObj)){
                throw new KDBizException(ResManager.loadKDString("获取控件映射失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            // JSON round-trip yields plain maps; the nested values are read as String to String
            // maps throughout the class.
            this.dimKeyMap = (Map<String, Map<String,String>>) SerializationUtils.fromJsonString(dimKeyMapObj, Map.class);
        }
        return this.dimKeyMap;
    }

    /**
     * Narrows "colKey" to the columns currently shown: total columns (key prefix
     * "entryentity_amountrange"), dimension columns, and data columns whose key contains any
     * selected member of the first column dimension. The result is cached as "curColKeyMap" only
     * when at least one data column matched; propertyChanged removes the cache when that selection
     * or the total flag changes.
     */
    private Map<String,String> getCurColKeyMap(){
        Map<String,String> curColKeyMap = null;
        String curColKeyMapJson = getPageCache().get("curColKeyMap");
        // Without a cached copy the map is recomputed from dimKeyMap and the current panel value.
        if(StringUtils.isEmpty(curColKeyMapJson)){
            Map<String, Map<String,String>> dimKeyMap = getDimKeyMap(null);
            Map<String,String> colKeys = dimKeyMap.get("colKey");
            curColKeyMap = new HashMap<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Set<String> colMembers = getAllColMembers(dimKeyMap.get("queryParam"));
            boolean containColMember = false;
            for (Map.Entry<String,String> entry:colKeys.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // isDimensionCol decides whether the mapped number is a dimension (row columns)
                // rather than a member or setting.
                if(key.startsWith("entryentity_amountrange") || AnalyseBudgetQueryService.getInstance().isDimensionCol(value,modelCacheHelper)){
                    curColKeyMap.put(key,value);
                } else if(contains(key,colMembers)){
                    containColMember = true;
                    curColKeyMap.put(key,value);
                }
            }
            // When no data column matched, nothing is cached, so a later call after the panel
            // changes recomputes instead of reusing an empty result.
            if(containColMember){
                getPageCache().put("curColKeyMap", SerializationUtils.toJsonString(curColKeyMap));
            }
        } else {
            curColKeyMap = (Map<String,String>)SerializationUtils.fromJsonString(curColKeyMapJson, Map.class);
        }
        return curColKeyMap;
    }

    /**
     * 获取当前控件中的所有视图成员(都是小写)
     */
    private Set<String> getAllColMembers(Map<String, String> queryParam){
        // Only the first column dimension is consulted; its panel control key comes from the
        // "queryParam" map.
        Dimension dimension = getSchemeDimension().getColDimensions().get(0);
        String controlKey  = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
        Object value = getModel().getValue(controlKey);
        // Multi-select panel fields return a collection of link rows; any other value, including
        // null, gives an empty set.
        if(value instanceof DynamicObjectCollection){
            DynamicObjectCollection members = (DynamicObjectCollection)value;
            // 动态多维的number 是有'.'的
            return members.stream().map(e->e.getString("fbasedataid.number").replace(".", "_").toLowerCase()).collect(Collectors.toSet());
        }
        // An empty set means getCurColKeyMap keeps only total and dimension columns.
        return new HashSet<>(16);
    }

    /**
     * Sets the memo field and writes the JSON copy into the show parameter, so getDimKeyMap finds
     * the same map after the field is gone.
     */
    private void cacheDimKeyToMap( FormShowParameter formShowParameter, Map<String, Map<String,String>> dimKeyMap) {
        if(formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        this.dimKeyMap = dimKeyMap;
        // The stored map is a JSON snapshot; later changes to the field are not seen in the
        // parameter until this method runs again.
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dimKeyMap));
    }

    /**
     * Filter schemes are loaded after data binding so panel values set from a scheme are not
     * overwritten by the bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载方案
        initFilterScheme();
    }

    /**
     * New data clears the grid, locks it against editing and checks view permission before any
     * query runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 分录不可编辑
        getView().setEnable(Boolean.FALSE, new String[]{ENTITY_KEY});
        // Currently has no effect; kept as the hook for hiding grid fields.
        setEntryUnVisible();
        getModel().deleteEntryData(ENTITY_KEY);
        // A user without the view item right and without root permission on the model gets a tip
        // page that closes the form.
        checkViewPerm();
    }

    /**
     * Loads the filter schemes saved for the current analysis scheme into the report filter,
     * selects the first one and copies its ranges into the panel. Skipped once when the request
     * carried "&ac=loadScheme", because then the client is already loading a scheme.
     */
    private void initFilterScheme(){
        String loadScheme = getPageCache().get("loadScheme");
        // The flag is consumed here so the next bind loads schemes normally.
        if(StringUtils.isNotEmpty(loadScheme)){
            getPageCache().remove("loadScheme");
            return;
        }
        DynamicObject curScheme = getCurScheme(null);
        long pkId = curScheme.getLong("id");
        String entityId = getView().getEntityId();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(entityId);
        List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
        // Filter schemes are shared across schemes of the same form; filterSchemeByPkId keeps only
        // those tied to this scheme's id (the "pkId" entry written by addSchemeId).
        List<FilterScheme> filterSchemes = instance.filterSchemeByPkId(initFilterSchemes, pkId);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = instance.filterSchemeByPkId(initSharedSchemeList, pkId);
        // The proxy drives the "reportfilterap" control's scheme list on the client.
        FilterSchemeUIProxy filterSchemeUIProxy=new FilterSchemeUIProxy(getView(), filterModel,entityId,"reportfilterap", new HashMap<>(16),entityId);
        filterSchemeUIProxy.loadSchemeList(filterSchemes,sharedSchemes,true, SchemeCodeType.JSON);

        // 默认选择第一个
        if(filterSchemes.size() == 0  ){
            // With no saved scheme for this analysis, the list is shown but nothing is selected
            // and the panel keeps its defaults.
            return ;
        }
        // The first matching scheme is treated as the one to show.
        FilterScheme filterScheme = filterSchemes.get(0);
        clientViewProxy.invokeControlMethod("reportfilterap","selectScheme",(Object)filterScheme.getId());
        // Converts the scheme's stored filter into dimension or key to id lists, the same shape
        // setSavedMembers and setSchemeFilterJson consume.
        Map<String, List<Long>> queryRangeFromFilterScheme = instance.getQueryRangeFromFilterScheme(filterScheme);
        setSavedMembers(queryRangeFromFilterScheme,null);
        setSchemeFilterJson(queryRangeFromFilterScheme,null);
        getView().updateView("querypanel");

    }

    /**
     * Supplies the filter used on first display; all panel defaults are added to it rather than to
     * the model.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // 默认过滤条件
        FilterInfo filter = new FilterInfo();
        // Fills the filter before it is attached, so the first query sees the defaults.
        setDefaultQueryValue(filter);
        queryParam.setFilter(filter);
    }

    /**
     * Two sources of defaults: the "data" parameter of a shared report, applied as-is, or defaults
     * derived from the scheme. Derived defaults take up to five members for each column and row
     * dimension and one member for each page dimension, then set the cumulative-total range when
     * the period selection allows it. Either way schemefilter_tag is written last.
     */
    private void setDefaultQueryValue(FilterInfo filter){
        // A non-empty map means the form was opened from a share message and must show exactly the
        // sender's selections.
        Map<String, List<Long>> dimRanges = getEnjoyDimRange();
        if(dimRanges.size() != 0){
            setSavedMembers(dimRanges,filter);
        } else {
            SchemeDimension schemeDimension  = this.getSchemeDimension();

            // Empty dimensions get their root member and the filled layout is cached, so every
            // later getSchemeDimension call sees the same member lists.
            replaceEmptyDimensionMembers(schemeDimension);
            cacheSchemeDimension(schemeDimension);

            List<Dimension> colDimensions = schemeDimension.getColDimensions();
            long dataSetId = getDataSetId();
            Map<String, List<String>> specialMemberMap  = getSpecialMemberMap();
            // Column dimensions run first and with isCol true, which also caches the chosen
            // members as "colMembers".
            setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId,5,true);

            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            // Row dimensions also take up to five members but do not touch "colMembers".
            setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId,5,false);

            List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
            // Page dimensions are single-select fields, so amount 1 sets one id.
            setDefaultValue(pageDimensions, filter, specialMemberMap, dataSetId,1,false);

            // 累计数默认值
            if(showTotal(filter)){
                // showTotal(filter) already required the period dimension among the column
                // dimensions, so this lookup does not return null here.
                Dimension periodDimension = getPeriodDimension(colDimensions, rowDimensions);
                setDefaultBudgetValue(periodDimension, filter);
            } else {
                // Without a usable single-year period selection, the total panel is hidden and the
                // flag stored as false.
                this.getView().setVisible(false,"totalpanel");
                filter.addFilterItem("amountrange", false);
            }
        }
        // An empty map makes setSchemeFilterJson rebuild the ranges from the model; for a share it
        // stores the received ranges unchanged.
        setSchemeFilterJson(dimRanges,filter);
    }

	/**
	 * Returns the first scheme flagged default, or null when none is.
	 */
	private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme){
		FilterScheme scheme = null;
		for(FilterScheme filterScheme : initFilterScheme){
			if(filterScheme.isDefault()){
				scheme = filterScheme;
				break;
			}
		}
		return scheme;
	}

	private void checkViewPerm(){
		Long userId = getUserId();
		Long modelId = getModelId();
		// checkItemPermission returns 0 when the user lacks the item right; the permission item id
		// is passed through unchanged.
		int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(), getView().getEntityId(), "47150e89000000ac");
		// Root permission on the model overrides a missing item right.
		if(0 == is) {
			if(MemberPermHelper.ifUserHasRootPermByModel(userId,modelId)){
				return;
			}
			openTipPage(ResManager.loadKDString("您没有预算执行分析的查看权限！", "ExecuteAnalyseReportPlugin_5", "epm-eb-formplugin", new Object[0]));
		}
	}

	private void setEntryUnVisible(){
	}

	private boolean contains(String key,Collection<String> specKeys){
		for(String specKey : specKeys){
			// Substring test: returns true when the key contains any given value.
			if(key.contains(specKey)){
				return true;
			}
		}
		return false;
	}



	/**
	 * Writes the hidden "schemefilter_tag" value that a saved filter scheme stores. An empty map
	 * rebuilds it from the current panel plus total range and scheme id; a non-empty map is stored
	 * verbatim. Example: {"Account":[11],"pkId":[7]} is serialized unchanged.
	 */
	private void setSchemeFilterJson(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
		// Ranges from the model cover every panel control listed in "queryParam".
		if (dimRanges.size() == 0) {
			Map<String, List<Long>> queryDimRange = getQueryDimRange();
			addTotalInfos(queryDimRange);
			addSchemeId(queryDimRange);
			setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(queryDimRange));
		} else {
			setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
		}
	}

	/**
	 * Stores the current scheme's id under "pkId" as a one-element list; setSavedMembers skips
	 * that key and the scheme list is filtered by it.
	 */
	private void addSchemeId(Map<String, List<Long>> queryDimRange) {
		DynamicObject curScheme = getCurScheme(null);
		queryDimRange.put("pkId",Collections.singletonList(curScheme.getLong("id")));
	}

	/**
	 * Reads the "data" custom parameter; returns an empty map when it is absent so callers fall
	 * back to derived defaults.
	 */
	private Map<String, List<Long>> getEnjoyDimRange(){
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String data = (String) formShowParameter.getCustomParam("data");
		if(StringUtils.isEmpty(data)){
			return new HashMap<>(16);
		}
		return (Map<String, List<Long>>)SerializationUtils.fromJsonString(data, Map.class);
	}

	/**
	 * Copies saved ranges into panel controls or into the filter. Keys "range_pre" and
	 * "range_after" set one id, "amountrange" maps 1 to true, "pkId" is ignored, and any other key
	 * is a dimension number written to the field "panel_" plus its lower-cased number. Example:
	 * {"Account":[11,12]} sets panel_account to ids 11 and 12; an empty list leaves the field
	 * unchanged.
	 */
	private void setSavedMembers(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
		// Needed to spot the first column dimension, whose saved members also drive which data
		// columns are built.
		Dimension dimension = getSchemeDimension().getColDimensions().get(0);
		for(Map.Entry<String, List<Long>> dimRange : dimRanges.entrySet()){
			String key = dimRange.getKey();
			List<Long> memberIds = dimRange.getValue();
			// The scheme id is bookkeeping only and has no panel field.
			if("pkId".equals(key)){
				continue;
			}
			if("range_pre".equals(key) || "range_after".equals(key) || "amountrange".equals(key)){
				if(memberIds.size() == 0) {
					continue;
				}

				// The flag travels as a number because all range values are long lists; only 1
				// means true.
				if("amountrange".equals(key)){
					setValue(filterInfo, "amountrange", Convert.toInt(memberIds.get(0)) == 1);
				} else {
					setValue(filterInfo, key, memberIds.get(0));
				}
				continue;
			}

			if(memberIds.size() == 0) {
				continue;
			}

			String fieldKey = "panel_" + key.toLowerCase();
			IDataEntityProperty property = getModel().getProperty(fieldKey);
			// Multi-select fields take all ids; single-select fields take only the first id of the
			// list.
			if(property instanceof MulBasedataProp){
				setValue(filterInfo, fieldKey, memberIds.toArray());
				// Caches the permitted members for the first column dimension as
				// "colMembers_change"; dealQueryString copies it to "colMembers" on the next
				// search request.
				if(key.equals(dimension.getNumber())){
					getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(getColMembers(memberIds,key)));
				}
			} else {
				// Page dimensions are single-select, so any extra saved ids are dropped.
				setValue(filterInfo, fieldKey, memberIds.get(0));
			}
		}
		// Visibility is decided from the model after all values are set, since showTotal() reads
		// the period field.
		getView().setVisible(showTotal(), new String[]{"totalpanel"});
	}

	/**
	 * Routes a value to the filter during initial parameter building and to the model otherwise,
	 * so the same setters serve both phases.
	 */
	private void setValue(FilterInfo filterInfo,String property,Object value){
		if (filterInfo != null) {
			filterInfo.addFilterItem(property, value);
		} else {
			getModel().setValue(property,value);
		}
	}

	/**
	 * Loads the given member ids of one dimension from the model cache and keeps only those the
	 * user may read; a null permission set leaves the list unfiltered.
	 */
	private List<Member> getColMembers(List<Long> memberIds, String number) {
		List<Member> tmp = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		memberIds.forEach(e -> tmp.add(Member.loadFormCache(modelCacheHelper.getMember(number, e))));

		// Read permission is checked against the business model derived from the dataset.
		Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(number, getModelId(),getBizModelId(),DataPermTypeEnum.READ,true);
		if(permMemberIds == null){
			return tmp;
		}

		List<Member> members = new ArrayList<>(16);
		for(Member member : tmp) {
			Long id = member.getId();
			if (permMemberIds.contains(id)){
				members.add(member);
			}
		}

		return members;
	}

	private Long getBizModelId(){
		return ExecuteAnalyseUtil.getInstance().getBizModelId(getDataSetId());
	}

	/**
	 * For each dimension, expands its configured members (mergeMembers), then writes a default to
	 * its panel control. Budget period defaults to its lexicographically smallest member,
	 * preferring preset years. With amount 1 a single id is set, and DataType prefers its first
	 * member not numbered "Actual"; otherwise up to amount ids are set. Example: merged
	 * [A,B,C,D,E,F] with amount 5 sets A to E.
	 */
	private void setDefaultValue(List<Dimension> dimensions, FilterInfo filterInfo, Map<String, List<String>> specialMemberMap,Long dataSetId,int amount,boolean isCol) {
		Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
		Map<String, String> queryParam = dimKeyMap.get("queryParam");

		for(Dimension dimension : dimensions) {
			List<Member> members = dimension.getMembers();
			String number = dimension.getNumber();
			// Merged members are already limited to read-permitted members on the topmost level
			// present.
			List<Member> mergeMembers = mergeMembers(members, specialMemberMap,number,dataSetId);
			String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(number, queryParam);

			Member minPeriodMember = null;

			// Period default: the earliest member within the model's preset years, or the earliest
			// overall when none falls inside them.
			if(SysDimensionEnum.BudgetPeriod.getNumber().equals(number)){
				List<String> preSetYears = getPreSetYears();
				List<Member> filteredMembers = filterMembersByYear(mergeMembers,preSetYears);
				if(filteredMembers.size() == 0){
					minPeriodMember = getMinPeriodMember(mergeMembers);
				} else {
					minPeriodMember = getMinPeriodMember(filteredMembers);
				}

				// Passed to setDefaultBudgetValue through the page cache, which reads and removes
				// it; a null member is stored when nothing was merged.
				getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
			}


			// Single-value branch for page dimensions.
			if(amount == 1){
				if(mergeMembers.size()!=0){
					Long memberId = mergeMembers.get(0).getId();
					// For a period page dimension the earliest period wins over list order.
					if(minPeriodMember != null){
						memberId = minPeriodMember.getId();
					}

					// for the data type dimension, prefer the first member that is not "Actual"
					if(SysDimensionEnum.DataType.getNumber().equals(number) && mergeMembers.size() != 1){
						// Only when more than one member exists; a single "Actual" member is still
						// chosen.
						for(Member mergeMember : mergeMembers){
							if(!"Actual".equals(mergeMember.getNumber())){
								memberId = mergeMember.getId();
								break;
							}
						}
					}
					setValue(filterInfo,controlKey,memberId);
				}
			} else {
				// Multi-value branch for row and column dimensions.
				int size = mergeMembers.size();
				List<Member> members_col = new ArrayList<>(16);
				List<Long> memberIds = new ArrayList<>(16);

				// Outside the period dimension the first amount members are taken in merged order.
				if(minPeriodMember == null) {
					for (int i = 0; i < size && i < amount; i++) {
						Member member = mergeMembers.get(i);
						memberIds.add(member.getId());
						members_col.add(member);
					}
				} else {
					memberIds.add(minPeriodMember.getId());
					members_col.add(minPeriodMember);
				}
				// The filter receives the id list while the model receives an array, the shape
				// setValue on a multi-select field takes.
				if (filterInfo != null) {
					setValue(filterInfo,controlKey,memberIds);
				} else {
					setValue(null,controlKey,memberIds.toArray());
				}

				// Only column dimensions cache their chosen members, so the data columns can be
				// built for them.
				if(isCol) {
					getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
				}
			}
		}
	}

	/**
	 * Lists preset fiscal-year numbers of the model as "FY" plus the year. Worked example: startfy
	 * "3" and presetyear 2 give startYear 3 + 1997 - 1 = 1999 and the list ["FY1999", "FY2000"];
	 * presetyear 0 gives an empty list.
	 */
	private List<String> getPreSetYears(){
		List<String> preSetYears = new ArrayList<>(16);
		DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear",
				new QFilter[] { new QFilter("id", "=", getModelId()) });
		// startfy is a 1-based year sequence counted from the first year
		String startYearSeq = model.getString("startfy");
		int firstYear = 1997;
		// startfy is read as a string and parsed, so a non-numeric value raises
		// NumberFormatException.
		int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
		int presetYear = model.getInt("presetyear");
		for (int i = 0; i < presetYear; i++) {
			preSetYears.add("FY" + (startYear + i));
		}
		return preSetYears;
	}

	/**
	 * Keeps members whose number, up to the first dot, is one of the given years. Example:
	 * "FY2024.M01" is kept when "FY2024" is listed.
	 */
	private List<Member> filterMembersByYear(List<Member> mergeMembers,List<String> preSetYears){
		List<Member> filterMembers = new ArrayList<>(16);
		for(Member mergeMember : mergeMembers){
			String number = mergeMember.getNumber();
			String[] split = number.split("\\.");
			if(preSetYears.contains(split[0])){
				filterMembers.add(mergeMember);
			}
		}
		return filterMembers;
	}

	/**
	 * Returns the member with the lexicographically smallest number, the first one on ties, or
	 * null for an empty list. Example: "FY2024" sorts before "FY2024.M01", so a year beats its own
	 * periods.
	 */
	private Member getMinPeriodMember(List<Member> filteredMembers) {
		String minMemberNumber = null;
		Member minMember = null;
		for(Member filteredMember:filteredMembers){
			String number = filteredMember.getNumber();
			if(minMemberNumber == null){
				minMemberNumber = number;
				minMember = filteredMember;
			} else {
				if(minMemberNumber.compareTo(number)>0){
					minMemberNumber = number;
					minMember = filteredMember;
				}
			}
		}
		return minMember;
	}

	/**
	 * Expands each configured member with its range through the dimension's view (getMemberSort),
	 * drops members without read permission or outside the special-member list, and keeps only the
	 * members on the shallowest level found. Example: permitted levels 2, 3, 2 return the two
	 * level-2 members; a level-1 member anywhere in the list would replace them.
	 */
	private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
		List<Member> memberList = new ArrayList<>(16);

		Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId(dataSetId);
		// The view bound to this dimension in the business model decides which members and order
		// getMemberSort returns.
		Long viewIdByDim = ExecuteAnalyseUtil.getInstance().getViewIdByDim(number, bizModelId);

		IModelCacheHelper modelCacheHelper =ModelCacheContext.getOrCreate(getModelId());
		Long modelId = getModelId();
		// A null permission set means no member restriction applies.
		Set<Long> permIds = DimMembPermHelper.getPermMembIds(number,
				modelId, bizModelId, DataPermTypeEnum.READ , true);
		List<String> specMemberList = null;
		if(specialMemberMap!=null){
			specMemberList = specialMemberMap.get(number);
		}

		List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
		// Each configured member contributes its expanded range in sorted order.
		members.forEach(e -> memberCache.addAll(modelCacheHelper.getMemberSort(number, viewIdByDim, e.getNumber(), e.getRange())));

		// Starting level above any real level, so the first accepted member always sets it.
		int curLevel = 99;

		// Account members are further limited to those belonging to the current dataset.
		if(SysDimensionEnum.Account.getNumber().equals(number)) {
			filterByDataSet(memberCache,dataSetId);
		}

		// keep only the permitted members on the topmost level found
		for(kd.epm.eb.common.cache.impl.Member member : memberCache){
			// A member fails when a permission set exists and lacks it, or a special list exists
			// for this dimension and lacks its number.
			if((permIds != null && !permIds.contains(member.getId())) || (specMemberList != null && !specMemberList.contains(member.getNumber()))){
				continue;
			}

			int level = member.getLevel();
			// A shallower member discards everything collected so far.
			if(level < curLevel){
				curLevel = level;
				memberList.clear();
				memberList.add(Member.loadFormCache(member));
			} else if(level == curLevel) {
				memberList.add(Member.loadFormCache(member));
			}
		}

		return memberList;
	}

	/**
	 * Keeps only cached Account members whose id is among the Account tree rows for the dataset;
	 * with no rows for the dataset the list ends empty.
	 */
	private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
		QFilter qFilter = new QFilter("dataset", "=", dataSetId);
		DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter});
		if(members.size() == 0){
			memberCache.clear();
		}
		// The surviving list keeps the original cache order.
		Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

		List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
		memberCache.clear();
		for(kd.epm.eb.common.cache.impl.Member member : tmp) {
			Long id = member.getId();
			if(memberIds.contains(id)){
				memberCache.add(member);
			}
		}
	}

	/**
	 * Turns on the cumulative total and sets its range to the year of the earliest default period:
	 * from that year's "01" period to its largest detail member. Example: largest detail
	 * "FY2024.M12" gives start "FY2024.M01". Also sets "needTotal" and "needTotal_change" so the
	 * total column is built.
	 */
	private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo){
		String number = dimension.getNumber();
		setValue(filterInfo,"amountrange",true);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		// The value was left by setDefaultValue for the period column; removing it keeps a stale
		// value from being reused.
		String minPeriodMemberJson = getPageCache().get("minPeriodMember");
		getPageCache().remove("minPeriodMember");
		Member minPeriodMember = (Member)SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);

		// ALL_DETAIL lists the detail members under the earliest period; their largest number is
		// the range end.
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
		kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
		if(maxMember == null){
			throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
		String maxMemberNumber = maxMember.getNumber();
		// The start number swaps the last two characters of the end number for "01", so the range
		// stays within one year and assumes two-digit period suffixes.
		String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";

		kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, minMemberNumber);
		// A model without the derived "01" member stops with an error naming that number.
		if(minMember == null) {
			throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
		}
		setValue(filterInfo,"range_pre",minMember.getId());
		setValue(filterInfo,"range_after",maxMember.getId());

		// needTotal makes getEntryAp add the total column in this request; needTotal_change
		// carries the choice into the next search request.
		getPageCache().put("needTotal","true");
		getPageCache().put("needTotal_change","true");
	}

	/**
	 * Returns the member with the lexicographically largest number; with "<=" the later member
	 * wins on ties. Null for an empty list.
	 */
	private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
		kd.epm.eb.common.cache.impl.Member retMember = null;
		for(kd.epm.eb.common.cache.impl.Member member : members){
			if(retMember == null){
				retMember = member;
			} else {
				String number = retMember.getNumber();
				if(number.compareTo(member.getNumber()) <= 0){
					retMember = member;
				}
			}
		}
		return retMember;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Map<String, String>> dimKeyMap = new HashMap<>(16);
		// Rebuilds the panel fields on the server side with a throwaway map, so the runtime
		// container holds the same controls the client metadata declared.
		Container container = this.getControl("querypanel");
		FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dimKeyMap, getSchemeDimension());
		// Each control is bound to this view before it is added, so its events reach this plugin.
		List<Control> fieldEdits1 = flexPanelAp.buildRuntimeControl().getItems();
		for (Control fieldEdit : fieldEdits1) {
			fieldEdit.setView(getView());
			container.getItems().add(fieldEdit);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Every operation is refused when the scheme is gone or its share was revoked; check
		// already opened the tip page.
		if(!check(null)){
			args.setCancel(true);
			return;
		}

		Object source = args.getSource();
		// Reset is replaced by clearing each dynamic panel field; the built-in reset is cancelled.
		if (source instanceof Reset) {
			args.setCancel(true);
			Set<String> allF7Keys = getAllF7Keys();
			// Only panel fields listed in "queryParam" are cleared; the total range fields keep
			// their values.
			allF7Keys.forEach(e -> getModel().setValue(e,null));
			// Drops the reset marker from registerListener, so afterSetModelValue in this request
			// does not replay the grid refresh.
			getPageCache().remove("isReset");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		ReportFilter reportFilter = this.getControl("reportfilterap");
		// Search goes to this plugin's search(SearchEvent) method; clicks on filter labels reach
		// click(EventObject).
		reportFilter.addSearchListener(this::search);
		reportFilter.addClickListener(this);
		// Total range fields are added so their F7 selections get the same period filtering in
		// beforeF7Select.
		Set<String> allF7Keys = getAllF7Keys();
		allF7Keys.add("range_pre");
		allF7Keys.add("range_after");
		// Registered per request because the panel fields are dynamic and unknown to static
		// metadata.
		this.addF7SelectListener(this::beforeF7Select,allF7Keys.toArray(new String[0]));
		this.addItemClickListeners("toolbarap");

		EntryGrid entryGrid = this.getView().getControl("entryentity1");

		// A reset request is marked so afterSetModelValue can redraw the grid once the scheme
		// values are reapplied.
		if (isFilterSchemeLoadOp()) {
			getPageCache().put("isReset","true");
		}

		// Grid controls are rebuilt from scratch so the runtime grid knows every dynamic column,
		// including those in nested containers.
		Map<String, Map<String, String>> dimKeyMap = new HashMap<>(16);
		EntryAp dynamicEntryAp = getEntryAp(dimKeyMap, getSchemeDimension(), getSchemeColSettings(null),null);
		List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
		for(Control fieldEdit : fieldEdits){
			fieldEdit.setView(getView());
			entryGrid.getItems().add(fieldEdit);
			// Nested containers also need their children bound to the view.
			if(fieldEdit instanceof Container){
				Container container = (Container)fieldEdit;
				List<Control> items = container.getItems();
				for(Control item : items){
					item.setView(getView());
				}
			}
		}
		// Cell clicks on a row-dimension text cell expand or collapse that member.
		entryGrid.addCellClickListener(new CellClickListener() {
			@Override
			public void cellClick(CellClickEvent cellClickEvent) {
				String fieldKey = cellClickEvent.getFieldKey();
				// Cells reporting field key "0" are ignored.
				if("0".equals(fieldKey)){
					return;
				}
				// Only text columns carry the "+"/"-" markers.
				if(!fieldKey.endsWith("_text")){
					return;
				}
				// Stripping the suffix gives the JSON column key, which is what the row-dimension
				// key list contains.
				String controlKey = fieldKey.replace("_text", "");

				List<String> rowDimControlKeys = getRowDimControlKeys();
				if(!rowDimControlKeys.contains(controlKey)){
					return;
				}

				// A row index of -1 means no data row was hit.
				int rowIndex = cellClickEvent.getRow();
				if(rowIndex == -1){
					return;
				}
				expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex);
				return;
			}

			@Override
			public void cellDoubleClick(CellClickEvent cellClickEvent) {
			}
		});
	}

    /**
     * Reads the clicked row's members, ignores leaves, and decides from the text cell's prefix:
     * "+" expands the member into itself plus its direct children, "-" collapses back to just the
     * member. Prefixes come from getDimMemberShowValue.
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex) {
        Map<String, String> rowDimValueMap = this.getRowDimValueMap(rowDimControlKeys, rowIndex);
        // An empty map means some row dimension in that row has no member, so nothing can be
        // expanded.
        if(rowDimValueMap.size() == 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, String> colKeys = this.getCurColKeyMap();
        String dimKey = colKeys.get(controlKey);
        // The current column map translates the clicked control key into its dimension number for
        // the cache lookup.
        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, rowDimValueMap.get(controlKey));
        // Leaves have no children, so they carry no marker and the click does nothing.
        if(member.isLeaf()) {
            return;
        }
        // trim drops the indent that child rows get ("  +name"), so nested rows are recognised by
        // the same test.
        String showName = this.getModel().getValue(controlKey + "_text").toString().trim();
        if(showName.startsWith("+")) {
            this.expandRow(modelCacheHelper, rowDimValueMap, dimKey, member, rowDimControlKeys, controlKey);
        } else if (showName.startsWith("-")) {
            this.shrinkRow(rowDimControlKeys, rowDimValueMap, controlKey);
        }
    }

    /**
     * Parses each row-dimension JSON cell and collects its member number by control key; any empty
     * cell makes the result an empty map.
     */
    private Map<String, String> getRowDimValueMap(List<String> rowDimControlKeys, int rowIndex) {
        Map<String, String> dimValue = new HashMap<>(16);
        for(String rowDimControlKey : rowDimControlKeys) {
            Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
            if(value == null || StringUtils.isEmpty(value.toString())) {
                return new HashMap<>(16);
            }
            // The cell holds the {id, name, number} JSON written by fillDimInfoValues.
            Map<String, Object> memberInfoMap = SerializationUtils.fromJsonString(value.toString(), HashMap.class);
            dimValue.put(rowDimControlKey, memberInfoMap.get("number").toString());
        }
        return dimValue;
    }

    /**
     * Replaces the grid with the clicked parent row followed by one row per direct child, queried
     * fresh, and appends a breadcrumb. Example: row dimensions Entity and Account, clicking
     * Account "A" on row "E1!A" with children A1 and A2 gives rows "E1!A", "E1!A1", "E1!A2".
     */
    private void expandRow(IModelCacheHelper modelCacheHelper, Map<String, String> rowDimValueMap, String dimKey, kd.epm.eb.common.cache.impl.Member member,
                           List<String> rowDimControlKeys, String controlKey) {
        List<String> rowDimRanges = new ArrayList<>(16);
        // The parent row keeps every dimension's value from the clicked row.
        String dimRange = this.getDimRange(rowDimControlKeys, controlKey, rowDimValueMap, null, true);
        rowDimRanges.add(dimRange);
        this.addChildMemberDimRanges(modelCacheHelper, rowDimRanges, rowDimControlKeys, dimKey, rowDimValueMap, controlKey);
        // Passing the cache member makes initRows treat this dimension as the expanded one and
        // query its children.
        this.initRows(null, member, rowDimValueMap, rowDimRanges, true);
        // The crumb stores the parent member and the fixed values of the other dimensions so
        // clickPathItem can rebuild this view.
        this.updatePathPanel(Member.loadFormCache(member), dimKey, rowDimValueMap, controlKey);
    }
    /**
     * Appends one row key per direct child of the current member, taken in the dimension view's
     * sort order.
     */
    private void addChildMemberDimRanges(IModelCacheHelper modelCacheHelper, List<String> rowDimRanges, List<String> rowDimControlKeys,
                                         String dimKey, Map<String, String> rowDimValueMap, String controlKey) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // DIRECTSUB_EXCLUDE yields the direct children without the member itself.
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, instance.getViewIdByDim(dimKey, instance.getBizModelId(getDataSetId())),
                rowDimValueMap.get(controlKey), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        members.forEach(e -> rowDimRanges.add(this.getDimRange(rowDimControlKeys, controlKey, rowDimValueMap, e.getNumber(), false)));
    }
    /**
     * Collapses to a single row holding the clicked member; with no member object, initRows
     * queries nothing new and builds the row from cached data.
     */
    private void shrinkRow(List<String> rowDimControlKeys, Map<String, String> rowDimValueMap, String controlKey) {
        List<String> rowDimRanges = new ArrayList<>(16);
        rowDimRanges.add(this.getDimRange(rowDimControlKeys, controlKey, rowDimValueMap, null, true));
        this.initRows(null, null, rowDimValueMap, rowDimRanges, true);
    }

    /**
     * Builds a row key by joining each row dimension's value with "!" in row-dimension order,
     * putting memberNumber in the clicked dimension's slot for a child row. Example: keys [e, a],
     * values {e:E1, a:A}: parent gives "E1!A", child A2 gives "E1!A2".
     */
    private String getDimRange(List<String> rowDimControlKeys, String controlKey, Map<String, String> rowDimValueMap,
                               String memberNumber, boolean isParentRow) {
        List<String> rowDimRangeList = new ArrayList<>(16);
        rowDimControlKeys.forEach(e -> {
            // For the parent row the clicked dimension keeps its current value.
            if(e.equals(controlKey) && !isParentRow) {
                rowDimRangeList.add(memberNumber);
            } else {
                rowDimRangeList.add(rowDimValueMap.get(e));
            }
        });
        // The "!" separator is what initRows, loadMoreRows and addToReplaceMap split on, so member
        // numbers are assumed not to contain it.
        return String.join("!", rowDimRangeList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Path labels get this plugin as click listener in onGetControl, so the key identifies a
        // crumb.
        String pathKey = ((Control) evt.getSource()).getKey();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // The root crumb restores the rows from the last search and a single-crumb path.
        if(instance.isDefaultPathItem(pathKey)) {
            this.updateDefaultPathPanel();
            this.initRows(null, null, null, this.getCurInitRows(), true);
            return;
        }

        List<PathItem> pathItems = this.getPathItems();
        int index = instance.getPathItemIndex(pathKey, pathItems);
        // Crumbs after the clicked one are cut. Example: [root, A, A1] clicking A at index 1
        // leaves [root, A].
        if(pathItems.size() > index + 1) {
            pathItems.subList(index + 1, pathItems.size()).clear();
        }
        this.refreshPathPanel(pathItems);

        // The clicked crumb is re-expanded into itself plus its children.
        PathItem pathItem = pathItems.get(index);
        this.clickPathItem(pathItem);

        // Cached after redrawing so the next click sees the shortened path.
        this.cachePathItems(pathItems);
    }

    /**
     * Rebuilds the rows of a stored crumb: the crumb's member row plus one row per direct child,
     * with the other dimensions fixed to the crumb's values.
     */
    private void clickPathItem(PathItem pathItem) {
        List<String> rowDimControlKeys = this.getRowDimControlKeys();
        List<String> rowDimRanges = new ArrayList<>(16);
        String controlKey = pathItem.getControlKey();
        Map<String, String> dimMemberMap = pathItem.getDimMemberMap();
        // Parent row from the crumb's saved member map.
        rowDimRanges.add(this.getDimRange(rowDimControlKeys, controlKey, dimMemberMap, null, true));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        this.addChildMemberDimRanges(modelCacheHelper, rowDimRanges, rowDimControlKeys, pathItem.getDimKey(), dimMemberMap, controlKey);

        // An empty value map leaves memberKey unset in initRows, so all children are queried from
        // the first.
        this.initRows(null, pathItem, new HashMap<>(16), rowDimRanges, true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Every toolbar action except "close" first needs the scheme to exist and, for shared
        // reports, the share to be active.
        if(!this.check(itemKey)){
        	return;
        }
        switch (itemKey) {
            //联查记录
            case "btn_queryanalyse":
                // Opens linked execution records for the selected grid rows.
                this.openQueryAnalysePage();
                break;
            //保存方案
            case "btn_savescheme":
                // Opens the scheme editor on a copy of this scheme.
                this.viewSchemePage();
                break;
            case "btn_enjoy":
                // Starts sharing: choose users, then shareRecord runs in the close callback.
                selectShareUsers();
                break;
            //成员显示方式
            case "btn_shownumber0":
            case "btn_shownumber1":
            case "btn_shownumber2":
                // The suffix is the show-type value, e.g. "btn_shownumber1" gives "1".
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                Boolean success = this.updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
                // False when the type is unknown or already active, in which case nothing else
                // changes.
                if(success) {
                    this.setShowType(showTypeNumber);
                    this.updateGridColumns();
                    this.getView().hideLoading();
                }
                break;
            //显示空行
            case "btn_showemptyrow":
                // Reloads the initial search rows only when the setting actually changes.
                boolean showEmpty = this.isShowEmpty();
                if(!showEmpty) {
                    this.setShowEmpty(true);
                    this.initRows(null, null, null, this.getCurInitRows(), true);
                    this.updateDefaultPathPanel();
                }
                break;
            //不显示空行
            case "btn_notshowemptyrow":
                boolean showEmpty1 = this.isShowEmpty();
                if(showEmpty1) {
                    this.setShowEmpty(false);
                    this.initRows(null, null, null, this.getCurInitRows(), true);
                    this.updateDefaultPathPanel();
                }
                break;
            //导出excel
            case "exportexcel":
                // Export needs at least one grid row.
                if (!this.existQueryData()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询获得数据", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin"));
                    return;
                }
                DynamicObject curScheme = this.getCurScheme(null);
                String schemeName = curScheme.getString("name");
                Long schemeId = curScheme.getLong("id");
                // Name and id label the exported file and locate the scheme.
                Pair<String,Long> schemeInfo = new Pair<>(schemeName, schemeId);

                Object amountRange = this.getModel().getValue("amountrange");
                // The total column is exported only when period is a column dimension, the
                // selection stays within one year and the flag is on.
                boolean needAmountPeriod = showTotal() && Convert.toBool(amountRange, false);
                ExecAnalyseExportPlugin.getInstance().export(
                        this.getView(),this.getSchemeDimension(),this.getSchemeColSettings(null),
                        this.getCurColKeyMap(),this.getModelId(),schemeInfo,this.getDataSetId(),needAmountPeriod);
                break;

            //更改单位
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
                // The suffix is the power of ten the amounts are divided by, e.g. "btn_unit3"
                // divides by 1000 and "btn_unit0" shows raw amounts.
                String unit = itemKey.replace("btn_unit", "");
                // Converts the grid first because it reads the old unit from the page cache;
                // storing the new unit must come after.
                this.updateCurEntryEntityData(unit);
                this.setUnit(unit);
                break;
            //加载更多
            case "btn_loadmore":
                // An empty path means no search has run in this page yet.
                List<PathItem> pathItems = this.getPathItems();
                if(pathItems.size() == 0 ) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin"));
                    return;
                }
                // Set by initRows only when the last fill stopped at the row cap.
                String nextPageStartRow = this.getPageCache().get("nextPageStartRow");
                if(StringUtils.isEmpty(nextPageStartRow)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin"));
                    return;
                }
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ExecuteAnalyseReportPlugin_28", "epm-eb-formplugin")));
                try {
                    // Loading indicator is hidden in finally whether loading succeeds or fails.
                    this.loadMoreRows(nextPageStartRow, pathItems);
                } catch (Exception ex) {
                    // Any failure is rethrown as a business exception carrying the original
                    // message.
                    throw new KDBizException(ex.getMessage());
                } finally {
                    this.getView().hideLoading();
                }
                break;
            default:
        }
    }

    /**
     * Loads the next page after a row cap. At the root crumb, rows continue from
     * "nextPageStartRow" in the cached initial rows and are re-queried without a row limit. When
     * drilled in, the children of the last crumb are listed again starting at that row and
     * initRows resumes the child query from the matching member. Rows are appended, not replaced.
     */
    private void loadMoreRows(String nextPageStartRow, List<PathItem> pathItems) {
        // One crumb means the default view built by search.
        if(pathItems.size() == 1) {
            Map<String, List<String>> curQueryParam = this.getCurQueryParam();
            Map<String, List<String>> replaceQueryParam = new HashMap<>(16);
            List<String> initRows = getNextInitRows(nextPageStartRow, replaceQueryParam);
            // Row-dimension members in the remaining rows replace those in the cached query, so
            // only needed data is fetched.
            replaceQueryParam.forEach(curQueryParam::put);
            // false lifts the service's row limit for this follow-up query.
            Map<String, Map<String, Object>> analyseDataMap = this.getAnalyseDataMap(curQueryParam,
                    this.getAmountPeriods(), this.getCurColKeyMap(), false);
            this.initRows(analyseDataMap, null, null, initRows, false);
        } else {
            // The last crumb is the member currently expanded.
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            String dimKey = pathItem.getDimKey();
            List<String> rowDimKeys = getRowDimKeys();
            List<String> rowDimControlKeys = this.getRowDimControlKeys();
            String[] split = nextPageStartRow.split("!");
            // The start row's value in the crumb's dimension. Example: "E1!A7" with row dimensions
            // [Entity, Account] and crumb dimension Account gives "A7".
            String memberKey = split[rowDimKeys.indexOf(dimKey)];
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put(dimKey, memberKey);
            List<String> initRows = new ArrayList<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
            Map<String, String> dimMemberMap = pathItem.getDimMemberMap();
            String controlKey = pathItem.getControlKey();
            Long viewId = instance.getViewIdByDim(dimKey, instance.getBizModelId(this.getDataSetId()));
            // Children are listed in the same view order addChildMemberDimRanges used, so the
            // start row is found again.
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, viewId, dimMemberMap.get(controlKey), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            boolean isStartQuery = false;
            for (kd.epm.eb.common.cache.impl.Member member : members) {
                String dimRange = this.getDimRange(rowDimControlKeys, controlKey, dimMemberMap, member.getNumber(), false);
                // Rows before the start row were shown on earlier pages and are skipped.
                if(dimRange.equals(nextPageStartRow)) {
                    isStartQuery = true;
                    initRows.add(dimRange);
                } else if(isStartQuery) {
                    initRows.add(dimRange);
                }
            }
            // The map keyed by dimension number gives initRows its memberKey, telling it where to
            // resume the child query.
            this.initRows(null, pathItem, memberMap, initRows, false);
        }
    }

    /**
     * 获取待查询维度成员编码集合
     */
    private List<String> getNextInitRows(String nextPageStartRow, Map<String, List<String>> replaceQueryParam) {
        // Returns the cached initial rows from nextPageStartRow onward and collects, per row
        // dimension, the member numbers they use. Example: rows [r1..r5] with start r3 gives [r3,
        // r4, r5]; a start row not in the list gives an empty list.
        boolean needAddToReplaceMap = false;
        List<String> rowDimKeys = this.getRowDimKeys();
        List<String> curInitRows = this.getCurInitRows();
        int dimSize = rowDimKeys.size();
        List<String> initRows = new ArrayList<>(16);
        // The flag turns on at the start row and stays on for every later row.
        for (String curInitRow : curInitRows) {
            if(curInitRow.equals(nextPageStartRow)) {
                needAddToReplaceMap = true;
                addToReplaceMap(replaceQueryParam, rowDimKeys, curInitRow, dimSize);
                initRows.add(curInitRow);
            } else if(needAddToReplaceMap) {
                addToReplaceMap(replaceQueryParam, rowDimKeys, curInitRow, dimSize);
                initRows.add(curInitRow);
            }
        }
        return initRows;
    }

    /**
     * 构造待查询维度成员编码集合
     */
    private void addToReplaceMap(Map<String, List<String>> replaceQueryParam, List<String> rowDimKeys, String curInitRow, int dimSize) {
        // Splits one row key and adds each member number to its dimension's list once. Example:
        // "E1!A3" with dimensions [Entity, Account] adds E1 to Entity and A3 to Account.
        String[] split = curInitRow.split("!");
        for (int i = 0; i < dimSize; i++) {
            String dimKey = rowDimKeys.get(i);
            // Lists are created on first use and keep first-seen order.
            List<String> replaceList = replaceQueryParam.computeIfAbsent(dimKey, k -> new ArrayList<>(16));
            String replaceMemberNumber = split[i];
            if(!replaceList.contains(replaceMemberNumber)) {
                replaceList.add(replaceMemberNumber);
            }
        }
    }

    /**
     * 是否存在查询数据
     */
    private boolean existQueryData() {
        // Row count of the result grid; zero means no search data to export.
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        if(rowCount == 0){
            return false;
        }
        return true;
    }

    /**
     * Opens the scheme editor in a new tab on a copy of the current scheme. Every field except
     * number and name is copied; both get the suffix from getCopyIndex and the copy is marked not
     * preset. Column settings, dataset and model travel as custom parameters.
     */
    private void viewSchemePage(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execanalysescheme");

        DynamicObject curScheme = this.getCurScheme(null);
        // A new object of the scheme entity type receives the copied values.
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        // Number and name are skipped because copied values would duplicate the source scheme.
        DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);

        String number = curScheme.getString("number");
        // getCopyIndex computes a suffix from the existing scheme numbers in this model.
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, "eb_execschemeentity", this.getModelId());
        scheme_copy.set("number", number + indexStr);
        // Reads the name from the memo field, which the getCurScheme call above has just filled.
        scheme_copy.set("name", scheme.getString("name") + indexStr);
        scheme_copy.set("ispreset", false);
        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));
        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
        formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64(schemeColSettings));
        formShowParameter.setCustomParam("busModel", this.getDataSetId());
        formShowParameter.setCustomParam("model", this.getModelId());
        if(NewEbAppUtil.isNewEbApp(getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The editor returns through closedCallBack with action id "openSchemePage".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Needs selected grid rows; sends the panel's ranges with row dimensions narrowed to the
     * selected rows' members to the linked-record report.
     */
    private void openQueryAnalysePage() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
        // Without a selection, a tip is shown and nothing opens.
        if(entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。", "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
            return ;
        }

        Map<String, List<Long>> queryDimRange = this.getQueryDimRange();
        // Panel ranges for row dimensions are overwritten by the members of the selected rows.
        this.rebuildRowDimensionRange(queryDimRange, entryGrid.getSelectRows());
        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", this.getDataSetId());
        formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));
        if(NewEbAppUtil.isNewEbApp(this.getView())){
            formShowParameter.setCustomParam("newEbForm", "true");
            // New-app forms use the variant form id ending in "_nbg".
            formId += "_nbg";
        }
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_relexecuterecord"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * For each row dimension, collects the member id stored in the JSON column of every selected
     * row and replaces that dimension's range. Example: selected rows holding Account ids 11 and
     * 12 give Account:[11, 12]; two rows with the same member add it twice.
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
        List<Dimension> rowDimensions = this.getSchemeDimension().getRowDimensions();
        for (Dimension dimension : rowDimensions) {
            String number = dimension.getNumber();
            List<Long> memberIds = new ArrayList<>();
            for(int row : selectRows) {
                DynamicObject rowEntry = this.getModel().getEntryRowEntity("entryentity1", row);
                String key = "entryentity_" + number.toLowerCase();
                DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
                // Rows whose type lacks the column are skipped, so a dimension with no such column
                // ends with an empty list.
                if(properties == null || !properties.containsKey(key)) {
                    continue;
                }
                // A null cell leaves id 0, which isNotEmptyLong rejects.
                Long memberId = 0L;
                String memberJson = rowEntry.getString(key);
                if(memberJson != null) {
                    Map<String,Object> map = SerializationUtils.fromJsonString(memberJson, Map.class);
                    memberId = IDUtils.toLong(map.get("id"));
                }
                if(IDUtils.isNotEmptyLong(memberId)) {
                    memberIds.add(memberId);
                }
            }
            queryDimRange.put(number, memberIds);
        }
    }
	
	/**
	 * Reads every panel control into dimension number to id list. Multi-select fields with no
	 * selection give an empty list, single-select fields give one id, and empty single fields add
	 * no entry.
	 */
	private Map<String, List<Long>> getQueryDimRange() {
		Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
		Map<String, String> queryParam = dimKeyMap.get("queryParam");
		Map<String, List<Long>> queryInfo = new HashMap<>(16);
		for (Map.Entry<String, String> param : queryParam.entrySet()) {
			String controlKey = param.getKey();
			String dimKey = param.getValue();
			Object value = getModel().getValue(controlKey);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
				// An empty list is kept so a saved scheme records that the dimension was cleared.
				if (dimMembers.size() == 0) {
					queryInfo.put(dimKey, new ArrayList<>());
					continue;
				}
				List<Long> dimMemberNums = dimMembers.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
				queryInfo.put(dimKey, dimMemberNums);
			} else if (value instanceof DynamicObject) {
				DynamicObject dimMember = (DynamicObject) value;
				queryInfo.put(dimKey, Collections.singletonList(dimMember.getLong("id")));
			}
		}
		return queryInfo;
	}

	/**
	 * Converts all amount cells from the stored unit to the new one using worker threads, then
	 * refreshes the grid. A null or unchanged unit does nothing. Example: unit 0 to 4 gives
	 * unitChange -4; the workers get that difference and the column maps to decide which cells to
	 * scale.
	 */
	private void updateCurEntryEntityData(String unit) {
		if(unit == null) {
			return;
		}
		int toUnit = Integer.parseInt(unit);
		int curUnit = getUnit();
		// Unchanged unit means no loading indicator and no thread work.
		if(toUnit == curUnit) {
			return;
		}
		// 遍历整个表格，根据原有的单位，转换为新的单位
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ExecuteAnalyseReportPlugin_28", "epm-eb-formplugin", new Object[0])));
		Map<String, String> colKeys = this.getCurColKeyMap();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Map<Long, SchemeColSetting> colSettingMap = getSchemeColSettingMap();
		int rowCount = this.getModel().getEntryRowCount("entryentity1");
		// Difference passed to the workers; positive when moving to a smaller unit.
		int unitChange = curUnit - toUnit;
		//5000一步
		int groupSize = rowCount / threadExecute;
		// Example: 0 rows gives groupSize -1, latch 0 and an immediate return from await.
		int retainSize = rowCount % threadExecute;
		if(retainSize == 0) {
			groupSize -= 1;
		}
		// One count per group; each worker group is expected to count down once.
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		ExecAnalyseThreadService.getInstance()
				.createUpdateRowUnitProcessThread(getView(), countDownLatch, modelCacheHelper, colKeys,
											colSettingMap, unitChange, rowCount, groupSize, threadExecute);
		boolean isNotTimeOut;
		// Waits at most ten minutes; a timeout is only logged and the grid is refreshed with
		// whatever was converted.
		try {
			isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		} finally {
			this.getView().hideLoading();
		}
		// After a timeout, rows not yet converted keep the old unit while the new unit is still
		// stored by the caller.
		if(!isNotTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
		}
		// 缓存数据、更新视图
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity1");
		// The entry cache and view are refreshed from the model after the workers have written
		// their values.
		this.getModel().updateEntryCache(entity);
		this.getView().updateView("entryentity1");
	}

	/**
	 * Compares via double, so 0, 0.00 and -0 all count as zero.
	 */
	private boolean isBigDecimalZero(BigDecimal fieldValue) {
		// 判断是否为0
		return BigDecimal.ZERO.doubleValue() == fieldValue.doubleValue();
	}

	/**
	 * Scheme column settings keyed by id; Collectors.toMap throws IllegalStateException on
	 * duplicate ids.
	 */
	private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
		List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
		return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
	}

	/**
	 * Rewrites every row-dimension text cell for the new member display type using worker threads.
	 * Returns false when the type is unknown or unchanged, so the caller skips storing it; true
	 * after the grid is refreshed.
	 */
	private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
		if(showType == null) {
			return false;
		}
		MemberShowType curShowType = getShowType();
		// Reading the current type before the workers run lets them translate from the old display
		// text.
		if(showType == curShowType) {
			return false;
		}
		// 成员展示被修改时，通过线程任务重新设置维度成员
		List<String> rowDimKeys = getRowDimControlKeys();
		// 单据行总数量
		int rowCount = this.getModel().getEntryRowCount("entryentity1");

		// 开启线程任务
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ExecuteAnalyseReportPlugin_28", "epm-eb-formplugin", new Object[0])));
		// Same grouping as updateCurEntryEntityData: groups of 5000 rows, one latch count per
		// group.
		int groupSize = rowCount / threadExecute;
		int retainSize = rowCount % threadExecute;
		if(retainSize == 0) {
			groupSize -= 1;
		}
		// A ten-minute wait follows; a timeout is logged and the method still reports success.
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		ExecAnalyseThreadService.getInstance()
				.createUpdateRowShowTypeProcessThread(getView(), countDownLatch, rowDimKeys,
								curShowType, showType,
								rowCount, groupSize, threadExecute);
		boolean notTimeOut;
		try {
			notTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		} finally {
			this.getView().hideLoading();
		}
		if(!notTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
		}
		// 缓存数据、更新视图
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity1");
		this.getModel().updateEntryCache(entity);
		this.getView().updateView("entryentity1");
		// The caller stores the new type and rebuilds columns only after this returns true.
		return true;
	}

	/**
	 * Panel control keys from "queryParam", in a new set the caller may extend with the range
	 * keys.
	 */
	private Set<String> getAllF7Keys() {
		Set<String> allF7Keys = new HashSet<>(16);
		Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
		Map<String, String> queryParam = dimKeyMap.get("queryParam");
		allF7Keys.addAll(queryParam.keySet());
		return allF7Keys;
	}

	/**
	 * Search pipeline: validate access, read permitted selections, cache them, add cumulative
	 * periods, clear cached analysis data, rebuild columns, reduce each row dimension to topmost
	 * members, query, build row keys and fill the grid, then reset the breadcrumb. The order
	 * matters: the column map must be rebuilt before it is read for the query.
	 */
	@Override
	public void search(SearchEvent evt) {
		if(!this.check(null)) {
			return;
		}
		List<String> errDimInput = new ArrayList<>(16);
		// Each dimension with an empty, root or unpermitted selection is named in errDimInput
		// instead of being queried.
		Map<String, List<String>> queryParam = getQueryDimRange(errDimInput);
		// Any invalid dimension stops the search and lists them all.
		if(errDimInput.size() != 0) {
			this.getView().showTipNotification(ResManager.loadResFormat("维度[%1]不能为空或含有根成员或成员无权，请重新选择",
									"ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", new Object[]{String.join("]、[", errDimInput)}));
			return;
		}
		// Cached before the total periods are added, so it keeps just the user's selection.
		this.cacheInitQueryDimRange(queryParam);
		// 获取期间值
		Set<String> amountPeriods = this.getAmountPeriods();
		// 添加期间值查询维度
		this.addAmountPeriodRange(queryParam, amountPeriods);
		// 清除执行分析缓存数据
		this.clearCacheAnalyseData();
		// 更新可显示列
		this.updateGridColumns();
		// 行维度成员父子只保留一个
		List<List<String>> dimMembers = this.updateRowDims(queryParam);
		// Cached after parents were kept, so later drill-downs start from the same query.
		this.cacheQueryParam(queryParam);
		this.cacheInitDimMembers(dimMembers);
		// getCurColKeyMap is read after updateGridColumns so the query sees the columns now shown;
		// true applies the row limit.
		Map<String, Map<String, Object>> analyseDataMap = this.getAnalyseDataMap(queryParam, amountPeriods, this.getCurColKeyMap(), true);
		// 缓存并初始化行数据
		List<String> initRows = this.getInitRows(dimMembers);
		// These row keys feed load more, the empty-row toggles and the root crumb.
		this.cacheInitRows(initRows);
		// clearAll true replaces all previous rows.
		this.initRows(analyseDataMap, null, null, initRows, true);
		// 更新路径
		this.updateDefaultPathPanel();
	}

	/**
	 * Queries the analysis service with the given members, total periods and columns and converts
	 * the result to row-keyed maps.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> getAnalyseDataMap(Map<String, List<String>> queryParam, Set<String> amountPeriods, Map<String, String> colKeys, boolean limitQuery) {
		// 获取查询结果
		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		SchemeDimension schemeDimension = this.getSchemeDimension();
		// Local row limit: 10000 when limited, 0 when the caller asked for an unlimited query.
		int maxShowRow = 10000;
		if(!limitQuery) {
			maxShowRow = 0;
		}
		List<Map<String, Object>> analyseData = null;
		try {
			analyseData = instance.getAnalyseData(queryParam, schemeDimension, amountPeriods, colKeys, getModelId(),
					getDataSetId(), getSchemeId(), maxShowRow);
		} catch (Exception ex) {
			String errMessage = ex.getMessage();
			// An OLAP error whose message ends with "#ComputingContext100" is reported as a
			// too-large data range; other errors keep their own message.
			if(ex instanceof OlapServerRuntimeException && errMessage != null && errMessage.endsWith("#ComputingContext100")) {
				errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[0]);
			}
			throw new KDBizException(errMessage);
		}
		// 转化为带层次结构的Map
		return instance.convertMap(analyseData, schemeDimension, colKeys);
	}

	/**
	 * Stores the period numbers used for the cumulative total under "amountPeriods".
	 */
	private void cacheAmountPeriods(Set<String> amountPeriods) {
		this.getPageCache().put("amountPeriods", SerializationUtils.toJsonString(amountPeriods));
	}

	/**
	 * Same check as checkViewPerm but for the search item: returns false and shows an error when
	 * the user has neither the item right nor root permission.
	 */
	private boolean checkSearchPerm() {
		Long userId = this.getUserId();
		Long modelId = this.getModelId();
		int is = this.checkItemPermission(userId, modelId,
				AppMetadataCache.getAppInfo(getBizAppId()).getId(),
				this.getView().getEntityId(), "1=XLXWBPQB4O");
		// Root permission on the model again overrides a missing item right.
		if(is == 0) {
			if(MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
				return true;
			}
			this.getView().showErrorNotification(ResManager.loadKDString("您没有预算执行分析的搜索权限！",
					"ExecuteAnalyseReportPlugin_10", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Stores the searched ranges, before periods were added, under "initQueryRange".
	 */
	private void cacheInitQueryDimRange(Map<String, List<String>> queryParam) {
		this.getPageCache().put("initQueryRange", SerializationUtils.toJsonString(queryParam));
	}

	/**
	 * Crumbs are Java-serialized in Base64; an empty list means no search has run.
	 */
	private List<PathItem> getPathItems() {
		String pathItems = this.getPageCache().get("pathItems");
		if(pathItems != null) {
			return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
		}
		return new ArrayList<>(16);
	}

	private void cachePathItems(List<PathItem> pathItems) {
		this.getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
	}

	/**
	 * Resets the path to its single default crumb and redraws it.
	 */
	private void updateDefaultPathPanel() {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		List<PathItem> pathItems = new ArrayList<>(16);
		pathItems.add(instance.createDefaultPathItem());
		this.cachePathItems(pathItems);
		this.refreshPathPanel(pathItems);
	}

	/**
	 * Appends a crumb for an expanded member. With no path yet only the default crumb is added;
	 * expanding the member already at the end of the path changes nothing.
	 */
	private void updatePathPanel(Member member, String dimKey, Map<String, String> dimMemberMap, String controlKey) {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		List<PathItem> pathItems = this.getPathItems();
		int size = pathItems.size();
		// An empty path can occur when expanding before any search has cached crumbs.
		if(size == 0) {
			pathItems.add(instance.createDefaultPathItem());
		} else {
			String number = member.getNumber();
			PathItem lastPathItem = pathItems.get(size - 1);
			// Comparing against the last crumb avoids duplicates from collapsing and re-expanding
			// the same member.
			if(instance.isPathItemEquals(lastPathItem, number, size - 1)) {
				return;
			}
			pathItems.add(instance.createPathItem(member, dimKey, dimMemberMap, controlKey, size));
		}
		this.cachePathItems(pathItems);
		this.refreshPathPanel(pathItems);
	}

	/**
	 * Regenerates the path panel as labels: every crumb but the last is clickable and blue, and
	 * each crumb after the first is preceded by a ">>" label. Example: [root, A, A1] gives root,
	 * >>, A, >>, A1 with root and A clickable.
	 */
	private void refreshPathPanel(List<PathItem> pathItems) {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("pathpanel");
		flexPanelAp.setId("pathpanel");
		int size = pathItems.size();
		for(int i = 0; i < size; i++) {
			PathItem pathItem = pathItems.get(i);
			LabelAp labelAp = new LabelAp();
			labelAp.setKey(pathItem.getKey());
			labelAp.setName(new LocaleString(pathItem.getName()));
			// The last crumb is the current view, so clicking it would be a no-op.
			if(i != size - 1) {
				labelAp.setClickable(true);
				labelAp.setForeColor("blue");
			}
			// Separator keys add "_sign" to the crumb key so they never collide with crumb labels.
			if (i != 0) {
				LabelAp labelSignAp = new LabelAp();
				labelSignAp.setName(new LocaleString(">>"));
				labelSignAp.setKey(labelAp.getKey() + "_sign");
				flexPanelAp.getItems().add(labelSignAp);
			}
			flexPanelAp.getItems().add(labelAp);
		}
		this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
	}

	/**
	 * Stores the row keys built by the last search as "curRows".
	 */
	private void cacheInitRows(List<String> initRows) {
		this.getPageCache().put("curRows", SerializationUtils.toJsonString(initRows));
	}

	/**
	 * Returns the last search's row keys, or an empty list before any search.
	 */
	private List<String> getCurInitRows() {
		String curRows = this.getPageCache().get("curRows");
		if(curRows == null) {
			return new ArrayList<>(16);
		}
		return (List<String>) SerializationUtils.fromJsonString(curRows, List.class);
	}

	/**
	 * Stores the per-row-dimension member lists built by search.
	 */
	private void cacheInitDimMembers(List<List<String>> dimMembers) {
		this.getPageCache().put("initDimMembers", SerializationUtils.toJsonString(dimMembers));
	}

	private List<List<String>> getInitDimMembers() {
		String curQueryParam = this.getPageCache().get("initDimMembers");
		if(curQueryParam != null) {
			return (List<List<String>>) SerializationUtils.fromJsonString(curQueryParam, List.class);
		}
		return new ArrayList<>(16);
	}

	/**
	 * Stores the query members of the last search; initRows and loadMoreRows copy and modify it
	 * locally.
	 */
	private void cacheQueryParam(Map<String, List<String>> queryParam) {
		this.getPageCache().put("curQueryParam", SerializationUtils.toJsonString(queryParam));
	}

	private Map<String, List<String>> getCurQueryParam() {
		String curQueryParam = this.getPageCache().get("curQueryParam");
		if(curQueryParam != null) {
			return (Map<String, List<String>>) SerializationUtils.fromJsonString(curQueryParam, Map.class);
		}
		return new HashMap<>(16);
	}

	/**
	 * Removes cached child data and paging state, so a new search does not resume an old page.
	 */
	private void clearCacheAnalyseData() {
		this.getPageCache().remove("analyseExpandData");
		this.getPageCache().remove("nextPageStartRow");
		this.getPageCache().remove("showEmptyPageIndex");
	}
	
	/**
	 * Returns the data cached by earlier fills, keyed by row, or an empty map.
	 */
	private Map<String, Map<String, Object>> getAnalyseExpandDataMap() {
		String analyseDataJson = this.getPageCache().get("analyseExpandData");
		if(StringUtils.isNotEmpty(analyseDataJson)) {
			return (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(analyseDataJson, Map.class);
		}
		return new HashMap<>(16);
	}

	private void cacheAnalyseExpandDataMap(Map<String, Map<String, Object>> analyseExpandData) {
		this.getPageCache().put("analyseExpandData", SerializationUtils.toJsonString(analyseExpandData));
	}
	
	/**
	 * Reduces every row dimension's selected members to those not under another selected member,
	 * writes the reduced lists back into queryParam and returns them in row-dimension order for
	 * row-key building.
	 */
	private List<List<String>> updateRowDims(Map<String, List<String>> queryParam) {
		List<List<String>> dimMembers = new ArrayList<>(16);
		List<Dimension> rowDimensions = this.getSchemeDimension().getRowDimensions();
		//  父子只保留一个
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		// Each row dimension must be present in queryParam, which getQueryDimRange guarantees
		// after a successful validation.
		rowDimensions.forEach(e -> {
			String number = e.getNumber();
			List<String> options = queryParam.get(number);
			List<String> queryNumbers = this.retainParents(options, number, modelCacheHelper);
			// A copy is stored so queryParam and the returned lists do not share a list object.
			queryParam.put(number, new ArrayList<>(queryNumbers));
			dimMembers.add(queryNumbers);
		});
		return dimMembers;
	}
	
	/**
	 * Keeps members whose long number is not below another kept member, replacing kept children
	 * when their parent arrives. Example: "Root!X!Y" then "Root!X" ends with only X; "Root!X" then
	 * "Root!X!Y" also keeps only X. Output follows the order the survivors were added.
	 */
	private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
		List<String> dimNumbers = new ArrayList<>(16);
		Map<String, String> numberMap = new HashMap<>(16);
		// Long numbers hold the ancestor path separated by "!", which checkLongNumberContain
		// relies on.
		for(String option : options) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, option);
			String memberLongNumber = member.getLongNumber();
			if(containParent(dimNumbers, memberLongNumber)) {
				continue;
			}
			dimNumbers.add(memberLongNumber);
			numberMap.put(memberLongNumber, member.getNumber());
		}
		// Converts kept long numbers back to plain member numbers.
		return dimNumbers.stream().map(e -> numberMap.get(e)).collect(Collectors.toList());
	}

	/**
	 * Returns true when number equals or lies under a kept entry; otherwise removes kept entries
	 * that lie under number and returns false, telling the caller to add it.
	 */
	private boolean containParent(List<String> dimNumbers, String number) {
		List<String> toRemoveMembers = new ArrayList<>(16);
		for (String dimNumber : dimNumbers) {
			if(dimNumber.equals(number)) {
				// same number, skip add
				return true;
			} else if(this.checkLongNumberContain(number, dimNumber)) {
				// child, skip add
				return true;
			} else if(this.checkLongNumberContain(dimNumber, number)) {
				// Removal is deferred until after the loop so the list is not changed while
				// iterating.
				toRemoveMembers.add(dimNumber);
			}
		}
		// Several kept children of the same new parent are all removed.
		toRemoveMembers.forEach(dimNumbers::remove);
		return false;
	}

	/**
	 * True when compareFrom is compareTo followed by "!" and more, that is, a descendant by long
	 * number. Example: "Root!X!Y" against "Root!X" leaves "!Y", so true.
	 */
	private boolean checkLongNumberContain(String compareFrom, String compareTo) {
		if(compareFrom.contains(compareTo)) {
			// replace removes every occurrence of compareTo, not just the leading one.
			String replace = compareFrom.replace(compareTo, "");
			return replace.startsWith("!");
		}
		return false;
	}

	private List<String> getInitRows(List<List<String>> dimMembers) {
		List<String> initRows = new ArrayList<>(16);
		// ExecuteAnalyseUtil.addDimRange builds the row keys from the per-dimension member lists,
		// starting at dimension index 0 with an empty prefix.
		ExecuteAnalyseUtil.getInstance().addDimRange(initRows, dimMembers, new ArrayList<>(16), 0);
		return initRows;
	}

	/**
	 * 初始化行
	 */
	private void initRows(Map<String, Map<String, Object>> analyseDataMap, Object memberObject,
	                      Map<String, String> rowDimValueMap, List<String> initRows, Boolean clearAll) {
		// Central grid fill. With no data map but a value map, it works out the expanded dimension
		// and member, fixes the other row dimensions to single values and, if cached data lacks
		// some rows, queries the children. Each row key then becomes a grid row, stopping at 10000
		// with a next-page marker. Amounts are scaled by the unit, all-empty rows skipped unless
		// shown, and rows written by worker threads.
		if (clearAll) {
			// 清空已有分录数据
			this.getModel().deleteEntryData("entryentity1");
		}
		// Current column map translates data keys to numbers and control keys to dimension
		// numbers.
		Map<String, String> colKey = this.getCurColKeyMap();
		List<String> rowDimControlKeys = this.getRowDimControlKeys();

		Long modelId = this.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		long dataSetId = this.getDataSetId();
		ExecuteAnalyseUtil analyseInstance = ExecuteAnalyseUtil.getInstance();
		long bizModelId = analyseInstance.getBizModelId(dataSetId);
		// Data cached by earlier fills lets collapse and reset rebuild rows without a query.
		Map<String, Map<String, Object>> analyseExpandDataMap = this.getAnalyseExpandDataMap();
		Map<String, List<String>> curQueryParam = this.getCurQueryParam();

		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		boolean showEmpty = this.isShowEmpty();
		String dimKey = null;
		String memberKey = null;
		String memberNumber = null;
		Map<String, Map<String, DynamicObject>> memberDetails = new HashMap<>(16);
		// Expansion, crumb and drilled load-more calls reach this branch; reset and search calls
		// do not.
		if (analyseDataMap == null && rowDimValueMap != null) {
			// Cell expansion passes the cache member itself.
			if (memberObject instanceof kd.epm.eb.common.cache.impl.Member) {
				kd.epm.eb.common.cache.impl.Member expandMember = (kd.epm.eb.common.cache.impl.Member) memberObject;
				dimKey = expandMember.getDimension().getNumber();
				memberNumber = expandMember.getNumber();
			} else if (memberObject instanceof PathItem) {
				PathItem memberItem = (PathItem) memberObject;
				dimKey = memberItem.getDimKey();
				// A non-empty map from loadMoreRows carries the member to resume from.
				if (rowDimValueMap.size() != 0) {
					memberKey = rowDimValueMap.get(dimKey);
				}
				// From here on the map is the crumb's own, keyed by control key.
				rowDimValueMap = memberItem.getDimMemberMap();
				memberNumber = rowDimValueMap.get(memberItem.getControlKey());
			}
			// Each fixed row dimension is narrowed to its single value; the change stays local and
			// is not re-cached.
			rowDimValueMap.forEach((key, value) -> curQueryParam.put(colKey.get(key), Collections.singletonList(value)));
			// Member details are loaded only for full redraws; appended pages rely on the details
			// fetched for the children below.
			if (clearAll) {
				this.fillRowMemberDetail(memberDetails, curQueryParam);
			}
			// A collapse passes no member, so no child query runs.
			if (StringUtils.isNotEmpty(dimKey) && StringUtils.isNotEmpty(memberNumber)) {
				// The dimension's view decides how children are listed in getDirectSortMember.
				Long viewId = analyseInstance.getViewIdByDim(dimKey, bizModelId);
				// 按顺序获取当前成员的直接下级成员
				List<DynamicObject> members = this.getDirectSortMember(memberDetails, modelCacheHelper, dimKey,
						memberNumber, viewId);
				// 已展开的数据未包含全部初始行时重新查询
				if (!analyseExpandDataMap.keySet().containsAll(initRows)) {
					// Child numbers to query, in listed order.
					List<String> memberList = new ArrayList<>(16);
					int startIndex = 0;
					int querySize = members.size();
					// With empty rows shown, children are queried a page at a time.
					if (showEmpty) {
						// 显示空行时按页查询，每页10000个成员
						int emptyPageIndex = this.getEmptyPageIndex();
						// Example: page 0 queries indexes 0 to 9998; page 1 starts at 9999 and
						// stops before 19999.
						if (emptyPageIndex == 0) {
							startIndex = emptyPageIndex * maxShowRow;
						} else {
							startIndex = emptyPageIndex * maxShowRow - 1;
						}
						// querySize is capped at the page end so later pages stay in later calls.
						int endIndex = (emptyPageIndex + 1) * maxShowRow - 1;
						if (querySize > endIndex) {
							querySize = endIndex;
						}
					}
					// A resume member means a drilled load-more call.
					boolean isSplitQuery = false;
					if (StringUtils.isNotEmpty(memberKey)) {
						isSplitQuery = true;
					}
					boolean isStartSplit = false;
					for (int i = startIndex; i < querySize; i++) {
						DynamicObject member = members.get(i);
						// When empty rows are hidden, paging resumes by skipping children before
						// memberKey instead of by page index.
						if (!showEmpty && isSplitQuery) {
							String number = member.getString("number");
							if (isStartSplit) {
								memberList.add(number);
							} else {
								if (number.equals(memberKey)) {
									isStartSplit = true;
									memberList.add(number);
								}
							}
						} else {
							memberList.add(member.getString("number"));
						}
					}
					// The expanded dimension is queried only for the chosen children.
					curQueryParam.put(dimKey, memberList);
					// Row limit applies to child queries too.
					analyseDataMap = this.getAnalyseDataMap(curQueryParam, this.getAmountPeriods(), colKey, true);
				}
			}
		} else {
			// Search, reset and root-crumb paths load details for every row-dimension member in
			// the cached query.
			this.fillRowMemberDetail(memberDetails, curQueryParam);
		}

		// Collected first so all rows can be created in one batch.
		List<Map<String, Object>> insertEntryValues = new ArrayList<>(16);
		// Row keys are processed in order, so the cap always cuts at the same place.
		for (String initRow : initRows) {
			// Reaching the cap stores this row as the next start and ends the loop.
			if (insertEntryValues.size() == maxShowRow) {
				this.getPageCache().put("nextPageStartRow", initRow);
				if (showEmpty) {
					this.increaseEmptyPageIndex();
				}
				if (clearAll) {
					this.getView().showTipNotification(
							ResManager.loadResFormat("加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看", "ExecuteAnalyseReportPlugin_29",
									"epm-eb-formplugin", new Object[] { Integer.valueOf(maxShowRow) }));
				}
				break;
			}
			// The service finds the row's data in the fresh map or the cached expansion data; null
			// means no data.
			Map<String, Object> entryRow = instance.getAnalyseEntryRow(analyseDataMap, analyseExpandDataMap, initRow);
			// 不显示空行时跳过全空的行
			if (!showEmpty) {
				// With empty rows hidden, rows whose data columns are all empty are dropped and do
				// not count toward the cap.
				if (instance.isAllColEmpty(entryRow, colKey, modelCacheHelper)) {
					continue;
				}
			}
			Map<String, Object> insertEntryValue = new HashMap<>(16);
			// Rows with data take their dimension members from the data itself.
			if (entryRow != null) {
				for (Map.Entry<String, Object> entry : entryRow.entrySet()) {
					String rowKey = entry.getKey();
					Object rowValue = entry.getValue();
					String realKey = colKey.get(rowKey);
					if (StringUtils.isEmpty(realKey)) {
						continue;
					}
					// Dimension columns get member JSON plus display text instead of a number.
					if (instance.isDimensionCol(realKey, modelCacheHelper)) {
						this.fillDimInfoValues(memberDetails, insertEntryValue, modelCacheHelper, dimKey, realKey,
								memberNumber, rowKey, rowValue.toString());
						continue;
					}
					// 金额列按单位换算
					if (rowKey.startsWith("entryentity")) {
						// 是否为预制类型单元格
						AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
						// Unit 0 writes amounts unchanged.
						int unit = this.getUnit();
						// Integer results are turned into decimals so division below applies.
						if (rowValue instanceof Integer) {
							rowValue = ConvertUtils.toDecimal(rowValue);
						}
						// 需要转化单位，且预制类型单元格不为预算执行率,不为方案公式里所配置的比率列
						if (unit != 0 && AnalysePreColType.BUD_ACT_RATE != preColType
								&& (preColType != null
										|| !analyseInstance.isRateFormula(realKey, this.getSchemeColSettingMap()))) {
							// Non-zero decimals are divided by ten to the unit with six decimals,
							// rounding half up. Example: 123456.78 with unit 4 gives 12.345678.
							// Zero or non-decimal values are not written when a unit applies.
							if (rowValue instanceof BigDecimal && !this.isBigDecimalZero((BigDecimal) rowValue)) {
								insertEntryValue.put(rowKey,
										((BigDecimal) rowValue).divide(BigDecimal.TEN.pow(unit), 6, BigDecimal.ROUND_HALF_UP));
							}
						} else {
							insertEntryValue.put(rowKey, rowValue);
						}
					}
				}
			} else {
				// 无数据的行只填充行维度成员
				String[] splitMembers = initRow.split("!");
				// Rows without data still show their row members, taken from the key's "!" parts.
				for (int i = 0; i < rowDimControlKeys.size(); i++) {
					String rowKey = rowDimControlKeys.get(i);
					String rowValue = splitMembers[i];
					String realKey = colKey.get(rowKey);
					if (StringUtils.isNotEmpty(realKey)) {
						this.fillDimInfoValues(memberDetails, insertEntryValue, modelCacheHelper, dimKey, realKey,
								memberNumber, rowKey, rowValue);
					}
				}
			}
			// Rows with nothing to show are not added.
			if (insertEntryValue.size() != 0) {
				insertEntryValues.add(insertEntryValue);
			}
		}
		// Expansion data is written back after every fill so later calls can rebuild rows.
		this.cacheAnalyseExpandDataMap(analyseExpandDataMap);
		int insertSize = insertEntryValues.size();
		// Fewer rows than the cap means no further page, so paging state is cleared.
		if (insertSize != maxShowRow) {
			getPageCache().remove("nextPageStartRow");
			this.getPageCache().remove("showEmptyPageIndex");
		}
		// An appended page with no rows means everything was already shown.
		if (insertSize == 0) {
			if (!clearAll) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}
		// Rows are created first; worker threads then fill values into the returned indexes.
		int[] newEntryRows = this.getModel().batchCreateNewEntryRow("entryentity1", insertSize);
		// Same grouping as the unit change: one latch count per 5000-row group.
		int groupSize = insertSize / threadExecute;
		int retainSize = insertSize % threadExecute;
		if (retainSize == 0) {
			groupSize -= 1;
		}
		// 按照5000条做分组
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		// Workers receive the values, the target indexes and the group size.
		ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(this.getView(), insertEntryValues,
		        countDownLatch, newEntryRows, groupSize, threadExecute);
		// Stays true when await is not reached; set from the await result otherwise.
		boolean isNotTimeOut = true;
		try {
			// 同步，10分钟超时
			isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		}
		// A timeout is only logged; rows already created may stay partly empty.
		if (!isNotTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
		}
	}

	/**
	 * Moves the show-empty paging to the next 10000-member page.
	 */
	private void increaseEmptyPageIndex() {
		int index = this.getEmptyPageIndex();
		index++;
		this.getPageCache().put("showEmptyPageIndex", String.valueOf(index));
	}

	/**
	 * Page index for show-empty paging, 0 when not set.
	 */
	private int getEmptyPageIndex() {
		int index = 0;
		String pageIndex = this.getPageCache().get("showEmptyPageIndex");
		if (StringUtils.isNotEmpty(pageIndex)) {
			index = Integer.parseInt(pageIndex);
		}
		return index;
	}

	/**
	 * Writes a row-dimension cell pair: JSON {id, name, number} in the column and display text in
	 * its "_text" column. Details loaded from the database are preferred; otherwise the model
	 * cache is used, and a member found in neither leaves both cells unset.
	 */
	private void fillDimInfoValues(Map<String, Map<String, DynamicObject>> memberDetails,
			Map<String, Object> insertEntryValue, IModelCacheHelper modelCacheHelper, String dimKey, String realKey,
			String memberNumber, String rowKey, String rowValue) {
		boolean isDynamic = false;
		// Details are keyed by dimension number, then by member number.
		Map<String, DynamicObject> detailMemberMap = memberDetails.get(realKey);
		if (detailMemberMap != null) {
			DynamicObject detailMember = detailMemberMap.get(rowValue);
			if (detailMember != null) {
				Map<String, Object> memberInfoMap = new HashMap<>(16);
				memberInfoMap.put("id", detailMember.getLong("id"));
				memberInfoMap.put("name", detailMember.getString("name"));
				memberInfoMap.put("number", detailMember.getString("number"));
				insertEntryValue.put(rowKey, SerializationUtils.toJsonString(memberInfoMap));
				insertEntryValue.put(rowKey + "_text",
						this.getDimMemberShowValue(detailMember, dimKey, realKey, memberNumber));
				isDynamic = true;
			}
		}
		// Fallback to the cache covers members not loaded by the detail queries.
		if (!isDynamic) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(realKey, rowValue);
			if (member != null) {
				Map<String, Object> memberInfoMap = new HashMap<>(16);
				memberInfoMap.put("id", member.getId());
				memberInfoMap.put("name", member.getName());
				memberInfoMap.put("number", member.getNumber());
				insertEntryValue.put(rowKey, SerializationUtils.toJsonString(memberInfoMap));
				insertEntryValue.put(rowKey + "_text",
						this.getDimMemberShowValue(member, dimKey, realKey, memberNumber));
			}
		}
	}

	/**
	 * 按顺序获取成员的直接下级成员
	 */
	private List<DynamicObject> getDirectSortMember(Map<String, Map<String, DynamicObject>> memberDetails,
			IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber, Long viewId) {
		// Returns the direct children of a member with id, number, name and isleaf, and records
		// them in memberDetails under the dimension. Non-basic views read children from the view
		// member table by sequence; basic views read the dimension tree by parent number and skip
		// members added by analysis views. Names are then loaded in the request language.
		Long modelId = this.getModelId();
		List<Long> memberIds = new ArrayList<>(16);
		// Dimensions not in SysDimensionEnum use the user-defined member tree and its structure
		// table.
		SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
		String memberModel;
		String treeTable;
		if (dimensionEnum == null) {
			memberModel = "epm_userdefinedmembertree";
			treeTable = "t_eb_structofdefined";
		} else {
			memberModel = dimensionEnum.getMemberTreemodel();
			treeTable = dimensionEnum.getMemberTreetable();
		}
		// View id 0, a missing view or any source other than "0" is treated as basic.
		boolean isBasicView = this.isBasicView(viewId);
		if (!isBasicView) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberNumber);
			Long id = member.getId();
			// Children are rows whose parent row holds this member in this model and view, ordered
			// by fdseq.
			final String sql = "select fdseq, fmemberid from t_eb_viewmember where fparentid in (select fid from t_eb_viewmember where fmemberid = %s and fmodelid = %s and fviewid = %s) order by fdseq asc";
			try (DataSet ds = DB.queryDataSet("queryViewMemberIds", DBRoute.of("epm"), String.format(sql, id, modelId, viewId))) {
				Row row = null;
				while (ds.hasNext()) {
					row = ds.next();
					memberIds.add(row.getLong("fmemberid"));
				}
			}
		} else {
			// Basic view: children are members whose parent number matches, in dseq order.
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("parent.number", "=", memberNumber);
			DynamicObjectCollection memberIdDynamics = QueryServiceHelper.query(memberModel, "id, membersource",
					new QFilter[] { qFilter }, "dseq asc");
			for (DynamicObject memberIdDynamic : memberIdDynamics) {
				String memberSource = memberIdDynamic.getString("membersource");
				// Members whose source is the analysis view are left out of the basic tree.
				if (MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(memberSource)) {
					continue;
				}
				memberIds.add(memberIdDynamic.getLong("id"));
			}
		}
		// Detail map for this dimension is created on first use and shared with fillDimInfoValues.
		Map<String, DynamicObject> detailMember = memberDetails.computeIfAbsent(dimKey, k -> new HashMap<>(16));
		List<DynamicObject> directSortMember = new ArrayList<>(16);
		// No children means no detail query and an empty list.
		if (memberIds.isEmpty()) {
			return directSortMember;
		}
		RequestContext requestContext = RequestContext.getOrCreate();
		String langTag = requestContext.getLang().toString();
		// Ordered by the tree table's fseq; the locale condition sits in the WHERE clause, so a
		// member is returned only when it has a name row for the request language.
		String getMemberSql = "select member.fid as fid, member.fnumber as fnumber, member.fisleaf as fisleaf, lan.fname as fname from %s member left join %s_l lan on member.fid = lan.fid where member.fid in %s and lan.flocaleid = '%s' order by member.fseq asc";
		String memberFilter = memberIds.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
		// Ids are joined into a parenthesised list, e.g. (11,12,13).
		try (DataSet ds = DB.queryDataSet("getMembers", DBRoute.of("epm"), String.format(getMemberSql,
				treeTable, treeTable, memberFilter, langTag))) {
			Row row = null;
			while (ds.hasNext()) {
				row = ds.next();
				DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberModel);
				member.set("id", row.getLong("fid"));
				String number = row.getString("fnumber");
				member.set("number", number);
				member.set("name", row.getString("fname"));
				member.set("isleaf", row.getBoolean("fisleaf"));
				directSortMember.add(member);
				detailMember.put(number, member);
			}
		}
		return directSortMember;
	}

	/**
	 * Decides whether children come from the dimension tree (true) or the view member table
	 * (false).
	 */
	private boolean isBasicView(Long viewId) {
		// Id 0 means the dimension uses no separate view.
		if (viewId == 0) {
			return true;
		}
		// Only the view's source field is loaded; a source of "0" selects the view member table.
		DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview", "source");
		if (view != null) {
			String source = view.getString("source");
			return !"0".equals(source);
		}
		return true;
	}

	/**
	 * Loads database details for every member of every row dimension in the given query, one map
	 * per dimension.
	 */
	private void fillRowMemberDetail(Map<String, Map<String, DynamicObject>> memberDetails,
			Map<String, List<String>> curQueryParam) {
		List<String> rowDimKeys = this.getRowDimKeys();
		for (String rowDimKey : rowDimKeys) {
			List<String> memberList = curQueryParam.get(rowDimKey);
			Map<String, DynamicObject> rowDimMemberMap = this.getRowDimMemberMap(rowDimKey, memberList);
			memberDetails.put(rowDimKey, rowDimMemberMap);
		}
	}

	/**
	 * Loads member records by number for one dimension in this model, keyed by number.
	 */
	private Map<String, DynamicObject> getRowDimMemberMap(String rowDimKey, List<String> memberList) {
		Map<String, DynamicObject> memberMap = new HashMap<>(16);
		SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(rowDimKey);
		String memberModel;
		// Non-system dimensions use the user-defined member tree entity.
		if (dimensionEnum == null) {
			memberModel = "epm_userdefinedmembertree";
		} else {
			memberModel = dimensionEnum.getMemberTreemodel();
		}
		// 按成员编码一次性查询
		QFilter qFilter = new QFilter("number", "in", memberList);
		// Number alone is not unique across models, hence the model filter.
		qFilter.and(new QFilter("model", "=", this.getModelId()));

		// Ids are fetched first so records can come from the cache by id.
		List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, memberModel, null);
		Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(idList.toArray(), memberModel);
		for (DynamicObject member : members.values()) {
			memberMap.put(member.getString("number"), member);
		}
		return memberMap;
	}

	/**
	 * Builds a dimension cell's display text. A non-leaf gets "-" when it is the expanded member,
	 * "  +" when it is a child in the expanded dimension, and "+" in other dimensions; leaves in
	 * the expanded dimension get a two-space indent. Example expanding A: "-A", child "  +A1",
	 * leaf "  A2".
	 */
	private String getDimMemberShowValue(Object object, String dimKey, String dimNumber, String memberNumber) {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		String value = instance.getMemberShowValue(object, this.getShowType());
		Member member = instance.convertToMember(object);
		// With no expanded dimension (a fresh search) every non-leaf shows "+".
		if (!member.isLeaf()) {
			String number = member.getNumber();
			if (dimNumber.equals(dimKey)) {
				if (number.equals(memberNumber)) {
					value = "-" + value;
				} else {
					value = "  +" + value;
				}
			} else {
				value = "+" + value;
			}
		} else if (dimNumber.equals(dimKey)) {
			value = "  " + value;
		}
		return value;
	}

	/**
	 * Row dimension numbers in scheme order; this order defines the "!" positions in row keys.
	 */
	private List<String> getRowDimKeys() {
		SchemeDimension schemeDimension = this.getSchemeDimension();
		List<kd.epm.eb.common.model.Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	/**
	 * JSON column keys of the row dimensions, in the same order as getRowDimKeys.
	 */
	private List<String> getRowDimControlKeys() {
		List<String> rowDimKeys = this.getRowDimKeys();
		Map<String, String> colKeys = this.getCurColKeyMap();
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys)).collect(Collectors.toList());
	}


    /**
     * 获取有权限的各维度成员编码
     *
     * @param errDimInput 无有效输入的维度集合
     * @return 返回维度-成员集合
     */
    private Map<String, List<String>> getQueryDimRange(List<String> errDimInput) {
        // Reads and validates every panel selection as member numbers. Empty selections, selected
        // roots of system dimensions other than Project, and selections without read permission
        // make the dimension an error; the first column dimension is capped at 100 permitted
        // members. Example: 150 permitted Account members as first column dimension keep the first
        // 100.
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        Map<String, List<String>> queryInfo = new HashMap<>(16);
        Long modelId = getModelId();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        Long bizModelId = instance.getBizModelId(getDataSetId());
        // The first column dimension is the one whose members become data columns, hence the cap.
        Dimension dimension = getSchemeDimension().getColDimensions().get(0);
        for (Map.Entry<String, String> param : queryParam.entrySet()) {
            String controlKey = param.getKey();
            String dimKey = param.getValue();
            // Project is treated like a custom dimension, so its root may be chosen.
            boolean isSysDim = true;
            SysDimensionEnum sysDimension =
                    SysDimensionEnum.getEnumByNumber(dimKey);
            if (sysDimension == null || sysDimension == SysDimensionEnum.Project) {
                isSysDim = false;
            }
            Object value = getModel().getValue(controlKey);
            // 获取维度权限集合
            Set<Long> permMemberIds =
                    DimMembPermHelper.getPermMembIds(dimKey, modelId, bizModelId, DataPermTypeEnum.READ, true);
            // Multi-select fields are row or column dimensions.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
                // 维度成员为空,或者选中为根,没有选择成员,不用判断权限
                if (dimMembers.size() == 0 ||
                        (isSysDim && containsRootMember(dimMembers, dimKey))) {
                    // One root in a system dimension rejects the whole selection.
                    errDimInput.add(dimKey);
                    continue;
                }
                List<String> dimMemberNums = new ArrayList<>(16);
                // Unpermitted members are silently dropped; the cap counts only permitted members.
                dimMembers.forEach(e -> {
                    if ((permMemberIds == null || permMemberIds.contains(e.getLong("fbasedataid.id"))) &&
                            !(dimKey.equals(dimension.getNumber()) && dimMemberNums.size() >= 100)) {
                        dimMemberNums.add(e.getString("fbasedataid.number"));
                    }
                });
                // All members unpermitted makes the dimension an error.
                if (dimMemberNums.size() == 0) {
                    errDimInput.add(dimKey);
                } else {
                    queryInfo.put(dimKey, dimMemberNums);
                }
            } else if (value instanceof DynamicObject) {
                // Single-select fields are page dimensions.
                DynamicObject dimMember = (DynamicObject) value;
                // A root of a system dimension or an unpermitted member is rejected.
                if (((isSysDim && dimKey.equals(dimMember.getString("number"))) ||
                        (permMemberIds != null && !permMemberIds.contains(dimMember.getLong("id"))))) {
                    errDimInput.add(dimKey);
                } else {
                    queryInfo.put(dimKey, Collections.singletonList(dimMember.getString("number")));
                }
            } else {
                errDimInput.add(dimKey);
            }
        }
        return queryInfo;
    }

    /**
     * A member whose number equals the dimension number is treated as its root.
     */
    private boolean containsRootMember(DynamicObjectCollection dimMembers, String dimKey) {
        for (DynamicObject dimMember : dimMembers) {
            String memberNumber = dimMember.getString("fbasedataid.number");
            if (dimKey.equals(memberNumber)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds the cumulative-total periods to the budget period members so their data is queried too;
     * the result list follows HashSet order.
     */
    private void addAmountPeriodRange(Map<String, List<String>> queryParam, Set<String> amountPeriod) {
        List<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriod);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(), new ArrayList<>(periods));
    }


    /**
     * Returns the period numbers summed for the total column when it is on: both endpoints
     * resolved to detail periods, plus every detail period strictly between them. Empty when the
     * total is off. Also caches the endpoints and the set.
     */
    private Set<String> getAmountPeriods() {
        Set<String> amountPeriod = new HashSet<>(16);
        Object amountRange = getModel().getValue("amountrange");
        // Total needs a period column dimension, a single-year selection and the flag set.
        if (showTotal() && Convert.toBool(amountRange, false)) {
            Object period_pre = getModel().getValue("range_pre");
            Object period_after = getModel().getValue("range_after");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            // A non-leaf start resolves to its smallest detail member and a non-leaf end to its
            // largest.
            String minNumber = getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
            String maxNumber = getMinOrMaxPeriodNumber(period_after, modelCacheHelper, false);
            if (minNumber == null || maxNumber == null) {
                throw new KDBizException(ResManager.loadKDString("累计数范围设置错误，请重新选择",
                        "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin"));
            }

            // Numbers compare as strings, so "FY2024.M03" after "FY2024.M01" passes and a reversed
            // range is rejected.
            if (minNumber.compareTo(maxNumber) > 0) {
                throw new KDBizException(ResManager.loadKDString("累计数范围设置错误，请重新选择",
                        "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin"));
            }
            amountPeriod.add(minNumber);
            amountPeriod.add(maxNumber);
            // Between-periods come only from the details of the scheme's configured period
            // members.
            amountPeriod.addAll(getBetweenPeriods(modelCacheHelper, minNumber, maxNumber));
            cacheTotal(period_pre, period_after);
            cacheAmountPeriods(amountPeriod);
        }
        return amountPeriod;
    }


    /**
     * Stores the two endpoint numbers under "periodRange"; both values must be member records.
     */
    private void cacheTotal(Object period_pre, Object period_after) {
        Map<String, String> periodRange = new HashMap<>(16);
        periodRange.put("period_pre", ((DynamicObject) period_pre).getString("number"));
        periodRange.put("period_after", ((DynamicObject) period_after).getString("number"));
        this.getPageCache().put("periodRange", SerializationUtils.toJsonString(periodRange));
    }


    /**
     * Resolves a total endpoint to a detail period number: a leaf returns its own number, a
     * non-leaf the smallest (isMin) or largest of its detail members. Null when it has no details,
     * which the caller reports as a range error.
     */
    private String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("累计数范围不能设置为空，请重新选择",
                    "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin"));
        }

        DynamicObject periodDynamic = (DynamicObject) period;
        boolean isLeaf = periodDynamic.getBoolean("isleaf");
        // A leaf period is already a detail.
        if (isLeaf) {
            return periodDynamic.getString("number");
        }

        // ALL_DETAIL lists the detail members below the given period.
        List<kd.epm.eb.common.cache.impl.Member> members =
                modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                        periodDynamic.getString("number"), RangeEnum.ALL_DETAIL.getIndex());
        String periodNumber = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            String number = member.getNumber();
            if (periodNumber == null) {
                periodNumber = number;
                continue;
            }
            // String comparison, so detail numbers must sort in period order.
            if (isMin && periodNumber.compareTo(number) > 0) {
                periodNumber = number;
            } else if (!isMin && periodNumber.compareTo(number) < 0) {
                periodNumber = number;
            }
        }

        return periodNumber;
    }

    /**
     * Collects detail period numbers strictly between min and max from the details of the scheme's
     * configured period members. Example: min "FY2024.M01" and max "FY2024.M04" add M02 and M03
     * when they appear among those details.
     */
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {
        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions(), schemeDimension.getRowDimensions());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取期间维度失败",
                    "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin"));
        }

        Set<String> periods = new HashSet<>(16);
        // Configured members of the period dimension, not the panel selection, bound the search.
        List<kd.epm.eb.common.model.Member> members = dimension.getMembers();
        members.forEach(e -> {
            List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), e.getNumber(),
                    RangeEnum.ALL_DETAIL.getIndex());
            // Strict bounds keep the endpoints out; getAmountPeriods adds them separately.
            detailMembers.stream().filter(k -> k.getNumber().compareTo(minNumber) > 0 && k.getNumber().compareTo(maxNumber) < 0)
                    .forEach(k -> periods.add(k.getNumber()));
        });
        return periods;
    }

    /**
     * 更新列头动态列
     */
    private void updateGridColumns() {
        // Rebuilds the grid columns for the current panel state, pushes them to the view and
        // re-caches the column map; search calls it before reading getCurColKeyMap.
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        // getEntryAp overwrites the "colKey" entry of the cached map in place.
        EntryAp entryAp = getEntryAp(dimKeyMap, getSchemeDimension(),
                schemeColSettings, null);
        ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, this.getView(), "entryentity1");
        // 刷新缓存
        cacheDimKeyToMap(null, dimKeyMap);
        // 设置部分分录字段不显示
        setEntryUnVisible();
    }

    /**
     * Opens the member selector for a panel or total-range field. Panel fields are limited to the
     * scheme's members in the dimension's view; range_pre may run from period 01 of range_after's
     * year up to range_after's largest detail; range_after is limited the same way by the period
     * selection's single-year maximum. Roots are selectable only in custom dimensions.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!check(null)) {
            event.setCancel(true);
            return;
        }

        // The field name is also its control key in "queryParam".
        String controlKey = event.getProperty().getName();
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        // 获取维度编码:业务建模模式
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false;
        boolean isAfterRange = false;
        // Range fields are not panel fields, so they map to the budget period dimension here.
        if (dimKey == null && (controlKey.equals("range_pre") || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
            if ("range_pre".equals(controlKey)) {
                // 累计开始
                isPreRange = true;
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }

        }

        long dataSetId = getDataSetId();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        Long bizModelId = instance.getBizModelId(dataSetId);

        // Fields that are neither panel nor range fields keep the default selector.
        if (dimKey == null) {
            return;
        }
        Object source = event.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) source;

        Long modelId = this.getModelId();

        // ListSelectedRow as the return type makes closedCallBack receive a
        // ListSelectedRowCollection.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dimKey), ListSelectedRow.class.getName());
        if (basedataEdit instanceof MulBasedataEdit) {
            f7Param.setMultiSelect(true);
        }
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dataSetId);

        // Roots stay hidden for system dimensions, matching the validation in getQueryDimRange.
        f7Param.setCanSelectRoot(false);
        // 不在系统维度中，即为扩展维度，可选根节点
        if (SysDimensionEnum.getEnumByNumber(dimKey) == null) {
            f7Param.setCanSelectRoot(true);
        }
        // Panel fields are restricted to the ids getViewDimMembers derives from the scheme.
        if (!isPreRange && !isAfterRange) {
            f7Param.setSelectRangeIds(getViewDimMembers(dimKey, bizModelId));
        } else {
            // Range fields are restricted by a number range instead of ids.
            QFilter rangeQFilter = null;
            if (isPreRange) {
                // 累计开始
                rangeQFilter = getPreRangeQFilter(afterRange, modelId);
            } else {
                // 累计结束

                String singleYearMaxMember = getSingleYearMaxMember();

                // A period selection spanning more than one year leaves no single-year maximum and
                // stops with an exception.
                if (singleYearMaxMember == null) {
                    throw new KDBizException("error");
                }
                rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId);
            }
            f7Param.addCustomCommFilter(rangeQFilter);
        }

        {
            List<QFilter> cusFilters = new ArrayList<>();
            // The special-member list from the page cache, when set, narrows the choices further.
            addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
        }

        NewF7Utils.openF7(event, f7Param);
    }

    /**
     * Adds a number filter for the dimension's special members; nothing is added when there is no
     * list for it.
     */
    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    /**
     * Special members per dimension from the page cache; null when absent or empty, which callers
     * read as no restriction.
     */
    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        Map<String, List<String>> specialMemberMap = (Map<String, List<String>>)
                SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);

        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }


    /**
     * Returns the ids currently selected in a panel field: all link ids for multi-select fields,
     * the single id otherwise, or an empty list.
     */
    private List<Object> getCurSelectMembers(String controlKey) {
        List<Object> memberIds = new ArrayList<>(16);
        Object value = getModel().getValue(controlKey);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection members = (DynamicObjectCollection) value;
            members.forEach(e -> memberIds.add(e.getLong("fbasedataid_id")));
        } else if (value instanceof DynamicObject) {
            memberIds.add(((DynamicObject) value).getLong("id"));
        }
        return memberIds;
    }


    /**
     * 获取数据集ID
     */
    private long getDataSetId() {
        // Dataset id from the "dataset" custom parameter.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        return ConvertUtils.toLong(dataset);
    }

    /**
     * 根据给定期间下最大的明细成员,生成同年度从01期到该成员的编码过滤条件
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {
        // Builds a number filter from period 01 to the largest detail of the given period within
        // its year. Example: "FY2024.Q2" whose largest detail is "FY2024.M06" gives numbers from
        // "FY2024.M01" to "FY2024.M06" inclusive.
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, afterRange, RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败",
                    "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();
        // Same two-character suffix swap as setDefaultBudgetValue, comparing numbers as strings.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }




    /**
     * 维度F7选择,需要根据dimKey对应的当前表格方案中的范围去查询可以的成员Id
     *
     * @param dimKey 业务建模维度
     * @return 返回dimKey对应可选择的成员id集合
     */
    private Set<Long> getViewDimMembers(String dimKey, Long bizModelId) {
        // Insertion-ordered set keeps the scheme's member order in the selector.
        Set<Long> idSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = getSchemeDimension();
        // Empty dimensions become root ranges first, so even unconfigured dimensions give a range.
        replaceEmptyDimensionMembers(schemeDimension);
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        if (dimension == null) {
            return idSet;
        }
        // Members are expanded in the dimension's view for the business model.
        Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim(dimKey, bizModelId);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            memberList.forEach(e -> idSet.add(e.getId()));
        }
        return idSet;
    }

    /**
     * 获取dimKey在表格方案中所在维度对象
     *
     * @param schemeDimension 表格方案维度对象
     * @param dimKey          业务建模维度Key
     * @return 返回dimKey所属维度对象
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {
        // Search order is row, then column, then page dimensions; the first match wins.
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    /**
     * 在维度集合中找出dimKey对应的维度对象
     *
     * @param dimensions 维度集合
     * @param dimKey     维度编码
     * @return 返回dimKey对应的维度对象
     */
    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        // Delegates to ExecuteAnalyseUtil.getDimension, which matches by dimension number.
        return ExecuteAnalyseUtil.getInstance().getDimension(dimensions, dimKey);
    }


    /**
     * 获取表格方案
     *
     * @param formShowParameter 界面参数
     * @return 表格方案
     */
    public DynamicObject getCurScheme(FormShowParameter formShowParameter) {
        // Null falls back to the view's show parameter.
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        // Loaded once per instance: the Base64 "scheme" parameter wins, else the record is loaded
        // by "schemeId" and written back as that parameter.
        if (scheme == null) {
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                // A missing record leaves scheme null, which callers such as
                // loadCustomControlMetas report.
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
                formShowParameter.setCustomParam("scheme",
                        SerializationUtils.serializeToBase64(scheme));
            }
        }
        return scheme;
    }


    /**
     * Scheme id from the "schemeId" parameter, used by existence and share checks and the analysis
     * query.
     */
    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }


    // 构建表格方案的维度结构需要调用此方法
    private SchemeDimension getSchemeDimension(String memberJson) {
        // memberjson holds the layout as Base64 Java serialization.
        SchemeDimension schemeDimension =
                (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败",
                    "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin"));
        }
        return schemeDimension;
    }


    /**
     * Memoizes the layout decoded from the scheme; unlike getSchemeDimension it does not read or
     * write the page cache.
     */
    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {
        if (this.schemeDimension == null) {
            DynamicObject curScheme = getCurScheme(formShowParameter);
            this.schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));
        }
        return this.schemeDimension;
    }

    /**
     * 构建表格方案的维度结构需要调用此方法
     *
     * @return 返回表格方案维度对象
     */
    public SchemeDimension getSchemeDimension() {
        // Field first, then page cache, then the scheme; a freshly decoded layout is cached at
        // once.
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension =
                        (SchemeDimension) SerializationUtils
                                .deSerializeFromBase64(schemeDimensionJson);
            } else {
                schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return schemeDimension;
    }

    /**
     * 缓存方案的维度信息
     *
     * @param schemeDimension 方案的维度信息
     */
    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        // Field and page cache are updated together so later requests see the same layout.
        this.schemeDimension = schemeDimension;
        getPageCache().put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
    }

    /**
     * A null scheme queries settings for id 0.
     */
    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {
        if (schemeColSettings.size() == 0) {
            DynamicObject curScheme = getCurScheme(formShowParameter);
            long schemeId = 0L;
            if (curScheme != null) {
                schemeId = curScheme.getLong("id");
            }
            schemeColSettings.addAll(ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(schemeId));
        }
        return schemeColSettings;
    }

    /**
     * Model id from the "model" parameter; null falls back to the view.
     */
    public Long getModelId(FormShowParameter formShowParameter) {
        if (formShowParameter == null) {
            formShowParameter = this.getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    /**
     * 获取到控件
     *
     * @param e 事件参数
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies runtime controls for dynamic keys. The exact "entryentity1" test must stay
        // ahead of the "entryentity_" prefix test, and "_path" keys become clickable crumb labels.
        super.onGetControl(e);
        String controlKey = e.getKey();
        // The grid itself.
        if (controlKey.equals("entryentity1")) {
            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) {
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) {
            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {
            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {
            // 创建可点击的标签控件
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 初始化单据体列
     *
     * @param e 事件参数
     */
    private void initEntityItemControl(OnGetControlArgs e) {
        // Creates a grid column control: text for "_text" columns, row-dimension columns and rate
        // columns, numbers for all other data columns. A key missing from "colKey" stops with an
        // error.
        String controlKey = e.getKey();
        EntryGrid grid = getControl("entryentity1");
        // Text columns are recognised by suffix alone, so they need no "colKey" entry.
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e,
                    controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }
        // The cached map decides what a column key stands for.
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> colKeys = dimKeyMap.get("colKey");
        String dimNumber = colKeys.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        // 判断行维度
        boolean isContainRowDim = containDimension(schemeDimension.getRowDimensions(), dimNumber);
        // Row-dimension columns hold member JSON, which is text.
        if (isContainRowDim) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            // Budget execution-rate columns and rate formulas are text; other settings are
            // numbers.
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (null == preColType &&
                    ExecuteAnalyseUtil.getInstance().isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }

    }

    /**
     * 初始化查询面板
     *
     * @param e 事件参数
     */
    private void initPanelControl(OnGetControlArgs e) {
        // Rebuilds the query panel's children only when the runtime container is empty.
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
            // An empty container means its dynamic fields were not added in this request yet.
            if (entryGrid.getItems().isEmpty()) {
                FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dimKeyMap, getSchemeDimension());
                List<Control> fieldEdits = flexPanelAp.buildRuntimeControl().getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToContainer(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * 初始化查询面板中的控件
     *
     * @param e 事件参数
     */
    private void initPanelItemControl(OnGetControlArgs e) {
        // Creates a panel field control: multi-select for row and column dimensions, single-select
        // for page dimensions. A key with no dimension, or a dimension outside the scheme, stops
        // with an error.
        String controlKey = e.getKey();
        Container container = getControl("querypanel");
        IFormView view = (IFormView) e.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(formShowParameter);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        String dimNumber = queryParam.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);
        // 行数据包含维度或者列包含维度维度
        boolean isContainRowDim = containDimension(schemeDimension.getRowDimensions(), dimNumber);
        // Row and column dimensions allow several members; page dimensions allow one.
        if (isContainRowDim || containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.MulBaseDataField);
        } else {
            boolean isPageDim = containDimension(schemeDimension.getPageDimensions(), dimNumber);
            if (isPageDim) {
                initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
            } else {
                throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * True when a dimension with the given number is in the list.
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Creates the F7 editor, binds it to the panel's model and view, shows member names and hands
     * it to the event.
     */
    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        // 多F7
        if (FieldTypeEnum.MulBaseDataField == fieldType) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    /**
     * 初始化entity
     *
     * @param e 事件参数
     */
    private void initEntityControl(OnGetControlArgs e) {
        // Sets the page size and, when the grid has no items yet, adds the dynamic columns.
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
            // Same 10000-row page as maxShowRow.
            entryGrid.setPageRow(10000);
            if (entryGrid.getItems().isEmpty()) {
                EntryAp entryAp = getEntryAp(dimKeyMap, getSchemeDimension(), getSchemeColSettings(null), null);
                List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToEntryGrid(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * Gives the form an entity type extended with one property per dynamic panel field and grid
     * column, so the model can store their values.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The type is cloned before properties are added, so the original type object is not
            // modified.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // register dynamic properties
        registerDynamicProps(newMainType);
        // set MainEntityType to control
        e.setNewEntityType(newMainType);
    }

    /**
     * Panel properties are registered before grid properties.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        registerContainerDynamicProps(newMainType);
        registerEntryDynamicProps(newMainType);
    }

    /**
     * 注册Container动态属性
     *
     * @param newMainType
     */
    private void registerContainerDynamicProps(MainEntityType newMainType) {
        // Registers one property per panel field and pushes the rebuilt panel metadata to the
        // view.
        SchemeDimension schemeDimension = getSchemeDimension();
        Map<String, Map<String, String>> dimKeyMap = new HashMap<>(16);
        // A throwaway map receives the "queryParam" entry needed to find each field's key.
        FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dimKeyMap, getSchemeDimension());
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        // 行维度
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        //列维度
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // 页面维度
        List<Dimension> softDimensions = schemeDimension.getPageDimensions();
        // Column and row dimensions get multi-select properties, page dimensions single-select
        // ones, matching initPanelItemControl.
        registerDimDynamicProps(colDimensions, newMainType, queryParam, FieldTypeEnum.MulBaseDataField);
        registerDimDynamicProps(rowDimensions, newMainType, queryParam, FieldTypeEnum.MulBaseDataField);
        registerDimDynamicProps(softDimensions, newMainType, queryParam, FieldTypeEnum.BaseDataField);
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * Adds a property per dimension that has a panel field; dimensions without a key are skipped.
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType, Map<String, String> queryParam, FieldTypeEnum type) {
        for (Dimension dimension : dimensions) {
            String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
            if (controlKey == null) {
                continue;
            }
            // Single-select needs the reference property and its id property.
            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                newMainType.addProperty(baseDataProp);
                newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else {
                // 多F7
                addMultiBaseDataF7ToMainEntity(getControl("querypanel"), newMainType, controlKey, dimension.getMemberModel());
            }
        }
    }

    /**
     * 向主实体添加多选基础资料属性
     *
     * @param f7key 多F7的key
     */
    public static void addMultiBaseDataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, final String f7key, final String baseDataEntity) {
        // Registers a multi-select property: an item type named f7key carrying the base entity's
        // fields, wrapped in a MulBasedataProp that shows names. It goes into the grid's row type
        // when the container is a grid, else into the main type.
        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(baseDataEntity);
        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());

        // With no table alias the item type is not stored in the database.
        multiSelcType.setDbIgnore(kd.bos.dataentity.utils.StringUtils.isBlank(originalType.getAlias()));
        multiSelcType.setDBRouteKey(kd.bos.dataentity.utils.StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(baseDataEntity);
        DataEntityUtils.registerProperties(multiSelcType, baseDataEntity);

        // The property and its item type share the f7key name.
        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setDisplayProp("name");
        // The target type, and its parent when present, are passed to makeUnmodifiable before the
        // property is added.
        DataEntityUtils.makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) {
            DataEntityUtils.makeUnmodifiable(targetEntity.getParent());
        }
        targetEntity.addProperty(basedataProp);
        //处理增加不是mainEntryType的属性
        DataEntityUtils.removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);

        // A grid container means the property belongs to each row, not the header.
        if ((Object) targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(basedataProp);
        } else {
            targetEntity.addProperty(basedataProp);
        }
    }

    /**
     * 注册Entry动态属性
     *
     * @param newMainType
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // Registers grid column properties following the same two layouts as getEntryAp, caches
        // the column map and pushes the columns to the grid.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        // Property indexes are rebuilt before new properties are added.
        entryType.createPropIndexs();

        SchemeDimension schemeDimension = getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> colKeys = new HashMap<>(16);
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        EntryAp entryAp;
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // Default layout: row columns, then data columns of the first column dimension; at least
        // one column dimension is needed here.
        if (dimColOrders == null) {
            // 行数据
            List<BaseColumn> dimCols = convertDimToCols(schemeDimension.getRowDimensions(), colKeys);
            // 对于基础资料需要增加一条文本列
            addTextFieldForBaseDataField(dimCols);
            ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);
            // Only the first column dimension produces data columns.
            Dimension dimension = schemeDimension.getColDimensions().get(0);
            List<BaseColumn> settingCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeys, getView(), getModelId(), false);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                // The total column is added with no view, on the first pass of this page (no
                // "isFirst"), or when "needTotal" is set.
                if (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null) {
                    // 列维度为预算期间时加上一列累计数
                    instance.addColumn(colKeys, schemeColSettings, settingCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                    // Only presence of "isFirst" is checked, so its value does not matter.
                    getView().getPageCache().put("isFirst", "false");
                }
            }
            // The map filled here is the one getDimKeyMap restored, so other entries are kept.
            dimKeyMap.put("colKey", colKeys);
            ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);
            entryAp = getEntryAp(dimCols, settingCols);
        } else {
            // 列按照顺序摆放
            entryAp = new EntryAp();
            entryAp.setKey("entryentity1");
            entryAp.setPageRow(10000);
            List<BaseColumn> cols = new ArrayList<>(16);
            // Ordered layout: each entry becomes row columns or data columns in turn.
            for (String dimColOrder : dimColOrders) {
                // 行字段
                Dimension dimension = instance.getDimension(schemeDimension.getRowDimensions(), dimColOrder);
                if (dimension != null) {
                    BaseColumn column = convertDimToCol(dimension, colKeys);
                    List<BaseColumn> columns = addTextFieldForBaseDataField(column);
                    ApplyTemplateUtils.addFieldAps(entryAp, null, columns, true, null);
                    cols.addAll(columns);
                } else {
                    // 列字段
                    Dimension colDimension = instance.getDimension(schemeDimension.getColDimensions(), dimColOrder);
                    if (colDimension != null) {
                        List<BaseColumn> settingCols = instance.convertSettingToCols(schemeColSettings, colDimension, colKeys, getView(), getModelId(), false);
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimension.getNumber())) {
                            if (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null) {
                                // 列维度为预算期间时加上一列累计数
                                instance.addColumn(colKeys, schemeColSettings, settingCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                                // Marks the first pass as done; only presence of the key is
                                // tested.
                                getView().getPageCache().put("isFirst", "fasle");
                            }
                        }
                        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), settingCols, true, null);
                        dimKeyMap.put("colKey", colKeys);
                        cols.addAll(settingCols);
                    }
                }
            }
            ApplyTemplateUtils.registEntryDynamicProps(entryType, cols);
        }
        // 缓存维度和控件Key的映射关系
        cacheDimKeyToMap(null, dimKeyMap);
        // The grid on the client is updated with the rebuilt columns.
        instance.updateGridColumns(entryAp, getView(), "entryentity1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Selector results for panel and range fields arrive with the field key as action id.
        if (actionId.startsWith("panel_") || actionId.startsWith("range_")) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // An empty selection clears the field.
                if (selectedRows.size() == 0) {
                    getModel().setValue(actionId, null);
                    return;
                }
                Object source = this.getControl(actionId);
                // Multi-select fields take every chosen id; single-select fields take the first.
                if (source instanceof MulBasedataEdit) {
                    List<Object> selectIds = new ArrayList<>(16);
                    selectedRows.forEach(e -> selectIds.add(e.getPrimaryKeyValue()));
                    getModel().setValue(actionId, selectIds.toArray());
                } else {
                    getModel().setValue(actionId, selectedRows.get(0).getPrimaryKeyValue());
                }
            }
        } else if ("share".equals(actionId)) {
            // User list result of the share flow.
            shareRecord(event);
        } else {
            // Closing the tip page closes this form.
            if ("closeTip".equals(actionId)) {
                this.getView().close();
            }
        }
    }

    /**
     * Stored as "true"/"false"; initRows reads it to skip or page empty rows.
     */
    private void setShowEmpty(boolean showEmpty) {
        getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    /**
     * Empty rows are hidden until turned on.
     */
    private boolean isShowEmpty() {
        String showEmptyJson = getPageCache().get("showEmpty");
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    /**
     * Stores the show-type value after the grid was rewritten.
     */
    private void setShowType(String type) {
        getPageCache().put("showType", type);
    }

    /**
     * ExecuteAnalyseUtil reads the current display type from the view.
     */
    private MemberShowType getShowType() {
        return ExecuteAnalyseUtil.getInstance().getShowType(this.getView());
    }

    /**
     * Stored after the grid was converted, since conversion reads the old value.
     */
    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
    }

    /**
     * 0 means amounts are shown unconverted.
     */
    private int getUnit() {
        String unit = getPageCache().get("unit");
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    /**
     * Refuses to share while any dimension has an invalid selection; otherwise stores report card
     * data in "shareCache" and opens a multi-select user list without the current user.
     */
    private void selectShareUsers() {
        List<String> errInfo = new ArrayList(16);
        // 校验是否有任何分析条件
        this.getQueryDimRange(errInfo);
        // The same validation as search, so a shared report always has a full set of conditions.
        if (errInfo.size() != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("不能分享空报表，请选择分析条件", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String, String> cardMap = new HashMap(3);
        DynamicObject scheme = this.getCurScheme(null);
        cardMap.put("reportName", scheme.getString("name"));
        cardMap.put("datasetId", String.valueOf(this.getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");

        // shareRecord reads this back after the user list closes.
        this.getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Excludes the current user from the list.
        qFilters.add(new QFilter("id", "!=", this.getUserId()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        this.getView().showForm(listShowParameter);
    }

    // 选多个人分享
    private void shareRecord(ClosedCallBackEvent evt) {
        // Sends the chosen users the current selections as id ranges and, when sending succeeds,
        // records the share in the background.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }

        // Selected row keys are user ids.
        List<Long> receivers = new ArrayList(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            Long userId = (Long)selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }

        // Same shape as schemefilter_tag: panel ids, total range and "pkId".
        Map<String, List<Long>> queryDimRange = this.getQueryDimRange();
        addTotalInfos(queryDimRange);
        addSchemeId(queryDimRange);
        String dataJson = SerializationUtils.toJsonString(queryDimRange);
        String shareCache = this.getPageCache().get("shareCache");
        Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, dataJson, this.getModelId(), this.getDataSetId());
        // A null or 0 message id means sending failed and nothing is recorded.
        if (msgId == null || msgId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin", new Object[0]));
        // Recording runs on the common pool after the success message is shown.
        EpmThreadPools.CommPools.execute(
                () -> ReportShareHelper.saveReportShare(receivers, msgId, this.getModelId(), shareCache, dataJson)
        );
    }

    /**
     * 处理合计
     *
     * @param queryDimRange 选择的过滤条件
     */
    private void addTotalInfos(Map<String, List<Long>> queryDimRange) {
        // Adds the total range ids when the total is active; an empty range field adds no key.
        Object amountRange = this.getModel().getValue("amountrange");
        if (this.showTotal() && Convert.toBool(amountRange, false)) {
            Long preId = this.getBaseDataId("range_pre");
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(preId));
            }
            Long afterId = this.getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(afterId));
            }
        }
    }

    /**
     * Id of a single-select field's record, or null when empty.
     */
    private Long getBaseDataId(String property) {
        Object value = this.getModel().getValue(property);
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getLong("id");
        }
        return null;
    }

    /**
     * 校验执行分析表是否存在，只能打开存在的方案
     */
    private boolean checkSchemeExist() {
        // True when the scheme record with this id exists.
        return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", this.getSchemeId())});
    }

    /**
     * 校验是否已分享
     *
     * @param itemKey 操作标识
     */
    private boolean check(String itemKey) {
        // Returns false and opens a tip page when the scheme was deleted or a received share was
        // revoked; "close" always passes so a user can still leave.
        if ("close".equals(itemKey)) {
            // 关闭不用校验
            return true;
        }
        // A null message makes openTipPage show the deleted-scheme text.
        if (!this.checkSchemeExist()) {
            this.openTipPage(null);
            return false;
        }
        // Only forms opened from a share are checked.
        if (!this.checkShared()) {
            this.openTipPage(ResManager.loadKDString("该执行分析表已被取消分享", "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 判断是否分享
     */
    private boolean checkShared() {
        // Forms not opened from a share are always allowed.
        if (!this.isFormEnjoy()) {
            // 本身不是接的,不用判断
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(this.getSchemeId());
    }

    /**
     * 判断当前页面是否为他人的分享页面
     */
    private boolean isFormEnjoy() {
        // Any value of "isFormEnjoy" marks the form as a received share.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        return isFormEnjoy != null;
    }

    /**
     * 打开提示页面
     */
    private void openTipPage(String tipInfo) {
        // Shows a tip page whose close callback "closeTip" closes this form.
        if (tipInfo == null) {
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已被删除", "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin", new Object[0]);
        }
        // The callback target is this plugin, handled in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        ExecuteAnalyseUtil.getInstance().openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    /**
     * Reacts to panel and total changes: caches up to 100 chosen members of the first column
     * dimension for the next search, recomputes or hides the total range when the period selection
     * changes, and records every change in schemefilter_tag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        Dimension dimension = colDimensions.get(0);
        // 期间列维度或者合计范围变化
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Panel fields are named "panel_" plus the lower-cased dimension number.
        if (name.startsWith("panel_")) {
            // Only the first column dimension drives the data columns.
            if (name.equals("panel_" + dimension.getNumber().toLowerCase()) && newValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection members = (DynamicObjectCollection) newValue;
                List<Member> memberList = new ArrayList(16);
                for (DynamicObject member : members) {
                    Member colMember = Member.loadFromDynamicObject(member.getDynamicObject("fbasedataid"));
                    // The cap of 100 matches the one applied in getQueryDimRange.
                    if (memberList.size() < 100) {
                        memberList.add(colMember);
                    }
                }
                this.getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(memberList));
                this.getPageCache().remove("curColKeyMap");
            }
            // The total range follows the period selection only when period is a column dimension.
            if ("panel_budgetperiod".equals(name) && this.isPeriodCol()) {
                String singleYearMaxMember = this.getSingleYearMaxMember();
                // A selection spanning years turns the total off and clears its range.
                if (singleYearMaxMember == null) {
                    this.getModel().setValue("amountrange", false);
                    this.getModel().setValue("range_pre", null);
                    this.getModel().setValue("range_after", null);
                    this.getView().setVisible(false, "totalpanel");
                }  else {
                    // Otherwise the range runs from period 01 to the largest detail of the
                    // single-year maximum. Example: maximum "FY2024.Q1" with largest detail
                    // "FY2024.M03" gives "FY2024.M01" to "FY2024.M03".
                    this.getModel().setValue("amountrange", true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                    String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                    List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
                    kd.epm.eb.common.cache.impl.Member maxMember = this.getMaxMember(members);
                    if (maxMember == null) {
                        throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
                    }
                    String maxMemberNumber = maxMember.getNumber();
                    // Same two-character suffix swap as the other range builders.
                    String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                    kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(periodNumber, minMemberNumber);
                    if (minMember == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{ minMemberNumber }));
                    }
                    this.getModel().setValue("range_pre", minMember.getId());
                    this.getModel().setValue("range_after", maxMember.getId());
                    this.getView().setVisible(true, "totalpanel");
                }
            }
            // Panel keys are translated to dimension numbers before being stored.
            this.updateSchemeFilterJson(name, newValue, true);
        } else if (name.startsWith("range_")) {
            // Range fields are stored under their own names.
            this.updateSchemeFilterJson(name, newValue, false);
        } else if ("amountrange".equals(name)) {
            // 合计
            if (Convert.toBool(newValue, false)) {
                this.getPageCache().put("needTotal_change", "true");
            } else {
                this.getPageCache().remove("needTotal_change");
            }
            // A changed total flag changes which columns getCurColKeyMap keeps.
            this.getPageCache().remove("curColKeyMap");
            this.updateSchemeFilterJson(name, newValue, false);
        }
    }

    /**
     * Updates one entry of the hidden schemefilter_tag JSON: dimension fields use their dimension
     * number as key, other fields their own name. Booleans become [1] or [0], selections become id
     * lists. An empty selection leaves the previous entry in place. Example: amountrange true
     * stores {"amountrange":[1]}, which setSavedMembers turns back into true.
     */
    private void updateSchemeFilterJson(String name, Object newValue, boolean isDim) {
        // 维度字段key
        String filterKey = name;
        // Panel field names map to dimension numbers through "queryParam".
        if (isDim) {
            Map<String, String> queryParam = this.getDimKeyMap(null).get("queryParam");
            filterKey = queryParam.get(name);
        }
        // toString is called on the value, so the field must never be null here.
        String schemeFilterJson = this.getModel().getValue("schemefilter_tag").toString();
        Map<String, List<Long>> queryRange = null;
        if (StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = SerializationUtils.fromJsonString(schemeFilterJson, Map.class);
        } else {
            queryRange = new HashMap(16);
        }
        List<Long> members = new ArrayList(16);
        // Booleans are stored as longs to keep every value a long list.
        if (newValue instanceof Boolean) {
            members.add(Convert.toBool(newValue, false) ? 1L : 0L);
        } else if (newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection memberDyns = (DynamicObjectCollection) newValue;
            memberDyns.forEach((e) -> {
                members.add(Long.valueOf(e.getLong("fbasedataid.id")));
            });
        } else if (newValue instanceof DynamicObject) {
            DynamicObject member = (DynamicObject) newValue;
            members.add(Long.valueOf(member.getLong("id")));
        }

        // Only non-empty lists are written.
        if (members.size() != 0) {
            queryRange.put(filterKey, members);
        }
        this.getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    /**
     * Applies a loaded filter scheme: copies its schemefilter_tag ranges into the panel and, on a
     * reset request, redraws the grid for the current breadcrumb. Skipped once while the "first"
     * flag is present.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // The "first" flag suppresses a single call and is consumed here.
        if (this.getPageCache().get("first") != null) {
            this.getPageCache().remove("first");
            return;
        }
        // A scheme without stored ranges changes nothing.
        String schemeFilter = scheme.getString("schemefilter_tag");
        if (StringUtils.isEmpty(schemeFilter)){
            return;
        }
        // 设置过滤方案中的过滤键值
        Map<String, List<Long>> queryRange = SerializationUtils.fromJsonString(schemeFilter, Map.class);
        // Ranges go to the model since no filter is passed.
        this.setSavedMembers(queryRange, null);
        this.setSchemeFilterJson(queryRange, null);
        // 刷新执行分析表的值
        if (this.getPageCache().get("isReset") != null) {
            // Reset requests were marked in registerListener; the marker is consumed here.
            this.getPageCache().remove("isReset");
            List<PathItem> pathItems = this.getPathItems();
            int size = pathItems.size();
            if (size != 0) {
                PathItem pathItem = pathItems.get(size - 1);
                // Root crumb redraws the search rows; a deeper crumb re-expands that member.
                if (this.isDefaultPathItem(pathItem)) {
                    this.updateDefaultPathPanel();
                    this.initRows(null, null, null, this.getCurInitRows(), true);
                } else {
                    this.clickPathItem(pathItem);
                }
            }
        }
    }

    /**
     * Delegates the root test to ExecuteAnalyseUtil by crumb key.
     */
    private boolean isDefaultPathItem(PathItem pathItem) {
        return ExecuteAnalyseUtil.getInstance().isDefaultPathItem(pathItem.getKey());
    }

    /**
     * Reads the model instead of a filter.
     */
    private Boolean showTotal() {
        return this.showTotal(null);
    }

    /**
     * Total is possible only with period as a column dimension and a single-year period selection.
     */
    private Boolean showTotal(FilterInfo filter) {
        return this.isPeriodCol() && this.getSingleYearMaxMember(filter) != null;
    }

    /**
     * True when the budget period is among the column dimensions.
     */
    private Boolean isPeriodCol() {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return this.getDimension(colDimensions, periodNumber) != null;
    }

    // 获取单年
    private String getSingleYearMaxMember() {
        // Uses the model's current period selection.
        return this.getSingleYearMaxMember(null);
    }

    /**
     * Returns the period that ends a total range for the selection, or null when periods span more
     * than one year. From the model, all members must share the year before the first dot, and the
     * largest period is kept by comparePeriod; any year-only member makes the result the year.
     * Example: "FY2024.M02" and "FY2024.Q1" give "FY2024.Q1"; "FY2024.M02" and "FY2025.M01" give
     * null.
     */
    private String getSingleYearMaxMember(FilterInfo filter) {
        Map<String, Map<String, String>> dimKeyMap = this.getDimKeyMap(null);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        // The filter path reads only the first member id, without the same-year check.
        if (filter == null) {
            Object memberObj = this.getModel().getValue(controlKey);
            if (memberObj instanceof DynamicObjectCollection) {
                DynamicObjectCollection members = (DynamicObjectCollection) memberObj;
                String yearNumber = null;
                String periodNumber = null;
                for (DynamicObject member : members) {
                    String number = member.getString("fbasedataid.number");
                    String[] split = number.split("\\.");
                    // The first member sets the year and the starting period.
                    if (yearNumber == null) {
                        yearNumber = split[0];
                        if (split.length > 1) {
                            periodNumber = split[1];
                        }
                    } else {
                        if (!yearNumber.equals(split[0])) {
                            return null;
                        }
                        // A year-only member makes the period null, and comparePeriod keeps it
                        // null afterwards.
                        if (split.length == 1) {
                            periodNumber = null;
                        } else {
                            periodNumber = this.comparePeriod(periodNumber, split[1]);
                        }
                    }
                }
                // 合计时的结束期间
                String budgetPeriodNumber = null;
                // No period part means the whole year.
                if (periodNumber == null) {
                    budgetPeriodNumber = yearNumber;
                } else {
                    budgetPeriodNumber = yearNumber + "." + periodNumber;
                }
                return budgetPeriodNumber;
            } else if (memberObj instanceof DynamicObject) {
                return ((DynamicObject) memberObj).getString("number");
            }
        } else { // 使用过滤条件
            // The filter item is the id list written by setDefaultValue for the period column.
            FilterItemInfo filterItem = filter.getFilterItem(controlKey);
            List<Long> memberList = (List<Long>) filterItem.getValue();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberList.get(0));
            if (member != null) {
                return member.getNumber();
            }
        }
        return null;
    }

    /**
     * Returns the larger of two period parts, ranking HF over Q over all others and comparing as
     * strings within a kind. A null periodNumber stays null. Examples: ("Q1","M05") gives "Q1",
     * ("Q1","Q3") gives "Q3", ("M02","HF1") gives "HF1".
     */
    private String comparePeriod(String periodNumber, String compareNumber) {
        if (periodNumber == null) {
            return null;
        }
        // 全年>半年>季度>月度
        String retStr = null;
        // String comparison within a kind, e.g. "HF2" beats "HF1".
        if (periodNumber.startsWith("HF")) {
            if (compareNumber.startsWith("HF")) {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            } else {
                retStr = periodNumber;
            }
        } else if (periodNumber.startsWith("Q")) {
            if (compareNumber.startsWith("HF")) {
                retStr = compareNumber;
            } else if (compareNumber.startsWith("Q")) {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            } else {
                retStr = periodNumber;
            }
        } else {
            if (compareNumber.startsWith("HF") || compareNumber.startsWith("Q")) {
                retStr = compareNumber;
            } else {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            }
        }
        return retStr;
    }

    // 获取存在期间的维度
    private Dimension getPeriodDimension(List<Dimension> colDimensions, List<Dimension> rowDimensions) {
        // Searches only the column dimensions for the budget period.
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return this.getDimension(colDimensions, periodNumber);
    }

    /**
     * Query-string actions must be handled before any other event reads the page cache.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.dealQueryString();
    }

    /**
     * Acts on the "&ac=" action in the request query string. "search" promotes pending column
     * members and the pending total flag into the keys the column builders read; "loadScheme" sets
     * a flag that initFilterScheme consumes. Example: "...&ac=search" splits into two parts with
     * "search" second.
     */
    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        // Any other number of parts, e.g. none or two "&ac=" markers, is ignored.
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        // Pending values from propertyChanged become active only when a search is run.
        if ("search".equals(split[1])) {
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }
        } else if ("loadScheme".equals(split[1])) {
            // 从地址上判断是否要重新加载过滤条件方案中的期间或合计
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * True when the query string's "&ac=" action is "reset", used to mark the request for redraw.
     */
    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return false;
        }
        return "reset".equals(split[1]);
    }

    /**
     * Inside a workflow page (parent entity id starting "wf_") the app id is derived from the
     * model instead of the parent.
     */
    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        }
        String entityId = parentView.getEntityId();
        // Other parent pages keep the inherited app id.
        if (entityId.startsWith("wf_")) {
            Long modelId = this.getModelId();
            return this.getRealAppId(modelId);
        }
        return bizAppId;
    }

    /**
     * New-style models map to the BG application number, all others to BGM.
     */
    public String getRealAppId(Long modelId) {
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }
}
