/*
 * Shows, for the model and dataset passed in as custom parameters, budget figures read from OLAP
 * in a main grid. Each grid row is one combination of dimension members, and clicking rows lists
 * the control records (occupation and execution deductions by bills) behind them in a detail grid.
 * On creation the plugin caches, in the page cache, the shown dimensions and the control-key maps,
 * fills the filter fields and runs a search. A search validates the filters, queries OLAP and
 * groups the cells into rows. A row click builds SQL against the control-record table, then caches
 * the detail rows under the row's member-map JSON so later clicks and the Excel export reuse them.
 * All state between requests lives in the page cache, and a new search drops the cached detail
 * because its keys belong to the old rows.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 联查执行记录
 */
public class RelQueryExecuteRecordPlugin extends ReportFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Main grid: one row per dimension-member combination, with six amount columns and a hidden
     * "dimkeyvaluemap" field holding the row's member numbers as JSON.
     */
    private static final String MIAN_ENTRYENTITY = "entryentity1";
    /**
     * Detail grid, rebuilt from the control records of whichever main rows are selected.
     */
    private static final String BIZ_ENTRYENTITY = "entryentity2";
    /**
     * 导出
     */
    private static final String BTN_EXPORT = "btn_export";
    /**
     * 编码展示
     */
    private static final String BTN_SHOWNUMBER = "btn_shownumber";
    /**
     * 编码+名称
     */
    private static final String BTN_SHOWNUMNAME = "btn_shownumname";
    /**
     * 刷新
     */
    private static final String BTN_REFRESH = "refresh";
    /**
     * 名称展示
     */
    private static final String BTN_SHOWNAME = "btn_showname";
    /**
     * 加载更多
     */
    private static final String BTN_LOADMORE = "btn_loadmore";

    /**
     * Used both as the page-cache key and as the custom-parameter name for a Base64-serialized Map
     * from dimension number to pre-selected member ids.
     */
    private static final String CACHE_DIMKEYVALUEMAP = "dimKeyValueMap";

    /**
     * Filter F7 keys for custom dimensions are this prefix plus a slot index (custom0 to custom9),
     * given out in the order of getCustomDimensions.
     */
    private static final String PRE_F7_CUSTOM = "custom";

    /**
     * Matching main-grid column keys e_custom0 to e_custom9 share the slot index of the filter
     * field.
     */
    private static final String PRE_ENTRY_CUSTOM = "e_custom";

    /**
     * Page-cache key for a Map from a main row's member-map JSON to its built detail rows; read on
     * row click and export, removed on every search.
     */
    private static final String CACHE_ALL_ROWCONTROLRECORDS = "allRowControlRecords";

    /**
     * Page-cache key for a Map from change-type number plus referencing biz id (for example
     * "Occupation" + "100") to the control records of the bills that reference that bill.
     */
    private static final String CACHE_RELBILL_CONTROLRECORDS = "cacheRelBillControlRecords";

    /**
     * 自定义维度编码和key的映射
     */
    private static final String CACHE_CUSTOM_DIMKEYMAP = "customDimKeyMap";
    /**
     * 展示的明细行最大条数
     */
    private static final int MAX_ROW_COUNT = 10000;

    /**
     * 是否加载更多数据标识
     */
    private static final String NEED_LOAD_MORE_DATA = "needLoadMoreData";

    /**
     * Page-cache key holding the toolbar key of the current member display mode; with no value,
     * names are shown.
     */
    private static final String MEM_DISTYPE = "memDisType";
    //维度排序的先后顺序
    private static final List<String> sortWayList = Arrays.asList("entity", "account", "budgetperiod", "custom0","custom1"
            , "custom2" ,"custom3","custom4", "custom5", "custom6", "custom7" , "custom8" ,"custom9","version" , "datatype" , "audittrail" , "changetype" , "currency", "metric", "internalcompany");
    /**
     * Dimensions whose selected member numbers go to OLAP unchanged; every other dimension is
     * expanded to leaf members in getOlapData. These are dimension numbers, while sortWayList
     * holds lower-case control keys.
     */
    private static final Set<String> notNeedFindLeafDim = Sets.newHashSet("Version" , "AuditTrail"  , "ChangeType" , "Currency", "Metric");

    private static final Log log = LogFactory.getLog(RelQueryExecuteRecordPlugin.class);

    @Override
    public void ebPreOpen(PreOpenFormEventArgs e) {
        super.ebPreOpen(e);
        checkViewPerm(e);
    }

    /**
     * A checkItemPermission result of 0 means the user lacks the view item; a user with root
     * permission on the model is still let through, otherwise opening is cancelled with a message.
     * The model id comes from the "model" custom parameter because the form has no data yet.
     */
    private void checkViewPerm(PreOpenFormEventArgs e) {
        Long userId = getUserId();
        Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("model"));
        int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId(), e.getFormShowParameter().getFormId(), "47150e89000000ac");
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            }
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您没有联查执行记录的查看权限！", "RelQueryExecuteRecordPlugin_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        updateCusDimShowInfo();
        cacheF7ControlDimNumber();
        initFilterPanelF7Data();
        initEntryData();
        canelDefaultScheme();
        if (NewEbAppUtil.isNewEbApp(this.getView())) {
            getView().setVisible(false, new String[]{"dataset"});
        }
    }

    /**
     * Finds the filter scheme flagged as default (if several are flagged, the last one in the list
     * wins) and passes false to updateScheme for it, so the page is not driven by a saved default
     * scheme.
     */
    private void canelDefaultScheme() {
        List<FilterScheme> curFormAllScheme = getCurFormAllScheme();
        String schemeId = null;
        if (CollectionUtils.isNotEmpty(curFormAllScheme)) {
            for (FilterScheme scheme : curFormAllScheme) {
                if (scheme.isDefault()) {
                    schemeId = scheme.getId();
                }
            }
        }
        if (schemeId != null) {
            FilterModel filterModel = new FilterModel();
            filterModel.setFormId(getView().getEntityId());
            filterModel.updateScheme(schemeId, false, new StringBuilder());
        }
    }

    /**
     * Computed once and kept Base64-serialized under "cachem_showDimensions", so later calls on
     * the page return the first result. It starts with the dataset's dimensions and, when the
     * business model has control dimensions configured, keeps only those; with none configured
     * every dataset dimension is shown.
     */
    private List<Dimension> getShowDimensionList() {
        String cachem_showDimensions = getPageCache().get("cachem_showDimensions");
        if (cachem_showDimensions != null) {
            return SerializationUtils.deSerializeFromBase64(cachem_showDimensions);
        }
        Long dataSetId = getDataSetId();
        IModelCacheHelper orCreate = getModelCacheHelper();
        List<Dimension> datasetDimensions = new ArrayList<>(orCreate.getDimensionList(dataSetId));
        Set<Long> controlDimensionIds = getControlDimensionIds();
        if(controlDimensionIds.size() > 0){
            datasetDimensions.removeIf(e -> !(controlDimensionIds.contains(e.getId())));
        }
        getPageCache().put("cachem_showDimensions", SerializationUtils.serializeToBase64(datasetDimensions));
        return datasetDimensions;
    }

    /**
     * Reads the single control-dimension configuration for this model and the dataset's business
     * model and collects the dimension id of each entry; no configuration gives an empty set,
     * which getShowDimensionList treats as no narrowing.
     */
    private Set<Long> getControlDimensionIds() {
        Set<Long> dims = new HashSet<>();
        String fields = "id,model.id,businessmodel.id,entryentity,entryentity.id,entryentity.dimensionid";
        QFBuilder builder = new QFBuilder("model","=", getModelId());
        builder.add(new QFilter("businessmodel","=",ExecuteAnalyseUtil.getInstance().getBizModelId(getDataSetId())));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields,
                builder.toArrays());
        if(dynamicObject == null){
            return dims;
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        if(entries != null){
            for(DynamicObject entry : entries){
                dims.add(entry.getLong("dimensionid"));
            }
        }
        return dims;
    }

    /**
     * Keeps only the saved filter schemes whose stored model and dataset ids both match this
     * page's parameters; a scheme missing either id is dropped. The serializer is bound to this
     * form's entity type so the scheme's custfilters string can be read back as a DynamicObject.
     */
    private void filterSchemeByDataset() {
        List<FilterScheme> curDatasetScheme = new ArrayList<>();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        List<FilterScheme> allSchemes = getCurFormAllScheme();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        if (CollectionUtils.isNotEmpty(allSchemes)) {
            for (FilterScheme filterScheme : allSchemes) {
                long modelId = 0;
                long datasetId = 0;
                // The scheme is JSON whose "custfilters" entry is itself a serialized
                // DynamicObject of the filter panel's values.
                Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterScheme.getScheme(), HashMap.class);
                String custfilters = (String) filterMap.get("custfilters");
                DynamicObject scheme = (DynamicObject) jser.deserializeFromString(custfilters, null);
                DynamicObject model = scheme.getDynamicObject("model");
                DynamicObject dataset = scheme.getDynamicObject("dataset");
                if (model != null) {
                    modelId = model.getLong("id");
                }
                if (dataset != null) {
                    datasetId = dataset.getLong("id");
                }
                if (!IDUtils.isEmptyLong(modelId) && !IDUtils.isEmptyLong(datasetId)) {
                    if (modelId == getModelId() && datasetId == getDataSetId()) {
                        curDatasetScheme.add(filterScheme);
                    }
                }
            }
        }
        reportFilter.setSchemeList(curDatasetScheme);
        this.getView().updateView("reportfilterap");
    }

    /**
     * Each call builds a fresh FilterModel for this form's entity and returns its saved schemes.
     */
    private List<FilterScheme> getCurFormAllScheme() {
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(getView().getEntityId());
        return filterModel.getSchemeList();
    }

    /**
     * Clears both grids, then searches with the values just placed in the filter fields.
     */
    private void initEntryData() {
        getModel().deleteEntryData(MIAN_ENTRYENTITY);
        getModel().deleteEntryData(BIZ_ENTRYENTITY);
        search(null);
    }

    /**
     * Builds a Map from filter control key to dimension number: a system dimension is keyed by its
     * number in lower case (Account gives "account"), a custom one by its slot key from the custom
     * map (for example "custom0"). The map drives F7 listener registration, F7 dimension lookup,
     * row sorting and export headers.
     */
    private void cacheF7ControlDimNumber() {
        Map<String, String> f7ControlDimNumber = new HashMap<>(16);
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        List<Dimension> dimensions = getShowDimensionList();
        for (Dimension dim : dimensions) {
            String number = dim.getNumber();
            if (SysDimensionEnum.include(number, true)) {
                f7ControlDimNumber.put(number.toLowerCase(), number);
            } else {
                f7ControlDimNumber.put(customDimKeyMap.get(number), number);
            }
        }
        getPageCache().put("f7ControlDimNumber", SerializationUtils.serializeToBase64(f7ControlDimNumber));
    }

    private Map<String, String> getF7ControlDimNumber() {
        String f7ControlDimNumber = getPageCache().get("f7ControlDimNumber");
        if (f7ControlDimNumber != null) {
            return SerializationUtils.deSerializeFromBase64(f7ControlDimNumber);
        }
        return new HashMap<>();
    }

    /**
     * Walks sortWayList and keeps the keys that have a dimension in the F7 map, so columns come
     * out in a fixed order. Example: with entity, account and custom0 mapped, the result is
     * entity, account, custom0, or e_entity, e_account, e_custom0 when isEntry is true.
     */
    private List<String> getOrderDimControlKeys(boolean isEntry) {
        List<String> controlKeys = new ArrayList<>();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        for (String key : sortWayList) {
            if (f7ControlDimNumber.get(key) == null) {
                continue;
            }
            if (isEntry) {
                controlKeys.add("e_" + key);
            } else {
                controlKeys.add(key);
            }
        }
        return controlKeys;
    }

    /**
     * Same walk as getOrderDimControlKeys, but returns the dimension numbers so header names line
     * up with the "e_" columns.
     */
    private List<String> getOrderDimNumbers() {
        List<String> dimNumbers = new ArrayList<>();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        for (String key : sortWayList) {
            if (f7ControlDimNumber.get(key) != null) {
                dimNumbers.add(f7ControlDimNumber.get(key));
            }
        }
        return dimNumbers;
    }

    /**
     * Gives each custom dimension the next slot (first custom0, then custom1) and sets its name as
     * the caption of both the filter F7 and the grid column. It caches dimension number to slot
     * key, which later maps tie back to these controls.
     */
    private void updateCusDimShowInfo() {
        List<Dimension> customDimensions = getCustomDimensions();
        Map<String, String> customDimKeyMap = new HashMap<>(16);
        int i = 0;
        for (Dimension dimension : customDimensions) {
            String customDimKey = PRE_F7_CUSTOM + i;
            BasedataEdit control = (BasedataEdit) getControl(customDimKey);
            control.setCaption(new LocaleString(dimension.getName()));
            String entryCustomDimKey = PRE_ENTRY_CUSTOM + i;
            TextEdit entrControl = (TextEdit) getControl(entryCustomDimKey);
            entrControl.setCaption(new LocaleString(dimension.getName()));
            customDimKeyMap.put(dimension.getNumber(), customDimKey);
            i++;
        }
        cacheCustomDimKeyMap(customDimKeyMap);
    }

    /**
     * Writes model, dataset and dimension defaults between beginInit and endInit so the values are
     * set without property-change handling. With pre-selected ids from the caller, each shown
     * dimension keeps only read-permitted ids; a multi-select field gets them all, a single-select
     * field the first. Without them, every shown dimension gets one default member.
     */
    private void initFilterPanelF7Data() {
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, List<Long>> dimKeyValueMap = getDimKeyValueMap();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        getModel().beginInit();
        getModel().setValue("model", getModelId());
        getModel().setValue("dataset", getDataSetId());
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        if (dimKeyValueMap.size() != 0) {
            for (Map.Entry<String, List<Long>> entry : dimKeyValueMap.entrySet()) {
                String dimNumber = entry.getKey();
                if (!showDimensionNums.contains(dimNumber)) {
                    continue;
                }
                List<Long> dimMemValue = entry.getValue();
                String controlKey = dimNumber.toLowerCase();
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    controlKey = customDimKeyMap.get(dimNumber);
                }
                // A null permission set means no restriction here, so the list is kept as passed.
                Set<Long> _permissions = DimMembPermHelper.getReadPermMembIds(dimNumber, getModelId(), bizModel, true);
                if (_permissions!= null){
                    // retainAll changes the cached list in place; an empty result leaves the field
                    // unset.
                    dimMemValue.retainAll(_permissions);
                }
                if (!dimMemValue.isEmpty()) {
                    Control control = getControl(controlKey);
                    if (control instanceof MulBasedataEdit) {
                        getModel().setValue(controlKey, dimMemValue.toArray());
                    } else if (control instanceof BasedataEdit) {
                        getModel().setValue(controlKey, dimMemValue.get(0));
                    }
                }
            }
        } else {
            List<Dimension> dimensions = getShowDimensionList();
            Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
            for (Dimension dimension : dimensions) {
                Long memberId = 0L;
                String dimNumber = dimension.getNumber();
                String controlKey = dimNumber.toLowerCase();
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    controlKey = customDimKeyMap.get(dimNumber);
                }
                // A model manager gets the first member the cache returns for the dimension; other
                // users get the first of their read-permitted ids, whose order comes from a
                // HashSet, or 0 when they have none.
                boolean isModelManager = MemberPermHelper.isModelManager(getModelId());
                if(isModelManager){
                    List<Member> members = modelCacheHelper.getMembers(dimNumber);
                    memberId = members.get(0).getId();
                }else{
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, getModelId(), bizModelId, DataPermTypeEnum.READ, true);
                    if(CollectionUtils.isNotEmpty(permMembIds)) {
                        memberId = new ArrayList<>(permMembIds).get(0);
                    }
                }
                // The value is wrapped in an array, the form a multi-select base-data field takes.
                getModel().setValue(controlKey, new Object[]{memberId});
            }
        }
        getModel().endInit();
    }

    private void cacheCustomDimKeyMap(Map<String, String> customDimKeyMap) {
        getPageCache().put(CACHE_CUSTOM_DIMKEYMAP, SerializationUtils.serializeToBase64(customDimKeyMap));
    }

    /**
     * Returns an empty map before updateCusDimShowInfo has cached one.
     */
    private Map<String, String> getCustomDimKeyMap() {
        String cache_customDimKeyMap = getPageCache().get(CACHE_CUSTOM_DIMKEYMAP);
        if (cache_customDimKeyMap != null) {
            return SerializationUtils.deSerializeFromBase64(cache_customDimKeyMap);
        }
        return new HashMap<>();
    }

    /**
     * Keeps the shown dimensions that are not system dimensions, in show order; this order fixes
     * which custom slot each one gets.
     */
    private List<Dimension> getCustomDimensions() {
        List<Dimension> dimensions = new ArrayList<>(10);
        List<Dimension> showDimensionList = getShowDimensionList();
        for (Dimension dimension : showDimensionList) {
            if (!SysDimensionEnum.include(dimension.getNumber(), true)) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * Dimension numbers of the shown dimensions, as a set for membership tests.
     */
    private Set<String> getShowDimensionNums() {
        Set<String> set = new HashSet<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        for (Dimension dimension : showDimensionList) {
            set.add(dimension.getNumber());
        }
        return set;
    }

    /**
     * Builds the row data, creates all grid rows in one batch and fills each row inside
     * beginInit/endInit before refreshing the grid once. For every dimension in a row's member map
     * it looks the member up by number and writes its display text to that dimension's "e_"
     * column; members not found and custom dimensions without a slot leave their cell blank.
     */
    private void initMainEntryData(Map<String, List<String>> queryParam, Boolean isNeedLoadMore) {
        List<RowDataEntity> rowDataEntities = getMainRowDataEntities(queryParam, isNeedLoadMore);
        log.info("rowDataEntities:" + rowDataEntities.size());
        if (CollectionUtils.isEmpty(rowDataEntities)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        String memDisType = getPageCache().get(MEM_DISTYPE);
        getModel().beginInit();
        int[] ints = getModel().batchCreateNewEntryRow(MIAN_ENTRYENTITY, rowDataEntities.size());
        int i = 0;
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            Map<String, String> dimMemberValMap = rowDataEntity.getDimMemberValueMap();
            // This JSON string is the row's identity: row click and export use it unchanged as the
            // detail-cache key, and the detail SQL is built from it.
            getModel().setValue("dimkeyvaluemap", SerializationUtils.toJsonString(dimMemberValMap), ints[i]);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Member member = modelCacheHelper.getMember(key, value);
                if (member != null) {
                    // Uses the display mode last chosen on the toolbar, so a new search keeps the
                    // current number/name setting.
                    String memberValue = getValueByDisplayType(member, memDisType);
                    if (SysDimensionEnum.include(key, true)) {
                        getModel().setValue("e_" + key.toLowerCase(), memberValue, ints[i]);
                    } else {
                        if (customDimKeyMap.get(key) != null) {
                            getModel().setValue("e_" + customDimKeyMap.get(key).toLowerCase(), memberValue, ints[i]);
                        }
                    }
                }
            }
            getModel().setValue("e_budget", rowDataEntity.getBudget(), ints[i]);
            getModel().setValue("e_occupy", rowDataEntity.getOccupy(), ints[i]);
            getModel().setValue("e_execute", rowDataEntity.getExecute(), ints[i]);
            getModel().setValue("e_initactual", rowDataEntity.getInitActual(), ints[i]);
            getModel().setValue("e_budoccupy", rowDataEntity.getBudOccupy(), ints[i]);
            getModel().setValue("e_balance", rowDataEntity.getBalance(), ints[i]);
            i++;
        }
        getModel().endInit();
        getView().updateView(MIAN_ENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCustomDimVisible();
        setICDimVisible();
        this.getView().setEnable(false, new String[]{"model", "dataset"});
        this.getView().setEnable(false, new String[]{MIAN_ENTRYENTITY, BIZ_ENTRYENTITY});
        filterSchemeByDataset();
    }

    /**
     * Shows the inter-company filter and column only when InternalCompany is among the shown
     * dimensions.
     */
    private void setICDimVisible() {
        Set<String> hashSet = getShowDimensionNums();
        boolean isContainIC = hashSet.contains("InternalCompany");
        getView().setVisible(isContainIC, new String[]{"internalcompany", "e_internalcompany"});
    }

    /**
     * Goes through all ten custom slots: a slot is shown only if its index is below the number of
     * custom dimensions and its mapped dimension is shown; every other slot hides both its filter
     * field and its column. Example: with two custom dimensions, custom0 and custom1 show and
     * custom2 to custom9 hide.
     */
    private void setCustomDimVisible() {
        List<String> hideKeys = new ArrayList<>();
        List<String> visibleKeys = new ArrayList<>();
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        int size = customDimKeyMap.size();
        for (int i = 0; i < 10; i++) {
            String f7Key = PRE_F7_CUSTOM + i;
            String entryf7Key = PRE_ENTRY_CUSTOM + i;
            if (i < size) {
                if (showDimensionNums.contains(f7ControlDimNumber.get(f7Key))) {
                    visibleKeys.add(f7Key);
                    visibleKeys.add(entryf7Key);
                    continue;
                }
            }
            hideKeys.add(f7Key);
            hideKeys.add(entryf7Key);
        }
        this.getView().setVisible(true, visibleKeys.toArray(new String[0]));
        this.getView().setVisible(false, hideKeys.toArray(new String[0]));
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        filterSchemeByDataset();
        this.getView().updateView("reportfilterap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(MIAN_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = (EntryGrid) this.getControl(BIZ_ENTRYENTITY);
        entryGrid1.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);
        addF7SelectListener(this::beforeF7Select, getF7ControlDimNumber().keySet().toArray(new String[0]));
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        Object source = event.getSource();
        if (key.equals("model")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(getView()));
            final ListShowParameter showParameter = event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(ModelUtil.getModelFilter(getView()), null));
        } else if (key.equals("dataset")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(getView()));
        } else if (source instanceof BasedataEdit) {
            dimF7Select(event, key);
        }
    }

    /**
     * Opens a multi-select member F7 for the dimension mapped from the control key, scoped to the
     * dataset and its business model. Version, data type, currency and metric allow only leaf
     * members, and only custom-dimension fields (keys starting with "custom") allow the root.
     */
    private void dimF7Select(BeforeF7SelectEvent event, String controlKey) {
        Object source = event.getSource();
        Long busModel = getModelCacheHelper().getBusModelByDataSet(getDataSetId());
        if (source instanceof BasedataEdit) {
            Long modelId = getModelId();
            final MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(controlKey)), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModel);
            f7Param.setDatasetId(getDataSetId());
            f7Param.setOnlySelLeaf(isOnlyLeaf(controlKey));
            f7Param.setCanSelectRoot(controlKey.startsWith(PRE_F7_CUSTOM));
            NewF7Utils.openF7(event, f7Param);
        }
    }

    private boolean isOnlyLeaf(String controlKey) {
        return "version".equals(controlKey)
                || "datatype".equals(controlKey)
                || "currency".equals(controlKey)
                || "metric".equals(controlKey);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        return f7ControlDimNumber.get(controlKey);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if (MIAN_ENTRYENTITY.equals(entryKey)) {
            refreshControlRecord();
        }
    }

    /**
     * Rebuilds the detail grid from every selected main row; with no selection it just clears the
     * grid. For each row, cached detail rows are reused when present, otherwise they are queried,
     * built and cached. Afterwards, names for organisations and accounts missing from the model
     * cache are looked up, cached for export and used to fill the grid.
     */
    private void refreshControlRecord() {
        int[] selectRows = getSelectRow();
        if (selectRows.length == 0) {
            getModel().deleteEntryData(BIZ_ENTRYENTITY);
            return;
        }
        List<BizRowDataEntity> selRowBizRowDataEntities = new ArrayList<>();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        for (int row : selectRows) {
            Object dimKeyValueMapJson = getModel().getValue("dimkeyvaluemap", row);
            // A selected row without its member JSON cannot be matched to control records, so the
            // user is asked to refresh.
            if (dimKeyValueMapJson == null) {
                throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin"));
            }
            List<BizRowDataEntity> singleRowBizRowDataEntities = getRowControlRecords(dimKeyValueMapJson.toString());
            // Null means the row was never loaded; an empty cached list counts as loaded and is
            // not queried again.
            if (singleRowBizRowDataEntities == null) {
                Map<String, String> dimKeyValueMap = SerializationUtils.fromJsonString(dimKeyValueMapJson.toString(), Map.class);
                // First query: the row's own control records, those with a blank frefbizid,
                // matched on the row's members.
                StringBuilder sqlBuilder = buildQueryControlRecordSql(dimKeyValueMap, modelCacheHelper, false);
                List<BgControlRecord> bgControlRecords = queryControlRecord(sqlBuilder);
                // Second query: records of other bills whose frefbizid is one of the biz ids from
                // the first query; their totals and bill numbers fill the write-off and
                // related-bill columns.
                List<BgControlRecord> relBillControlRecords = queryRelBillControlRecord(dimKeyValueMap, modelCacheHelper, bgControlRecords);
                Map<String, BigDecimal> relBillNwrifAmount = getRelBillNwrifAmount(relBillControlRecords);
                Map<String, Set<String>> relBillNumbers = getRelBillNumbers(relBillControlRecords);
                // Related records are merged into the page cache so the related-bill hyperlink can
                // open them later.
                cacheRelBillControlRecords(relBillControlRecords);
                Map<String, String> operationNameMap = queryOperationName(bgControlRecords);
                Map<Long, String> usernameMap = queryUserName(bgControlRecords);
                List<String> entityNumbers = bgControlRecords.stream()
                        .map(AbstractBgControlRecord::getEntityNumber)
                        .collect(Collectors.toList());
                Map<String, String> billTypeName = getBillTypeName(entityNumbers);
                singleRowBizRowDataEntities = buildBizRowDataEntity(bgControlRecords, relBillNwrifAmount, operationNameMap, usernameMap, relBillNumbers, billTypeName);
                cacheRowControlRecords(dimKeyValueMapJson.toString(), singleRowBizRowDataEntities);
            }
            selRowBizRowDataEntities.addAll(singleRowBizRowDataEntities);
        }
        // Ids are gathered from every selected row's detail, so one lookup covers the whole grid.
        List<Long> reqOrgUnitIds = selRowBizRowDataEntities.stream()
                .map(BizRowDataEntity::getOrgunit)
                .collect(Collectors.toList());
        Map<Long, String> reqOrgUnitMap = getReqOrgUnitMember(reqOrgUnitIds, modelCacheHelper);
        // Cached so export can name organisations outside the model cache without querying again.
        cacheReqOrgAccountUnitMap("reqOrgUnitMap",reqOrgUnitMap);
        List<Long> reqAccountIds = selRowBizRowDataEntities.stream()
                .map(BizRowDataEntity::getAccount)
                .collect(Collectors.toList());
        Map<Long, String> reqAccountMap = getReqAccountMember(reqAccountIds, modelCacheHelper);
        cacheReqOrgAccountUnitMap("reqAccountMap",reqAccountMap);
        updateBizRowDataEntity(selRowBizRowDataEntities, reqOrgUnitMap, reqAccountMap);

    }

    /**
     * Stores the id-to-name map Base64-serialized under the given page-cache key.
     */
    private void cacheReqOrgAccountUnitMap(String key,Map<Long, String> reqOrgAccountUnitMap) {
        getPageCache().put(key, SerializationUtils.serializeToBase64(reqOrgAccountUnitMap));
    }

    /**
     * Returns an empty map when nothing was cached under the key.
     */
    private Map<Long, String> getCacheReqOrgAccountUnitMap(String key) {
        String cache = getPageCache().get(key);
        if (cache != null) {
            return SerializationUtils.deSerializeFromBase64(cache);
        }
        return new HashMap<>();
    }

    /**
     * Maps bill entity number to bill-type name from eb_structofbill; an empty list returns an
     * empty map without a query.
     */
    private Map<String, String> getBillTypeName(List<String> entityNumbers) {
        Map<String, String> billTypeName = new HashMap<>(16);
        if (!entityNumbers.isEmpty()) {
            QFilter filter = new QFilter("number", "in", entityNumbers);
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_structofbill", "name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                billTypeName.put(obj.getString("number"), obj.getString("name"));
            }
        }
        return billTypeName;
    }

    /**
     * Only ids with no member in the model's Account dimension are looked up, in
     * er_expenseitemedit; an id not found there stays mapped to null. Callers use this map only
     * after the Account member lookup fails.
     */
    private Map<Long, String> getReqAccountMember(List<Long> reqAccountIds, IModelCacheHelper modelCacheHelper) {
        Map<Long, String> accountMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqAccountIds)) {
            return accountMap;
        }
        for (Long reqAccountId : reqAccountIds) {
            Member member = modelCacheHelper.getMember("Account", reqAccountId);
            if (null == member) {
                accountMap.put(reqAccountId, null);
            }
        }
        if (!accountMap.isEmpty()) {
            QFilter filter = new QFilter("id", "in", accountMap.keySet());
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                accountMap.put(obj.getLong("id"), obj.getString("name"));
            }
        }
        return accountMap;
    }

    /**
     * Same approach as getReqAccountMember for organisations: ids missing from the Entity
     * dimension are named from bos_org, and unmatched ids map to null.
     */
    private Map<Long, String> getReqOrgUnitMember(List<Long> reqOrgUnitIds, IModelCacheHelper modelCacheHelper) {
        Map<Long, String> reqOrgUnitMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqOrgUnitIds)) {
            return reqOrgUnitMap;
        }
        for (Long reqOrgUnitId : reqOrgUnitIds) {
            Member member = modelCacheHelper.getMember("Entity", reqOrgUnitId);
            if (null == member) {
                reqOrgUnitMap.put(reqOrgUnitId, null);
            }
        }
        QFilter filter = new QFilter("id", "in", reqOrgUnitMap.keySet());
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name, number", filter.toArray());
        for (DynamicObject obj : objs.values()) {
            reqOrgUnitMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return reqOrgUnitMap;
    }

    /**
     * Maps each creator id of the records to its user name from bos_user; no records gives an
     * empty map without a query.
     */
    private Map<Long, String> queryUserName(List<BgControlRecord> bgControlRecords) {
        Map<Long, String> usernameMap = new HashMap<>(16);
        List<Long> userIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return usernameMap;
        }
        bgControlRecords.forEach(e -> userIds.add(e.getCreator()));
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "name,id", new QFilter("id", "in", userIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                usernameMap.put(object.getLong("id"), object.getString("name"));
            }
        }
        return usernameMap;
    }

    /**
     * Keys the result as entity number + "_" + operation number, for example "billA" + "_" +
     * "audit" gives "billA_audit". The two IN filters are independent, so other pairs can also
     * come back, but callers only read the exact pair of a record.
     */
    private Map<String, String> queryOperationName(List<BgControlRecord> bgControlRecords) {
        Map<String, String> operationNameMap = new HashMap<>(16);
        List<String> entityNumbers = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return operationNameMap;
        }
        bgControlRecords.forEach(e -> {
            entityNumbers.add(e.getEntityNumber());
            numbers.add(e.getOperation());
        });
        QFilter qFilter1 = new QFilter("fieldtable", "in", entityNumbers);
        QFilter qFilter2 = new QFilter("number", "in", numbers);
        String selectFiled = "fieldtable,number,name";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFiled, new QFilter[]{qFilter1, qFilter2});
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                String entitynumber = object.getString("fieldtable");
                String operationNumber = object.getString("number");
                String operationName = object.getString("name");
                operationNameMap.put(entitynumber + "_" + operationNumber, operationName);
            }
        }
        return operationNameMap;
    }

    /**
     * Collects the non-blank biz ids as quoted SQL literals, doubling single quotes (O'1 becomes
     * 'O''1'), and queries records whose frefbizid is among them. No records or no usable ids
     * returns an empty list without a query.
     */
    private List<BgControlRecord> queryRelBillControlRecord(Map<String, String> dimKeyValueMap, IModelCacheHelper modelCacheHelper, List<BgControlRecord> bgControlRecords) {
        List<BgControlRecord> controlRecords = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return controlRecords;
        }
        List<String> bizIds = new ArrayList<>();
        bgControlRecords.forEach(e -> {
            if (StringUtils.isNotBlank(e.getBizId())) {
                bizIds.add("'" + e.getBizId().replace("'", "''") + "'");
            }
        });
        if (CollectionUtils.isEmpty(bizIds)) {
            return controlRecords;
        }
        // Built with isQueryRelBill true, so BudgetPeriod is not matched and the blank-frefbizid
        // condition is left out.
        StringBuilder relBillSqlBuilder = buildQueryControlRecordSql(dimKeyValueMap, modelCacheHelper, true);
        relBillSqlBuilder.append(" and frefbizid in (").append(StringUtils.join(bizIds.toArray(), ",")).append(")");
        controlRecords = queryControlRecord(relBillSqlBuilder);
        return controlRecords;
    }

    /**
     * Sums related amounts per change-type number + referenced biz id, skipping records without a
     * ChangeType member. Example: two Occupation records referencing bill 100 with -30 and -20
     * give "Occupation100" = -50.
     */
    private Map<String, BigDecimal> getRelBillNwrifAmount(List<BgControlRecord> controlRecords) {
        Map<String, BigDecimal> relBillNwrifAmount = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords) {
            kd.epm.eb.common.model.Member member = bgControlRecord.getMember("ChangeType");
            if(member == null) continue;
            BigDecimal amounts = relBillNwrifAmount.computeIfAbsent(member.getNumber() + bgControlRecord.getRefBizId(), e -> BigDecimal.ZERO);
            relBillNwrifAmount.put(member.getNumber() + bgControlRecord.getRefBizId(), amounts.add(bgControlRecord.getAmount()));
        }
        log.info("relBillNwrifAmount--" + SerializationUtils.toJsonString(relBillNwrifAmount));
        return relBillNwrifAmount;
    }

    /**
     * Same key as getRelBillNwrifAmount, mapped to the set of referencing bill numbers, so a bill
     * with several records appears once.
     */
    private Map<String, Set<String>> getRelBillNumbers(List<BgControlRecord> controlRecords) {
        Map<String, Set<String>> relBillNumbers = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords) {
            String bizNumber = bgControlRecord.getBizNumber();
            kd.epm.eb.common.model.Member member = bgControlRecord.getMember("ChangeType");
            if(member == null) continue;
            Set<String> numbers = relBillNumbers.computeIfAbsent(member.getNumber() + bgControlRecord.getRefBizId(), e -> new HashSet<>(16));
            numbers.add(bizNumber);
        }
        return relBillNumbers;
    }

    /**
     * Read-modify-write of the whole cached map: records from newly clicked rows are added to
     * those already cached until the next search removes the key.
     */
    private void cacheRelBillControlRecords(List<BgControlRecord> controlRecords) {
        Map<String, List<BgControlRecord>> cacheRelBillControlRecords = getCacheRelBillControlRecords();
        for (BgControlRecord bgControlRecord : controlRecords) {
            String refBizId = bgControlRecord.getRefBizId();
            kd.epm.eb.common.model.Member member = bgControlRecord.getMember("ChangeType");
            if(member == null) continue;
            List<BgControlRecord> relControlRecords = cacheRelBillControlRecords.computeIfAbsent(member.getNumber() + refBizId, e -> new ArrayList<>());
            relControlRecords.add(bgControlRecord);
        }
        log.info("cacheRelBillControlRecords--" + SerializationUtils.toJsonString(cacheRelBillControlRecords));
        getPageCache().put(CACHE_RELBILL_CONTROLRECORDS, SerializationUtils.serializeToBase64(cacheRelBillControlRecords));
    }

    /**
     * Returns an empty map before anything is cached.
     */
    private Map<String, List<BgControlRecord>> getCacheRelBillControlRecords() {
        Map<String, List<BgControlRecord>> cacheRelBillControlRecords = new HashMap<>(16);
        String pageCache = getPageCache().get(CACHE_RELBILL_CONTROLRECORDS);
        if (pageCache != null) {
            cacheRelBillControlRecords = SerializationUtils.deSerializeFromBase64(pageCache);
        }
        return cacheRelBillControlRecords;
    }

    /**
     * Reads control records from the per-business-model table "t_eb_cr" + id; if that table does
     * not exist, an empty list is returned. The SELECT comes from BgControlRecordUtils for the
     * model, followed by the given WHERE clause. Each row becomes a BgControlRecord whose
     * organisation, account and control-dimension members get number and name from the model cache
     * when found. The DataSet is closed by try-with-resources.
     */
    private List<BgControlRecord> queryControlRecord(StringBuilder sqlBuilder) {
        List<BgControlRecord> records = new LinkedList<>();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long busModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        String crTable = "t_eb_cr" + busModel;
        if (!DB.exitsTable(BgBaseConstant.epm, crTable)) {
            return records;
        }
        BizModel model = getBizModel(crTable);
        StringBuilder sql = BgControlRecordUtils.getSql(model);
        sql.append(sqlBuilder);
        log.info("queryControlRecord--" + sql);
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql.toString())) {
            if (ds != null) {
                String field = null;
                Row row = null;
                BgControlRecord record = null;
                kd.epm.eb.common.model.Member member = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    record = new BgControlRecord();
                    record.setId(row.getLong("fid"));
                    record.setModelId(row.getLong("fmodelid"));
                    record.setEntityNumber(row.getString("fentitynumber"));
                    record.setBizId(row.getString("fbizid"));
                    record.setBizNumber(row.getString("fbiznumber"));
                    record.setOperation(row.getString("foperation"));
                    record.setAmount(row.getBigDecimal("famount"));
                    record.setBizModel(model);
                    record.setRefBizId(row.getString("frefbizid"));
                    record.setCreator(row.getLong("fcreatorid"));
                    record.setCreateTime(row.getDate("fcreatetime"));
                    // Organisation and account keep only their id when the model cache has no such
                    // member; the name maps built in refreshControlRecord cover that case.
                    record.setReqOrgUnit(new kd.epm.eb.common.model.Member(row.getLong("freqorgunitid")));
                    Member entity = modelCacheHelper.getMember("Entity",record.getReqOrgUnit().getId());
                    if(entity != null){
                        kd.epm.eb.common.model.Member reqOrgUnit = record.getReqOrgUnit();
                        reqOrgUnit.setNumber(entity.getNumber());
                        reqOrgUnit.setName(entity.getName());
                    }
                    record.setReqAccount(new kd.epm.eb.common.model.Member(row.getLong("freqaccountid")));
                    Member account = modelCacheHelper.getMember("Account",record.getReqAccount().getId());
                    if(account != null){
                        kd.epm.eb.common.model.Member reqAccount = record.getReqAccount();
                        reqAccount.setNumber(account.getNumber());
                        reqAccount.setName(account.getName());
                    }
                    Map<String, String> fields = BgControlRecordUtils.getCommFields(model);
                    // A user-defined dimension reads its id from the column BgControlUtils maps
                    // for it; other dimensions use the common field map keyed by dimension number.
                    for (kd.epm.eb.common.model.Dimension dimension : model.getDimensions()) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                            field = BgControlUtils.getUserDefinedIdField(dimension);
                        } else {
                            field = fields.get(dimension.getNumber());
                        }
                        member = new kd.epm.eb.common.model.Member(row.getLong(field));
                        Member member1 = modelCacheHelper.getMember(dimension.getNumber(), member.getId());
                        if(member1 != null){
                            member.setNumber(member1.getNumber());
                            member.setName(member1.getName());
                        }
                        member.setDimension(dimension);
                        record.setMember(member);
                    }
                    records.add(record);
                }
            }
        }
        return records;
    }

    /**
     * For a model that is not an EB model, the control business-model id is taken from the
     * table-name suffix, so "t_eb_cr123" gives 123. Control dimensions are loaded only when the
     * model has none yet.
     */
    private BizModel getBizModel(String crTable) {
        BizModel model = new BizModel(ModelUtils.getModel(getModelId()));
        if (!model.isEBByModel() && crTable.startsWith("t_eb_cr")) {//非EB模型时，从控制记录表名取控制业务模型id
            model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
        }
        if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
            BgControlUtils.queryControlDimension(model);
            List<kd.epm.eb.common.model.Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
            dimensions = model.filterControlDims(dimensions);
            model.setDimension(dimensions);
        }
        return model;
    }


    /**
     * Read-modify-write of the whole cached map, adding or replacing the entry for one row's
     * member JSON.
     */
    private void cacheRowControlRecords(String dimKeyValueMapJson, List<BizRowDataEntity> singleRowBizRowDataEntities) {
        Map<String, List<BizRowDataEntity>> allRowControlRecords = new HashMap<>(16);
        String cache_allRowControlRecords = getPageCache().get(CACHE_ALL_ROWCONTROLRECORDS);
        if (cache_allRowControlRecords != null) {
            allRowControlRecords = SerializationUtils.deSerializeFromBase64(cache_allRowControlRecords);
        }
        allRowControlRecords.put(dimKeyValueMapJson, singleRowBizRowDataEntities);
        getPageCache().put(CACHE_ALL_ROWCONTROLRECORDS, SerializationUtils.serializeToBase64(allRowControlRecords));
    }

    /**
     * Returns an empty map before any detail has been cached.
     */
    private Map<String, List<BizRowDataEntity>> getAllRowControlRecords() {
        Map<String, List<BizRowDataEntity>> allRowControlRecords = new HashMap<>(16);
        String cache_allRowControlRecords = getPageCache().get(CACHE_ALL_ROWCONTROLRECORDS);
        if (cache_allRowControlRecords != null) {
            allRowControlRecords = SerializationUtils.deSerializeFromBase64(cache_allRowControlRecords);
        }
        return allRowControlRecords;
    }

    /**
     * Returns null for a row not yet loaded, which refreshControlRecord treats as a cache miss.
     */
    private List<BizRowDataEntity> getRowControlRecords(String dimKeyValueMapJson) {
        return getAllRowControlRecords().get(dimKeyValueMapJson);
    }

    /**
     * Turns control records into detail rows and skips any whose change-type member is not in the
     * model cache. Occupation rows get the occupied amount and, when related bills exist, the
     * written-off total and what is left, for example 100 + (-30) = 70. Execute rows get the
     * executed amount and its written-off total. Rows of any other change type carry no amount.
     */
    private List<BizRowDataEntity> buildBizRowDataEntity(List<BgControlRecord> bgControlRecords, Map<String, BigDecimal> relBillControlRecords, Map<String, String> operationNameMap, Map<Long, String> usernameMap, Map<String, Set<String>> relBillNumbersMap, Map<String, String> billTypeName) {
        IModelCacheHelper orCreate = getModelCacheHelper();
        List<BizRowDataEntity> bizRowDataEntities = new ArrayList<>();
        if (bgControlRecords == null || bgControlRecords.size() <= 0) {
            return bizRowDataEntities;
        }
        for (BgControlRecord bgControlRecord : bgControlRecords) {
            kd.epm.eb.common.model.Member changeType = bgControlRecord.getMember(SysDimensionEnum.ChangeType.getNumber());
            Member changeMember = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), changeType.getId());
            if(changeMember == null)
                continue;
            BigDecimal amount = bgControlRecord.getAmount();
            String bizId = bgControlRecord.getBizId();
            BizRowDataEntity bizRowDataEntity = new BizRowDataEntity();
            bizRowDataEntity.setOrgunit(bgControlRecord.getReqOrgUnitId());
            bizRowDataEntity.setAccount(bgControlRecord.getReqAccountId());
            bizRowDataEntity.setPeriod(bgControlRecord.getMember("BudgetPeriod").getId());
            bizRowDataEntity.setCurrency(bgControlRecord.getMember("Currency").getId());
            bizRowDataEntity.setEntitynumber(bgControlRecord.getEntityNumber());
            bizRowDataEntity.setBillTypeName(billTypeName.get(bgControlRecord.getEntityNumber()));
            bizRowDataEntity.setBizId(bgControlRecord.getBizId());
            bizRowDataEntity.setChangeTypeMemNumber(changeMember.getNumber());
            bizRowDataEntity.setBiznumber(bgControlRecord.getBizNumber());
            bizRowDataEntity.setUserId(bgControlRecord.getCreator());
            bizRowDataEntity.setUserName(usernameMap.get(bgControlRecord.getCreator()));
            bizRowDataEntity.setCreatetime(bgControlRecord.getCreateTime());
            // Same change-type + biz id key as getRelBillNumbers; several related bill numbers are
            // joined with ";".
            Set<String> relBillNumbers = relBillNumbersMap.get(changeMember.getNumber() + bizId);
            if (relBillNumbers != null) {
                bizRowDataEntity.setRelBillNumber(StringUtils.join(relBillNumbers.toArray(), ";"));
            }
            // Falls back to the raw operation number when no registered name exists for the
            // entity/operation pair.
            String operationName = bgControlRecord.getOperation();
            if (operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation()) != null) {
                operationName = operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation());
            }
            bizRowDataEntity.setOperation(operationName);
            if ("Occupation".equals(changeMember.getNumber())) {
                bizRowDataEntity.setOccupy(amount);
                BigDecimal bigDecimal = relBillControlRecords.get("Occupation" + bizId);
                if (bigDecimal != null) {
                    bizRowDataEntity.setNwriteoff(bigDecimal);
                    bizRowDataEntity.setNleftoccupy(amount.add(bigDecimal));
                }
            } else if ("Execute".equals(changeMember.getNumber())) {
                bizRowDataEntity.setExecute(amount);
                BigDecimal bigDecimal = relBillControlRecords.get("Execute" + bizId);
                if (bigDecimal != null) {
                    bizRowDataEntity.setNwriteexecute(bigDecimal);
                }
            }
            bizRowDataEntities.add(bizRowDataEntity);
        }
        // Sorts by bill number ignoring case, then by creation time, so records of one bill sit
        // together in time order.
        bizRowDataEntities.sort(new Comparator<BizRowDataEntity>() {
            @Override
            public int compare(BizRowDataEntity o1, BizRowDataEntity o2) {
                String biznumber1 = o1.getBiznumber();
                String biznumber2 = o2.getBiznumber();
                Date createtime1 = o1.getCreatetime();
                Date createtime2 = o2.getCreatetime();
                int seq = biznumber1.compareToIgnoreCase(biznumber2);
                if (seq == 0) {
                    seq = createtime1.compareTo(createtime2);
                }
                return seq;
            }
        });
        return bizRowDataEntities;
    }

    /**
     * Rebuilds the detail grid inside beginInit/endInit and refreshes it once. Organisation and
     * account names come from the model cache, else from the fallback maps; period and currency
     * are set as ids only when the member exists.
     */
    private void updateBizRowDataEntity(List<BizRowDataEntity> bizRowDataEntities, Map<Long, String> reqOrgUnitMap, Map<Long, String> reqAccountMap) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        getModel().beginInit();
        getModel().deleteEntryData(BIZ_ENTRYENTITY);
        if (bizRowDataEntities.size() > 0) {
            int[] rows = getModel().batchCreateNewEntryRow(BIZ_ENTRYENTITY, bizRowDataEntities.size());
            int i = 0;
            for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(BIZ_ENTRYENTITY, rows[i]);
                Member entity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), bizRowDataEntity.getOrgunit());
                if (entity != null) {
                    entryRowEntity.set("f_entity", entity.getName());
                } else {
                    entryRowEntity.set("f_entity", reqOrgUnitMap.get(bizRowDataEntity.getOrgunit()));
                }
                Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), bizRowDataEntity.getAccount());
                if (account != null) {
                    entryRowEntity.set("f_account", account.getName());
                } else {
                    entryRowEntity.set("f_account", reqAccountMap.get(bizRowDataEntity.getAccount()));
                }
                Member period = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), bizRowDataEntity.getPeriod());
                if (period != null) {
                    entryRowEntity.set("f_period_id", period.getId());
                }
                Member currency = modelCacheHelper.getMember(SysDimensionEnum.Currency.getNumber(), bizRowDataEntity.getCurrency());
                if (currency != null) {
                    entryRowEntity.set("f_currency_id", currency.getId());
                }
                // f_entitynumber shows the bill-type name, while f_billentitynumber keeps the
                // entity number that openCurBill needs to open the bill.
                entryRowEntity.set("f_entitynumber", bizRowDataEntity.getBillTypeName());
                entryRowEntity.set("f_billentitynumber", bizRowDataEntity.getEntityNumber());
                entryRowEntity.set("f_bizid", bizRowDataEntity.getBizId());
                entryRowEntity.set("f_biznumber", bizRowDataEntity.getBiznumber());
                entryRowEntity.set("t_creator_id", bizRowDataEntity.getUserId());
                entryRowEntity.set("f_createtime", bizRowDataEntity.getCreatetime());
                entryRowEntity.set("f_operation", bizRowDataEntity.getOperation());
                entryRowEntity.set("f_refbiznumber", bizRowDataEntity.getRelBillNumber());
                entryRowEntity.set("f_changetypememnumber", bizRowDataEntity.getChangeTypeMemNumber());
                entryRowEntity.set("f_occupy", bizRowDataEntity.getOccupy());
                entryRowEntity.set("f_nwriteoff", bizRowDataEntity.getNwriteoff());
                entryRowEntity.set("f_nleftoccupy", bizRowDataEntity.getNleftoccupy());
                entryRowEntity.set("f_execute", bizRowDataEntity.getExecute());
                entryRowEntity.set("f_nwriteexecute", bizRowDataEntity.getNwriteexecute());
                i++;
            }
        }
        getModel().endInit();
        getView().updateView(BIZ_ENTRYENTITY);
    }

    /**
     * Builds the WHERE clause from the model id and, for each shown dimension, a condition on its
     * record field. ChangeType is limited to the Occupation and Execute ids, AuditTrail to
     * EntityInput, DataType to Actual and Version to ACTUAL. Other dimensions must equal the row's
     * member, and a member missing from the cache adds no condition. Values are numeric ids from
     * the model cache.
     */
    private StringBuilder buildQueryControlRecordSql(Map<String, String> dimMemberValueMap, IModelCacheHelper modelCacheHelper, boolean isQueryRelBill) {
        Long modelId = getModelId();
        StringBuilder sql = new StringBuilder();
        sql.append("  where ");
        List<String> sqlWhere = new ArrayList<>();
        sqlWhere.add("fmodelid = " + modelId);
        Map<String, String> bgMdRecordFields = BgControlRecordUtils.getBgMdRecordFields();
        List<Dimension> showDimensionList = getShowDimensionList();
        for (Dimension dimension : showDimensionList) {
            String dimNumber = dimension.getNumber();
            String field = bgMdRecordFields.get(dimNumber);
            if (dimNumber.equals("ChangeType")) {
                List<Long> members = new ArrayList<>(2);
                Member occupy = modelCacheHelper.getMember(dimNumber, "Occupation");
                Member execute = modelCacheHelper.getMember(dimNumber, "Execute");
                if (occupy != null) {
                    members.add(occupy.getId());
                }
                if (execute != null) {
                    members.add(execute.getId());
                }
                sqlWhere.add(field + "  in  (" + StringUtils.join(members.toArray(),",") + ")");
            } else if (dimNumber.equals("AuditTrail")) {
                Member entityInput = modelCacheHelper.getMember(dimNumber, "EntityInput");
                if (entityInput != null) {
                    sqlWhere.add(field + "=" + entityInput.getId());
                }
            } else if (dimNumber.equals("DataType")) {
                Member actual = modelCacheHelper.getMember(dimNumber, "Actual");
                if (actual != null) {
                    sqlWhere.add(field + "=" + actual.getId());
                }
            } else if (dimNumber.equals("Version")) {
                Member actual = modelCacheHelper.getMember(dimNumber, "ACTUAL");
                if (actual != null) {
                    sqlWhere.add(field + "=" + actual.getId());
                }
            } else {
                // Related bills can be posted in other periods, so BudgetPeriod is not matched for
                // them.
                if (isQueryRelBill) {//查关联单据的控制记录时，不限定预算期间
                    if (dimNumber.equals("BudgetPeriod")) {
                        continue;
                    }
                }
                if(SysDimensionEnum.include(dimNumber, true)) {
                    Member member = modelCacheHelper.getMember(dimNumber, dimMemberValueMap.get(dimNumber));
                    if (member != null) {
                        sqlWhere.add(field + "=" + member.getId());
                    }
                }else{
                    Member cusMember = modelCacheHelper.getMember(dimNumber, dimMemberValueMap.get(dimNumber));
                    if(cusMember != null){
                        // Custom dimensions use the user-defined column with the index from the
                        // mapped field, so "dim3" gives fuserdefinedid3.
                        String index = dimension.getFieldMapped().replaceAll("dim","");
                        sqlWhere.add("fuserdefinedid"+index+"="+cusMember.getId());
                    }
                }
            }
        }
        sql.append(StringUtils.join(sqlWhere.toArray(), " and "));
        // Own records are those whose frefbizid holds a single space; related-bill queries add
        // their own frefbizid IN condition instead.
        if (!isQueryRelBill) {
            sql.append(" and frefbizid = ' ' ");
        }
        return sql;
    }

    /**
     * Row indexes currently selected in the main grid; an empty array when none.
     */
    private int[] getSelectRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(MIAN_ENTRYENTITY);
        return entryGrid.getSelectRows();
    }

    private String selectField() {
        return "account,reqaccount,reqorgunit,orgunit,operation,changetype,bizid,refbizid,audittrail,datatype,version,currency,metricuserdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7,amount,entitynumber,biznumber,createtime,creator,period";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (key) {
            case "model": {
                toDealModelChange(changeSet[0]);
                break;
            }
            case "dataset": {
                toDealDataSetChange();
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        event.getCallBackId();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("mulRelBillSel".equals(backKey)) {
            if (returnData == null) {
                return;
            }
            mulRelBillSelClose(returnData);
        }
    }

    /**
     * The chooser returns a Map whose "selectBill" list holds the chosen bill numbers; exactly one
     * is required. The records cached by openMulRelBillSelPage are read back, and any record with
     * the chosen number is opened by its entity number and biz id.
     */
    private void mulRelBillSelClose(Object returnData) {
        if (returnData instanceof Map) {
            List<String> selectBill = new ArrayList<>(10);
            if (((HashMap) returnData).get("selectBill") != null) {
                selectBill = (List<String>) ((HashMap) returnData).get("selectBill");
            }
            if (selectBill.size() == 0) {
                return;
            }
            if (selectBill.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只可选择一条单据", "RelQueryExecuteRecordPlugin_2", "epm-eb-formplugin"));
                return;
            }
            String curopen_mulRelBillSelControlRecord = getPageCache().get("curopen_mulRelBillSelControlRecord");
            List<BgControlRecord> relBillControlRecords = (List<BgControlRecord>) SerializationUtils.deSerializeFromBase64(curopen_mulRelBillSelControlRecord);
            if (relBillControlRecords == null) {
                getView().showErrorNotification(ResManager.loadKDString("关联单据缓存失败。", "RelQueryExecuteRecordPlugin_3", "epm-eb-formplugin"));
                return;
            }
            for (BgControlRecord bgControlRecord : relBillControlRecords) {
                String number = bgControlRecord.getBizNumber();
                if (StringUtils.equals(number, selectBill.get(0))) {
                    openBill(bgControlRecord.getEntityNumber(), bgControlRecord.getBizId());
                }
            }
        }
    }

    private void toDealModelChange(ChangeData changeData) {
        changeData.getNewValue();
    }

    private void toDealDataSetChange() {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        String fieldName = evt.getFieldName();
        if ("f_biznumber".equals(fieldName)) {
            openCurBill(evt);
        } else if ("f_refbiznumber".equals(fieldName)) {
            openRelBill(evt);
        }
    }

    /**
     * Reads the bill id and entity number stored on the clicked row and opens the bill only when
     * both are present.
     */
    private void openCurBill(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String bizid = (String) getModel().getValue("f_bizid", rowIndex);
        String billEntityNumber = (String) getModel().getValue("f_billentitynumber", rowIndex);
        if (StringUtils.isNotBlank(bizid) && StringUtils.isNotBlank(billEntityNumber)) {
            openBill(billEntityNumber, bizid);
        }
    }

    /**
     * Finds the row's related records with the same change type + biz id key used when caching.
     * One distinct bill number opens that bill directly using the first record; several open a
     * chooser. Nothing cached (for example after a new search) does nothing.
     */
    private void openRelBill(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String bizid = (String) getModel().getValue("f_bizid", rowIndex);
        String changeTypeMemNumber = (String) getModel().getValue("f_changetypememnumber", rowIndex);
        Map<String, List<BgControlRecord>> cacheRelBillControlRecords = getCacheRelBillControlRecords();
        List<BgControlRecord> relBillControlRecords = cacheRelBillControlRecords.get(changeTypeMemNumber + bizid);
        if (CollectionUtils.isEmpty(relBillControlRecords)) {
            return;
        }
        Set<String> relBillNumbers = relBillControlRecords.stream()
                .map(AbstractBgControlRecord::getBizNumber).collect(Collectors.toSet());
        if (relBillNumbers.size() == 1) {
            BgControlRecord bgControlRecord = relBillControlRecords.get(0);
            openBill(bgControlRecord.getEntityNumber(), bgControlRecord.getBizId());
        } else {
            openMulRelBillSelPage(relBillControlRecords);
        }
    }

    /**
     * Offers each distinct related bill number as a single-select option. The records are cached
     * before the chooser opens so that mulRelBillSelClose can turn the chosen number back into an
     * entity number and id.
     */
    private void openMulRelBillSelPage(List<BgControlRecord> relBillControlRecords) {
        Set<String> relBillNumbers = relBillControlRecords.stream()
                .map(AbstractBgControlRecord::getBizNumber).collect(Collectors.toSet());
        List<CustomSelectItem> customSelectItems = new ArrayList<>(16);
        relBillNumbers.forEach(e -> {
            customSelectItems.add(new CustomSelectItem(e, e));
        });
        CustomSelectItemSetting setting = new CustomSelectItemSetting();
        setting.setMultiply(false);
        CustomSelectGroup customSelectGroup = new CustomSelectGroup();
        customSelectGroup.setKey("selectBill");
        customSelectGroup.setName(ResManager.loadKDString("请选择单据", "RelQueryExecuteRecordPlugin_4", "epm-eb-formplugin"));
        customSelectGroup.setSetting(setting);
        customSelectGroup.setCustomSelectItems(customSelectItems);
        List<CustomSelectGroup> selectGroups = new ArrayList<>(16);
        selectGroups.add(customSelectGroup);
        CustomSelectUtil instance = CustomSelectUtil.getInstance();
        CustomShowParam customShowParam = instance.createCustomShowParam(selectGroups, ResManager.loadKDString("请选择单据", "RelQueryExecuteRecordPlugin_4", "epm-eb-formplugin"), null, 20);
        FormShowParameter customPageParameter = instance.getCustomPageParameter(customShowParam);
        customPageParameter.setCloseCallBack(new CloseCallBack(this, "mulRelBillSel"));
        getPageCache().put("curopen_mulRelBillSelControlRecord", SerializationUtils.serializeToBase64(relBillControlRecords));
        this.getView().showForm(customPageParameter);
    }

    /**
     * Checks view permission and gets the app id, which is passed as "checkRightAppId". The bill
     * opens in view mode in a new main tab, and only when the grandparent view exists. An existing
     * view under the menu page id is activated first. The id must parse as a long.
     */
    private void openBill(String entityNumber, String billId) {
        String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(entityNumber, Long.parseLong(billId),this.getView());
        IFormView parentPageView = this.getView().getParentView().getParentView();
        String menuPageID = null;
        if (parentPageView != null) {
            menuPageID = parentPageView.getPageId() + ModelUtil.queryApp(this.getView()).getAppnum();
            IFormView childFormView = this.getView().getView(menuPageID);
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
            Map<String, Object> openParameter = new HashMap<>();
            Map<String, Object> customParams = new HashMap<>();
            openParameter.put("formId", entityNumber);
            openParameter.put("pkId", billId);
            customParams.put("checkRightAppId", appId);
            final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_EXPORT: {
                exportData();
                break;
            }
            case BTN_SHOWNAME:
            case BTN_SHOWNUMBER:
            case BTN_SHOWNUMNAME: {
                getPageCache().put(MEM_DISTYPE, itemKey);
                updateDimMemberDisplayProp(itemKey);
                break;
            }
            case BTN_REFRESH: {
                search(null);
                break;
            }
            case BTN_LOADMORE: {
                loadMoreData();
                break;
            }

        }
    }

    /**
     * Does anything only when the last search stopped at the initial row limit; it then reruns the
     * search with the 100000-row cap and clears the flag. Any exception is rethrown as a
     * KDBizException with its message, and the loading mask is hidden in every case.
     */
    private void loadMoreData() {
        Boolean isNeedLoadMore = isNeedLoadMore();
        if (isNeedLoadMore) {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "RelQueryExecuteRecordPlugin_35", "epm-eb-formplugin")));
                searchData(true);
                setNeedLoadMore(false);
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            } finally {
                this.getView().hideLoading();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "RelQueryExecuteRecordPlugin_34", "epm-eb-formplugin"));
        }
    }

    /**
     * Rewrites the dimension text of every main row from the member JSON stored on it, without
     * querying OLAP again; rows without that JSON are skipped.
     */
    private void updateDimMemberDisplayProp(String displayType) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        getModel().beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(MIAN_ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            getModel().endInit();
            return;
        }
        for (DynamicObject entryRowEntity : entryEntity) {
            String dimKeyValueMapJson = entryRowEntity.getString("dimkeyvaluemap");
            if (dimKeyValueMapJson == null) {
                continue;
            }
            System.currentTimeMillis();
            Map<String, String> dimMemberValMap = SerializationUtils.fromJsonString(dimKeyValueMapJson, Map.class);
            System.currentTimeMillis();
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Member member = modelCacheHelper.getMember(key, value);
                if (member != null) {
                    String memValue = getValueByDisplayType(member, displayType);
                    if (SysDimensionEnum.include(key, true)) {
                        entryRowEntity.set("e_" + key.toLowerCase(), memValue);
                    } else {
                        if(customDimKeyMap.get(key) != null){
                            entryRowEntity.set("e_" + customDimKeyMap.get(key).toLowerCase(), memValue);
                        }
                    }
                }
            }
        }
        getModel().endInit();
        getView().updateView(MIAN_ENTRYENTITY);
    }

    /**
     * Number mode gives the member number, number+name mode gives number + "#" + name (member 1001
     * named Cash shows "1001#Cash"), and any other value, including null, gives the name.
     */
    private String getValueByDisplayType(Member member, String displayType) {
        String value;
        if (BTN_SHOWNUMBER.equals(displayType)) {
            value = member.getNumber();
        } else if (BTN_SHOWNUMNAME.equals(displayType)) {
            value = member.getNumber() + "#" + member.getName();
        } else {
            value = member.getName();
        }
        return value;
    }

    /**
     * Exports only the selected main rows. Their detail comes from the page cache, so a selected
     * row whose detail was never loaded exports with just its detail header. The workbook is built
     * in memory and handed to the client as a download.
     */
    private void exportData() {
        int[] selectRows = getSelectRow();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "RelQueryExecuteRecordPlugin_5", "epm-eb-formplugin"));
            return;
        }
        XSSFWorkbook excelBook = new XSSFWorkbook();
        List<String> header1 = getMainRowHeader();
        List<String> header2 = getBizRowHeader();
        String[] mainRowProps = getMainRowProps();
        List<DynamicObject> entityList = new LinkedList<>();
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(MIAN_ENTRYENTITY, selectRow);
            entityList.add(entryRowEntity);
        }
        Map<String, List<BizRowDataEntity>> allRowControlRecords = getAllRowControlRecords();
        handleData(excelBook, entityList, allRowControlRecords, getModelCacheHelper(), header1, header2, mainRowProps);
        exportEntity(excelBook);
    }

    /**
     * Column order follows sortWayList, which also orders the main header: one column per shown
     * dimension, then the six amount columns.
     */
    private String[] getMainRowProps() {
        List<String> mainRowProps = new ArrayList<>(getOrderDimControlKeys(true));
        // These six keys must stay in the same order as the six amount headers in
        // getMainRowHeader: budget, occupied, executed, initial actual, budget in adjustment,
        // balance.
        mainRowProps.addAll(Arrays.asList("e_budget", "e_occupy", "e_execute", "e_initactual", "e_budoccupy", "e_balance"));
        return mainRowProps.toArray(new String[0]);
    }

    /**
     * Fourteen headers, in the exact order in which handleData writes the fourteen cells of each
     * detail row.
     */
    private List<String> getBizRowHeader() {
        return Arrays.asList(
                ResManager.loadKDString("业务组织", "RelQueryExecuteRecordPlugin_6", "epm-eb-formplugin"),
                ResManager.loadKDString("费用项目", "RelQueryExecuteRecordPlugin_7", "epm-eb-formplugin"),
                ResManager.loadKDString("业务日期", "RelQueryExecuteRecordPlugin_8", "epm-eb-formplugin"),
                ResManager.loadKDString("币别", "RelQueryExecuteRecordPlugin_9", "epm-eb-formplugin"),
                ResManager.loadKDString("单据类型", "RelQueryExecuteRecordPlugin_10", "epm-eb-formplugin"),
                ResManager.loadKDString("单据编码", "RelQueryExecuteRecordPlugin_11", "epm-eb-formplugin"),
                ResManager.loadKDString("扣减申请人", "RelQueryExecuteRecordPlugin_12", "epm-eb-formplugin"),
                ResManager.loadKDString("扣减日期", "RelQueryExecuteRecordPlugin_13", "epm-eb-formplugin"),
                ResManager.loadKDString("扣减动作", "RelQueryExecuteRecordPlugin_14", "epm-eb-formplugin"),
                ResManager.loadKDString("关联单据编码", "RelQueryExecuteRecordPlugin_15", "epm-eb-formplugin"),
                ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_16", "epm-eb-formplugin"),
                ResManager.loadKDString("冲销占用数", "RelQueryExecuteRecordPlugin_17", "epm-eb-formplugin"),
                ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_18", "epm-eb-formplugin"),
                ResManager.loadKDString("冲销执行数", "RelQueryExecuteRecordPlugin_19", "epm-eb-formplugin")
        );
    }

    /**
     * Dimension names in sortWayList order followed by six amount titles, matching getMainRowProps
     * column for column.
     */
    private List<String> getMainRowHeader() {
        List<String> rowHeader = new ArrayList<>();
        List<String> orderDimNumbers = getOrderDimNumbers();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        orderDimNumbers.forEach(dimNumber -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            rowHeader.add(dimension.getName());
        });
        rowHeader.add(ResManager.loadKDString("预算数", "RelQueryExecuteRecordPlugin_20", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_21", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_22", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("初始化实际数", "RelQueryExecuteRecordPlugin_23", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("调整在途预算", "RelQueryExecuteRecordPlugin_24", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("预算余额 ", "RelQueryExecuteRecordPlugin_25", "epm-eb-formplugin"));
        return rowHeader;
    }

    /**
     * Sheet layout: title in row 0, main header in row 2, then from row 3 each main row, its
     * detail header and its detail rows, with the header and details grouped into a collapsible
     * outline. Example: a row with three details takes rows 3 to 7 with rows 4 to 7 grouped, and
     * the next main row starts at row 8.
     */
    private void handleData(XSSFWorkbook excelBook, List<DynamicObject> entityList, Map<String, List<BizRowDataEntity>> allRowControlRecords, IModelCacheHelper modelCacheHelper, List<String> mainHeader, List<String> bizHeader, String[] mainRowProps) {
        Map<Long, String> reqOrgUnitMap = getCacheReqOrgAccountUnitMap("reqOrgUnitMap");
        Map<Long, String> reqAccountMap = getCacheReqOrgAccountUnitMap("reqAccountMap");
        String billName = ResManager.loadKDString("联查执行记录", "RelQueryExecuteRecordPlugin_26", "epm-eb-formplugin");
        XSSFSheet billSheet = excelBook.createSheet(billName);
        billSheet.setDefaultColumnWidth(20);
        // Arguments are bold, grey detail fill and blue title fill; detail styles are grey, main
        // and title styles are not.
        CellStyle titleStyleCellStyle = getCellStyle(excelBook, true, false, true);
        CellStyle mainHeaderCellStyle = getCellStyle(excelBook, true, false, false);
        CellStyle mainDataCellStyle = getCellStyle(excelBook, false, false, false);
        CellStyle bizHeaderCellStyle = getCellStyle(excelBook, true, true, false);
        CellStyle bizDataCellStyle = getCellStyle(excelBook, false, true, false);
        XSSFRow schemeRow = billSheet.createRow(0);
        createCell(schemeRow, 0, ResManager.loadKDString("acmesoft#预算执行记录", "RelQueryExecuteRecordPlugin_27", "epm-eb-formplugin"), titleStyleCellStyle);
        XSSFRow mainHeaderRow = billSheet.createRow(2);
        for (int i = 0; i < mainHeader.size(); i++) {
            createCell(mainHeaderRow, i, mainHeader.get(i), mainHeaderCellStyle);
        }
        int rownum = 3;
        for (int ll = 0; ll < entityList.size(); ll++) {
            XSSFRow mainDataRow = billSheet.createRow(rownum++);
            DynamicObject rowDataEntity = entityList.get(ll);
            for (int l1 = 0; l1 < mainRowProps.length; l1++) {
                createCell(mainDataRow, l1, rowDataEntity.getString(mainRowProps[l1]), mainDataCellStyle);
            }
            XSSFRow bizHeaderRow = billSheet.createRow(rownum++);
            for (int l1 = 0; l1 < bizHeader.size(); l1++) {
                createCell(bizHeaderRow, l1, bizHeader.get(l1), bizHeaderCellStyle);
            }
            int fromGroupRow = bizHeaderRow.getRowNum();
            int toGroupRow = bizHeaderRow.getRowNum();
            // Detail rows are found by the exact member JSON stored on the main row.
            List<BizRowDataEntity> bizRowDataEntities = allRowControlRecords.get(rowDataEntity.getString("dimkeyvaluemap"));
            if (bizRowDataEntities != null) {
                for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
                    XSSFRow bizDataRow = billSheet.createRow(rownum++);
                    toGroupRow = bizDataRow.getRowNum();
                    int i1 = 0;
                    Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), bizRowDataEntity.getOrgunit());
                    // Organisation and account names come from the model cache first, then from
                    // the fallback maps cached by refreshControlRecord.
                    createCell(bizDataRow, i1++, entityMember == null ? reqOrgUnitMap.get(bizRowDataEntity.getOrgunit()) : entityMember.getName(), bizDataCellStyle);
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), bizRowDataEntity.getAccount());
                    createCell(bizDataRow, i1++, accountMember == null ? reqAccountMap.get(bizRowDataEntity.getAccount()) : accountMember.getName(), bizDataCellStyle);
                    Member periodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), bizRowDataEntity.getPeriod());
                    createCell(bizDataRow, i1++, periodMember == null ? null : periodMember.getName(), bizDataCellStyle);
                    Member currencyMember = modelCacheHelper.getMember(SysDimensionEnum.Currency.getNumber(), bizRowDataEntity.getCurrency());
                    createCell(bizDataRow, i1++, currencyMember == null ? null : currencyMember.getName(), bizDataCellStyle);

                    createCell(bizDataRow, i1++, bizRowDataEntity.getBillTypeName(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getBiznumber(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getUserName(), bizDataCellStyle);
                    // The creation time is written using Date's default toString text.
                    createCell(bizDataRow, i1++, bizRowDataEntity.getCreatetime().toString(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getOperation(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getRelBillNumber(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getOccupy() == null ? "" : bizRowDataEntity.getOccupy().toString(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getNwriteoff() == null ? "" : bizRowDataEntity.getNwriteoff().toString(), bizDataCellStyle);
                    createCell(bizDataRow, i1++, bizRowDataEntity.getExecute() == null ? "" : bizRowDataEntity.getExecute().toString(), bizDataCellStyle);
                    createCell(bizDataRow, i1, bizRowDataEntity.getNwriteexecute() == null ? "" : bizRowDataEntity.getNwriteexecute().toString(), bizDataCellStyle);
                }
            }
            billSheet.groupRow(fromGroupRow, toGroupRow);
        }
    }

    /**
     * Every cell is written as a string, so amounts appear as text in the workbook.
     */
    private void createCell(XSSFRow xssfRow, int cellNum, String cellValue, CellStyle cellStyle) {
        XSSFCell cell = xssfRow.createCell(cellNum);
        cell.setCellValue(cellValue);
        cell.setCellStyle(cellStyle);
        cell.setCellType(CellType.STRING);
    }

    /**
     * The flag named height controls bold. Thin borders go on all four sides. If both fill flags
     * were set, the title colour would win because it is applied last.
     */
    private CellStyle getCellStyle(XSSFWorkbook excelBook, boolean height, boolean blankBackGround, boolean isTitle) {
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        font.setBold(height);
        cellStyle.setFont(font);
        if (blankBackGround) {
            cellStyle.setFillForegroundColor(new XSSFColor(new java.awt.Color(240, 240, 240), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (isTitle) {
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(0, 176, 240), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        return cellStyle;
    }

    /**
     * Writes the workbook into memory, stores the bytes as a temporary file and sends a download
     * action for its URL to the client. IOExceptions while writing, flushing or closing are logged
     * rather than thrown.
     */
    private void exportEntity(XSSFWorkbook excelBook) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            try {
                excelBook.write(outStream);
            } catch (IOException e) {
                log.error(e);
            }
            try {
                outStream.flush();
            } catch (IOException e) {
                log.error(e);

            }
            //outStream.toByteArray() to inputstream
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("联查执行记录.xlsx", "RelQueryExecuteRecordPlugin_28", "epm-eb-formplugin"), inStream, 10000);
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    /**
     * Read from the "dataset" custom parameter on each call; every dimension and OLAP lookup on
     * the page depends on it.
     */
    public Long getDataSetId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
    }

    /**
     * The page cache comes first. On the first call the Base64 custom parameter is copied into the
     * cache so later calls reuse it. Without either, an empty map is returned, which makes
     * initFilterPanelF7Data choose default members instead.
     */
    private Map<String, List<Long>> getDimKeyValueMap() {
        String cacheDimKeyValueMap = getPageCache().get(CACHE_DIMKEYVALUEMAP);
        Object customParam = this.getView().getFormShowParameter().getCustomParam(CACHE_DIMKEYVALUEMAP);
        if (cacheDimKeyValueMap != null) {
            return SerializationUtils.deSerializeFromBase64(cacheDimKeyValueMap);
        }
        if (customParam != null) {
            getPageCache().put(CACHE_DIMKEYVALUEMAP, (String) customParam);
            return SerializationUtils.deSerializeFromBase64((String) customParam);
        }
        return new HashMap<>();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
        super.filterContainerSearchClick(filterContainerSearchClickArgs);
    }

    public void search(SearchEvent event) {
        // Clears the load-more flag so a new search starts with the initial row limit again; also
        // registered as the report filter's search listener and called with null on refresh and
        // first load.
        setNeedLoadMore(false);
        searchData(false);
    }

    /**
     * Does anything only when every shown dimension has a value. It then clears both grids and the
     * detail caches, whose keys belong to the old rows, before loading the main rows.
     */
    private void searchData(Boolean isNeedLoadMore) {
        Map<String, List<String>> queryParam = getReportFilterApDimParams();
        if (isWholeDimInfo(queryParam)) {
            getModel().deleteEntryData(MIAN_ENTRYENTITY);
            getModel().deleteEntryData(BIZ_ENTRYENTITY);
            removeRelPageCache();
            initMainEntryData(queryParam, isNeedLoadMore);
        }
    }

    private void removeRelPageCache() {
        getPageCache().remove(CACHE_ALL_ROWCONTROLRECORDS);
        getPageCache().remove(CACHE_RELBILL_CONTROLRECORDS);
    }

    /**
     * Same rule as checkViewPerm, applied to the search permission item: root permission on the
     * model passes, otherwise an error is shown and false is returned.
     */
    private boolean checkSearchPerm() {
        Long userId = getUserId();
        Long modelId = this.getModelId();
        int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(), "1=XLXWBPQB4O");
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return true;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("您没有联查执行记录的搜索权限！", "RelQueryExecuteRecordPlugin_29", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Fails when there are no dimensions or any dimension has no selection, showing the "complete
     * the filters" tip. A system dimension whose selection includes its own dimension number, for
     * example Account selected with member "Account", is refused as a root with a separate tip.
     */
    private boolean isWholeDimInfo(Map<String, List<String>> queryParam) {
        boolean isWholeDimInfo = queryParam.size() != 0;
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            List<String> value = entry.getValue();
            String dimNumber = entry.getKey();
            if (CollectionUtils.isEmpty(value)) {
                isWholeDimInfo = false;
                break;
            }
            if (value.contains(dimNumber) && SysDimensionEnum.include(dimNumber, true)) {
                this.getView().showTipNotification(ResManager.loadResFormat("维度【%1】不允许选择根节点。", "RelQueryExecuteRecordPlugin_30", "epm-eb-formplugin", entry.getKey()));
                return false;
            }
        }
        if (!isWholeDimInfo) {
            this.getView().showTipNotification(ResManager.loadKDString("请将维度筛选条件填写完整！", "RelQueryExecuteRecordPlugin_31", "epm-eb-formplugin"));
        }
        return isWholeDimInfo;
    }

    /**
     * Reads each shown dimension's filter value as a list of member numbers: a multi-select field
     * gives link rows read through "fbasedataid.number", a single-select field one object read
     * through "number". An empty field gives an empty list.
     */
    private Map<String, List<String>> getReportFilterApDimParams() {
        Map<String, List<String>> queryInfo = new HashMap<>(16);
        Set<String> dimNums = getShowDimensionNums();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (String dimNumber : dimNums) {
            String controlKey = dimNumber.toLowerCase();
            if (!SysDimensionEnum.include(dimNumber, true)) {
                controlKey = customDimKeyMap.get(dimNumber);
            }
            Object dimMemDy = getModel().getValue(controlKey);
            List<String> dimMemberNums = new ArrayList<>();
            if (dimMemDy instanceof DynamicObjectCollection) {
                DynamicObjectCollection dimMembers = (DynamicObjectCollection) dimMemDy;
                dimMemberNums = dimMembers.stream().map(e -> e.getString("fbasedataid.number")).collect(Collectors.toList());
            } else if (dimMemDy instanceof DynamicObject) {
                DynamicObject dimMembers = (DynamicObject) dimMemDy;
                dimMemberNums.add(dimMembers.getString("number"));
            }
            queryInfo.put(dimNumber, dimMemberNums);
        }
        return queryInfo;
    }

    /**
     * @param isNeedLoadMore 是否需要加载更多
     */
    private List<RowDataEntity> getMainRowDataEntities(Map<String, List<String>> queryParam, Boolean isNeedLoadMore) {
        // Queries OLAP once for all amount kinds and makes two passes over the cells. The first
        // pass indexes each value by its member numbers; the second groups cells into rows and
        // puts each value into the column its Version, DataType, AuditTrail and ChangeType members
        // select. Rows are then sorted and the limit tips shown.
        List<RowDataEntity> rowDataEntities = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        String[] dimensionNums = modelCacheHelper.getDimensionNums(getDataSetId());
        boolean isExceedMaxLimit = false;
        boolean isExceedInitLimit = false;
        // Appends the members every amount column needs to the four system dimensions, after any
        // user selection, so one query returns budget, occupation, execution, initial actual and
        // budget occupation cells.
        addOtherParams(queryParam);
        List<BGCell> cells = getOlapData(queryParam);
        Map<String, BigDecimal> memNumbersToValue = new HashMap<>(16);
        // Key is the member numbers in dataset dimension order joined with "_", the same key the
        // second pass rebuilds, so it finds the cell's own value; null values are skipped.
        for (BGCell cell : cells) {
            Map<String, String> memberMap = cell.getMemberMap();
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            List<String> dimMemNums = new ArrayList<>(dimensionNums.length);
            for (String dimensionNum : dimensionNums) {
                dimMemNums.add(memberMap.get(dimensionNum));
            }
            memNumbersToValue.put(StringUtils.join(dimMemNums.toArray(), "_"), ConvertUtils.toDecimal(value));
        }
        // Rows are keyed without Version, DataType, AuditTrail and ChangeType, so cells that
        // differ only in those four fall into one row and fill its different amount columns.
        Map<String, RowDataEntity> rowDimGroupKeysMap = new HashMap<>(16);

        for (BGCell cell : cells) {
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            Map<String, String> memberMap = cell.getMemberMap();
            String rowDimGroupKey = getRowDimGroupKey(dimensionNums, memberMap);
            Map<String, String> srcMemberMap = new HashMap<>(16);
            List<String> srcMembers = new ArrayList<>(16);
            for (String srcDimNumber : dimensionNums) {
                String srcMemberNumber = memberMap.get(srcDimNumber);
                srcMemberMap.put(srcDimNumber, srcMemberNumber);
                srcMembers.add(srcMemberNumber);
            }
            RowDataEntity rowDataEntity = rowDimGroupKeysMap.get(rowDimGroupKey);
            if (rowDataEntity == null) {
                // Without load-more, combinations beyond 10000 rows are skipped and the load-more
                // flag is set; with load-more the cap is 100000. Cells of rows already created are
                // still processed.
                if (rowDataEntities.size() >= MAX_ROW_COUNT && !isNeedLoadMore) {
                    isExceedInitLimit = true;
                    setNeedLoadMore(true);
                    continue;
                } else if (rowDataEntities.size() >= 100000) {
                    isExceedMaxLimit = true;
                    continue;
                } else {
                    rowDataEntity = new RowDataEntity();
                    rowDataEntities.add(rowDataEntity);
                    rowDimGroupKeysMap.put(rowDimGroupKey, rowDataEntity);
                    Map<String, String> baseSrcMemberMap = new HashMap<>(16);
                    baseSrcMemberMap.putAll(srcMemberMap);
                    rowDataEntity.setDimMemberValueMap(baseSrcMemberMap);
                    // The four dimensions are set to the first value of each list, which is the
                    // user's selection when one was made, because addOtherParams appends after it.
                    // If Version held only X before the append, the list becomes [X, ACTUAL] and X
                    // is stored. The row's map thus holds the budget coordinates.
                    baseSrcMemberMap.put("Version", queryParam.get("Version").get(0));
                    baseSrcMemberMap.put("AuditTrail", queryParam.get("AuditTrail").get(0));
                    baseSrcMemberMap.put("ChangeType", queryParam.get("ChangeType").get(0));
                    baseSrcMemberMap.put("DataType", queryParam.get("DataType").get(0));
                }
            }
            BigDecimal bigDecimal = memNumbersToValue.get(StringUtils.join(srcMembers.toArray(), "_"));
            if (bigDecimal == null) {
                continue;
            }
            if (isOccupyNumber(srcMemberMap)) {
                rowDataEntity.setOccupy(bigDecimal);
            } else if (isExcuteNumber(srcMemberMap)) {
                rowDataEntity.setExecute(bigDecimal);
            } else if (isInitActual(srcMemberMap)) {
                rowDataEntity.setInitActual(bigDecimal);
            } else if (isBudOccupy(srcMemberMap)) {
                // Budget-occupation cells are stored as absolute values.
                rowDataEntity.setBudOccupy(bigDecimal.abs());
            } else {
                // Only a cell whose members all equal the row's stored map, the user's selected
                // four system members, counts as budget; other cells are ignored.
                if (isBudget(rowDataEntity.getDimMemberValueMap(), srcMemberMap)) {
                    rowDataEntity.setBudget(ConvertUtils.toDecimal(value));
                }
            }
        }
        // Sorting happens after all rows are built, so the row limit is applied in OLAP cell
        // order, not display order.
        sortMainDataEntities(rowDataEntities);
        if (isExceedMaxLimit) {
            this.getView().showTipNotification(ResManager.loadKDString("最多展示10万行数据。", "RelQueryExecuteRecordPlugin_36", "epm-eb-formplugin"));
        }
        //加载的行数超过最大加载行数，需要提示如何加载更多
        if (isExceedInitLimit) {
            this.getView().showTipNotification(ResManager.loadResFormat("加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看",
                    "RelQueryExecuteRecordPlugin_37", "epm-eb-formplugin", MAX_ROW_COUNT));
        }
        return rowDataEntities;
    }

    /**
     * 行维度组合的key
     */
    private String getRowDimGroupKey(String[] dimensionNums, Map<String, String> memberMap) {
        // Joins the member numbers of all dataset dimensions except the four system ones, in
        // dataset order. Example: dimensions Entity, Account, Version, BudgetPeriod with members
        // E1, A1, V1, P1 give "E1_A1_P1".
        List<String> rowDimGroupKey = new ArrayList<>();
        for (String srcDimNumber : dimensionNums) {
            if (!"Version".equals(srcDimNumber)
                    && !"DataType".equals(srcDimNumber)
                    && !"AuditTrail".equals(srcDimNumber)
                    && !"ChangeType".equals(srcDimNumber)) {
                rowDimGroupKey.add(memberMap.get(srcDimNumber));
            }
        }
        return String.join("_", rowDimGroupKey);
    }

    /**
     * 多个维度成员字符串进行排序
     *
     * @param rowDataEntities
     */
    private void sortMainDataEntities(List<RowDataEntity> rowDataEntities) {
        // Compares two rows dimension by dimension in sortWayList order using case-insensitive
        // member numbers, and the first difference decides. After sorting, each row gets its index
        // and its member numbers joined with "_" in the same order.
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        rowDataEntities.sort(new Comparator<RowDataEntity>() {
            @Override
            public int compare(RowDataEntity o1, RowDataEntity o2) {
                int seq = 0;
                Map<String, String> dimMemberValueMap1 = o1.getDimMemberValueMap();
                Map<String, String> dimMemberValueMap2 = o2.getDimMemberValueMap();
                for (String key : sortWayList) {
                    String dimNumber = f7ControlDimNumber.get(key);
                    if(dimNumber == null){
                        continue;
                    }
                    String dimMem1 = dimMemberValueMap1.get(dimNumber);
                    String dimMem2 = dimMemberValueMap2.get(dimNumber);
                    if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                        seq = dimMem1.compareToIgnoreCase(dimMem2);
                        break;
                    }
                }
                return seq;
            }
        });
        for (int i = 0; i < rowDataEntities.size(); i++) {
            RowDataEntity rowDataEntity = rowDataEntities.get(i);
            Map<String, String> dimMemberValueMap = rowDataEntity.getDimMemberValueMap();
            List<String> rowDimMemGroup = new ArrayList<>(16);
            for (String key : sortWayList) {
                String dimNumber = f7ControlDimNumber.get(key);
                if(dimNumber == null){
                    continue;
                }
                String dimMem = dimMemberValueMap.get(dimNumber);
                rowDimMemGroup.add(dimMem);
            }
            rowDataEntity.setRow(i);
            rowDataEntity.setRowDimMemGroup(StringUtils.join(rowDimMemGroup.toArray(), "_"));
        }
    }

    /**
     * True for the occupation cell: ChangeType Occupation, AuditTrail EntityInput, DataType Actual
     * and Version ACTUAL.
     */
    private boolean isOccupyNumber(Map<String, String> srcMemberMap) {
        return "Occupation".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber())) && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber())) && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    /**
     * True for the execution cell: ChangeType Execute with the same EntityInput, Actual and ACTUAL
     * members.
     */
    private boolean isExcuteNumber(Map<String, String> srcMemberMap) {
        return "Execute".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber())) && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber())) && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    /**
     * True for the initial actual cell: ChangeType ActualChanges with the same EntityInput, Actual
     * and ACTUAL members.
     */
    private boolean isInitActual(Map<String, String> srcMemberMap) {
        return "ActualChanges".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber())) && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber())) && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    /**
     * Only the AuditTrail member is checked; any cell posted under BudgetOccupation counts,
     * whatever its other system members.
     */
    private boolean isBudOccupy(Map<String, String> srcMemberMap) {
        return "BudgetOccupation".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()));
    }

    /**
     * Every entry of the row's map must equal the cell's member. With Version V1 stored on the
     * row, a cell under Version ACTUAL fails this check.
     */
    private boolean isBudget(Map<String, String> dimMemberValueMap, Map<String, String> srcMemberMap) {
        for (Map.Entry<String, String> entry : dimMemberValueMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!srcMemberMap.get(key).equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the cell key with the four system members replaced for the column type and returns
     * the indexed value, or zero when there is no such cell.
     */
    private BigDecimal getDataValue(String[] dimensionNums, Map<String, String> srcMemberMap, Map<String, BigDecimal> memNumbersToValue, AnalysePreColType colType) {
        Map<String, String> memberParam = replaceMemberParam(srcMemberMap, colType);
        List<String> memNumbers = new ArrayList<>(16);
        for (String dimNum : dimensionNums) {
            String memberNumber = memberParam.get(dimNum);
            memNumbers.add(memberNumber);
        }
        BigDecimal bigDecimal = memNumbersToValue.get(StringUtils.join(memNumbers.toArray(), "_"));
        return bigDecimal != null ? bigDecimal : new BigDecimal(0);
    }

    /**
     * Returns a copy of the member map with the system members of the given column type
     * overwritten; BUD_OCCUPY replaces only AuditTrail, and any other type gives an unchanged
     * copy. The input map is not modified.
     */
    private Map<String, String> replaceMemberParam(Map<String, String> srcMemberParam, AnalysePreColType NumberType) {
        Map<String, String> targetMemberParam = new HashMap<>(16);
        targetMemberParam.putAll(srcMemberParam);
        switch (NumberType) {
            case OCCUPY: {
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            }
            case EXECUTE: {
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            }
            case INIT_ACTUAL: {
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            }
            case BUD_OCCUPY: {
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            }
        }
        return targetMemberParam;
    }

    /**
     * Builds the OLAP member sets for every dataset dimension. A dimension without a selection
     * uses its none member, and dimensions in notNeedFindLeafDim keep their numbers. Others are
     * expanded to leaf members under each selection through the business model's view and then
     * reduced to read-permitted numbers; a null permission set means no reduction. A dimension
     * left with no members raises an error naming it.
     */
    private List<BGCell> getOlapData(Map<String, List<String>> currentQueryParam) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(bizModel);
        Map<String, Set<String>> queryInfo = new HashMap<>(16);
        List<Dimension> dimensionList = getModelCacheHelper().getDimensionList(getDataSetId());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Long viewId = viewsByBusModel.get(dimNumber);
            List<String> memNumbers = currentQueryParam.get(dimNumber);
            if (memNumbers == null) {
                memNumbers = new ArrayList<>();
                memNumbers.add(dimension.getNoneNumber());
            }
            if (notNeedFindLeafDim.contains(dimNumber)) {
                queryInfo.put(dimNumber, new HashSet<>(memNumbers));
                continue;
            }
            List<String> allLeafMemberNumbers = new ArrayList<>();
            memNumbers.forEach(memNumber -> {
                List<Member> leafMembers = modelCacheHelper.getMember(dimNumber, viewId, memNumber, 90);
                if (CollectionUtils.isNotEmpty(leafMembers)) {
                    leafMembers.forEach(leafMember -> {
                        allLeafMemberNumbers.add(leafMember.getNumber());
                    });
                }
            });
            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModel, DimMembPermType.READ, true);
            if (permMembNumbers != null) {
                allLeafMemberNumbers.retainAll(permMembNumbers);
            }
            if (CollectionUtils.isNotEmpty(allLeafMemberNumbers)) {
                queryInfo.put(dimNumber, new HashSet<>(allLeafMemberNumbers));
            }
            if (allLeafMemberNumbers.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("【%1】维度，没有有效的明细维度成员的读取权限", "RelQueryExecuteRecordPlugin_32", "epm-eb-formplugin", dimension.getName()));
            }
        }
        List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(getModelId(), getDataSetId(), queryInfo));
        return cells;
    }

    /**
     * Appends to existing lists or creates them, so a member the user already chose can appear
     * twice; the sets built in getOlapData collapse duplicates.
     */
    private void addOtherParams(Map<String, List<String>> currentQueryParam) {
        List<String> changeTypeParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.ChangeType.getNumber(), e -> new ArrayList<>());
        changeTypeParams.add("Occupation");
        changeTypeParams.add("Execute");
        changeTypeParams.add("ActualChanges");
        List<String> audittrialParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), e -> new ArrayList<>());
        audittrialParams.add("EntityInput");
        audittrialParams.add("BudgetOccupation");
        List<String> datatypeParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), e -> new ArrayList<>());
        datatypeParams.add("Actual");
        List<String> versionParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.Version.getNumber(), e -> new ArrayList<>());
        versionParams.add("ACTUAL");
    }

    /**
     * Stores the key map as JSON under the "dimKeyMap" custom parameter of the given show
     * parameter.
     */
    private void cacheDimKeyToMap(FormShowParameter formShowParameter, Map<String, Map<String, String>> dimKeyMap) {
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dimKeyMap));
    }

    /**
     * Model cache for the model id from the custom parameter; nearly every member and dimension
     * lookup here goes through it.
     */
    private IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * The flag is stored as "1" or "0"; a missing value reads as false.
     */
    private Boolean isNeedLoadMore() {
        return "1".equals(getPageCache().get(NEED_LOAD_MORE_DATA));
    }

    /**
     * Stored as a string in the page cache so that it survives between requests on the same page.
     */
    private void setNeedLoadMore(Boolean isNeedLoadMore) {
        getPageCache().put(NEED_LOAD_MORE_DATA, isNeedLoadMore ? "1" : "0");
    }


}
