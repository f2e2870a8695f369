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

/**
 * Report plugin that builds its query panel and result entry at run time from the current scheme's
 * dimensions. The field-key mappings made while building them are kept in the "dimKeyMap" custom
 * parameter so that later requests on the same view can read them back.
 */
@SuppressWarnings("unchecked")
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
    private DynamicObject scheme=null;
    private SchemeDimension schemeDimension=null;
    private Map<String, Map<String,String>> dimKeyMap = null;
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final int maxShowRow = 10000;
    private static final int threadExecute=5000;
    private static final String ENTITY_KEY = "entryentity1";
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * This runs before the view exists, so the scheme comes from the show parameter, and every
     * control-building helper here must handle a null view.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前方案失败", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));

        // 插入面板控件
        Map<String, Map<String,String>> dimKeyMap = new HashMap<>(16);
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        FlexPanelAp panelAp = instance.getFlexPanelAp(dimKeyMap, schemeDimension);
        Map<String,Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", panelAp.getKey());
        mapEntry.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

        // 插入分录控件
        EntryAp entryAp = getEntryAp(dimKeyMap, schemeDimension, getSchemeColSettings(formShowParameter), formShowParameter);
        mapEntry = new HashMap<>(2);
        mapEntry.put("id",entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        // This has to come after getEntryAp, because getEntryAp adds the "colKey" map into
        // dimKeyMap. Caching earlier would store a map without column keys.
        cacheDimKeyToMap(formShowParameter, dimKeyMap);

        // 加载方案
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        // When no default filter scheme is found, none is applied and the report opens with no
        // scheme selected.
        if (defaultFilterScheme != null) {
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }
    /**
     * Every dimension left with no members gets its own root member, with range ALL_EXCLUDE. This
     * makes each dimension contribute a filter value.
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

    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {
        for(Dimension dimension: dimensions){
            List<Member> members = dimension.getMembers();
            if(members.size()==0){
                String number = dimension.getNumber();
                // The dimension number is passed as both arguments, so the lookup fetches the
                // member whose number equals the dimension's.
                Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
                // A dimension whose root member is missing from the model cache stops the whole
                // load, rather than being skipped.
                if(member == null){
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }

    /**
     * Without a saved column order, all row dimensions come first and then only the first column
     * dimension. With an order, each name is matched against row dimensions before column
     * dimensions, and names matching neither are skipped.
     */
    private EntryAp getEntryAp(Map<String, Map<String,String>> dimKeyMap, SchemeDimension schemeDimension, List<SchemeColSetting> schemeColSettings, FormShowParameter formShowParameter) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTITY_KEY);
        entryAp.setPageRow(maxShowRow);

        // 收集动态行列维度的Key-Number映射关系
        Map<String,String> colKeyMap = new HashMap<>(16);

        List<String> dimColOrders = schemeDimension.getDimColOrder();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // This branch keeps the text-column pairs for row dimensions from
        // addTextFieldForBaseDataField.
        if(dimColOrders == null) {
            List<BaseColumn> rowDimCols = convertDimToCols(rowDimensions, colKeyMap);
            addTextFieldForBaseDataField(rowDimCols);
            ApplyTemplateUtils.addFieldAps(entryAp,null, rowDimCols,true, null);

            if(colDimensions.size()==0) {
               return entryAp;
            }
            // 仅取第一个列维度
            Dimension dimension = colDimensions.get(0);
            List<BaseColumn> dataCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeyMap, getView(), getModelId(formShowParameter), false);
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                // A null view means this runs during control loading, where the cumulative column
                // is always added. After that it is added only while "needTotal" is in the page
                // cache.
                if(getView()==null || getView().getPageCache().get("needTotal") != null){
                    instance.addColumn(colKeyMap, schemeColSettings, dataCols, "amountrange", null,
                            ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
            ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);

        } else {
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
        // The key-to-number map collected above is published under "colKey", which getCurColKeyMap
        // reads later.
        if(dimKeyMap != null){
            dimKeyMap.put("colKey",colKeyMap);
        }
        return entryAp;
    }

    /**
     * Each column is switched off for editing and preceded by a visible text column that is not
     * saved to the database. For example, "entryentity_account" becomes "entryentity_account_text"
     * followed by "entryentity_account". The list passed in is replaced in place with the pairs.
     */
    private void addTextFieldForBaseDataField(List<BaseColumn> collect) {
        List<BaseColumn> collectNew = new ArrayList<>(16);
        for(BaseColumn column : collect){
            column.setEnable(false);
            // 添加文本列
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
        }
        collect.clear();
        collect.addAll(collectNew);
    }
    /**
     * This is the single-column form of the method above and gives the same pair order, text
     * column first.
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
     * Row-dimension columns are added before data columns, so they appear first in the entry.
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

    /**
     * This builds the same key and settings as convertDimToCols, but for a single dimension.
     */
    private BaseColumn convertDimToCol(Dimension dimension,Map<String,String> colKeyMap){
        BaseColumn column;
        column = new TextColumn();
        String number = dimension.getNumber();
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
     * The map is parsed once and kept on the instance. An empty custom parameter means
     * loadCustomControlMetas never cached it, and that is treated as an error.
     */
    private Map<String,Map<String,String>> getDimKeyMap( FormShowParameter formShowParameter) {
        if(this.dimKeyMap == null) {
            if(formShowParameter == null) {
                formShowParameter = getView().getFormShowParameter();
            }
            String dimKeyMapObj = (String)formShowParameter.getCustomParam("dimKeyMap");
            if(!StringUtils.isNotEmpty(dimKeyMapObj)){
                throw new KDBizException(ResManager.loadKDString("获取控件映射失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            this.dimKeyMap = (Map<String, Map<String,String>>) SerializationUtils.fromJsonString(dimKeyMapObj, Map.class);
        }
        return this.dimKeyMap;
    }

    /**
     * Amount-range columns and dimension columns are always kept, and member columns are kept only
     * when they match the current column selection. The result is cached only if at least one
     * member column matched, so with an empty selection it is rebuilt on every call.
     */
    private Map<String,String> getCurColKeyMap(){
        Map<String,String> curColKeyMap = null;
        String curColKeyMapJson = getPageCache().get("curColKeyMap");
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
                if(key.startsWith("entryentity_amountrange") || AnalyseBudgetQueryService.getInstance().isDimensionCol(value,modelCacheHelper)){
                    curColKeyMap.put(key,value);
                } else if(contains(key,colMembers)){
                    containColMember = true;
                    curColKeyMap.put(key,value);
                }
            }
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
        Dimension dimension = getSchemeDimension().getColDimensions().get(0);
        String controlKey  = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
        Object value = getModel().getValue(controlKey);
        if(value instanceof DynamicObjectCollection){
            DynamicObjectCollection members = (DynamicObjectCollection)value;
            // 动态多维的number 是有'.'的
            return members.stream().map(e->e.getString("fbasedataid.number").replace(".", "_").toLowerCase()).collect(Collectors.toSet());
        }
        return new HashSet<>(16);
    }

    /**
     * Both the instance field and the custom parameter are set, so the same request and later
     * requests see the same map.
     */
    private void cacheDimKeyToMap( FormShowParameter formShowParameter, Map<String, Map<String,String>> dimKeyMap) {
        if(formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        this.dimKeyMap = dimKeyMap;
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dimKeyMap));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载方案
        initFilterScheme();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 分录不可编辑
        getView().setEnable(Boolean.FALSE, new String[]{ENTITY_KEY});
        // The entry is cleared and hidden until a query fills it.
        setEntryUnVisible();
        getModel().deleteEntryData(ENTITY_KEY);
        checkViewPerm();
    }

    private void initFilterScheme(){
        // The "loadScheme" flag suppresses exactly one reload and is removed as it is read.
        String loadScheme = getPageCache().get("loadScheme");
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
        // Only personal and shared schemes tied to the current scheme id are offered.
        List<FilterScheme> filterSchemes = instance.filterSchemeByPkId(initFilterSchemes, pkId);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = instance.filterSchemeByPkId(initSharedSchemeList, pkId);
        FilterSchemeUIProxy filterSchemeUIProxy=new FilterSchemeUIProxy(getView(), filterModel,entityId,"reportfilterap", new HashMap<>(16),entityId);
        filterSchemeUIProxy.loadSchemeList(filterSchemes,sharedSchemes,true, SchemeCodeType.JSON);

        // 默认选择第一个
        if(filterSchemes.size() == 0  ){
            return ;
        }
        // The first matching scheme is selected, and its query ranges are pushed into both the
        // panel members and the filter JSON.
        FilterScheme filterScheme = filterSchemes.get(0);
        clientViewProxy.invokeControlMethod("reportfilterap","selectScheme",(Object)filterScheme.getId());
        Map<String, List<Long>> queryRangeFromFilterScheme = instance.getQueryRangeFromFilterScheme(filterScheme);
        setSavedMembers(queryRangeFromFilterScheme,null);
        setSchemeFilterJson(queryRangeFromFilterScheme,null);
        getView().updateView("querypanel");

    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // 默认过滤条件
        FilterInfo filter = new FilterInfo();
        setDefaultQueryValue(filter);
        queryParam.setFilter(filter);
    }

    /**
     * Ranges from getEnjoyDimRange take precedence. Only when there are none are empty dimensions
     * filled and defaults derived from the scheme.
     */
    private void setDefaultQueryValue(FilterInfo filter){
        Map<String, List<Long>> dimRanges = getEnjoyDimRange();
        if(dimRanges.size() != 0){
            setSavedMembers(dimRanges,filter);
        } else {
            SchemeDimension schemeDimension  = this.getSchemeDimension();

            // This must run before cacheSchemeDimension so that the cached scheme already contains
            // the filler members.
            replaceEmptyDimensionMembers(schemeDimension);
            cacheSchemeDimension(schemeDimension);

            List<Dimension> colDimensions = schemeDimension.getColDimensions();
            long dataSetId = getDataSetId();
            Map<String, List<String>> specialMemberMap  = getSpecialMemberMap();
            setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId,5,true);

            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId,5,false);

            List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
            setDefaultValue(pageDimensions, filter, specialMemberMap, dataSetId,1,false);

            // 累计数默认值
            if(showTotal(filter)){
                Dimension periodDimension = getPeriodDimension(colDimensions, rowDimensions);
                setDefaultBudgetValue(periodDimension, filter);
            } else {
                // Without the cumulative option, the total panel is hidden and "amountrange" is
                // fixed to false.
                this.getView().setVisible(false,"totalpanel");
                filter.addFilterItem("amountrange", false);
            }
        }
        // This is called on both paths. With empty dimRanges it still receives the filter built
        // above.
        setSchemeFilterJson(dimRanges,filter);
    }

}
