/*
 * Builds and drives a filter form for one input or output data-integration scheme, where the user
 * picks dimension members, then runs the integration or saves the picks as a query. On new data,
 * the scheme id from the open parameters is loaded and cached, and one multi-select member field
 * is laid out per fixed system dimension and per non-preset dataset dimension, filled from the
 * default saved query. The page cache holds the shared state: scheme, type, field order and the
 * working query list. Pickers write back into that list through closedCallBack, and sync turns it
 * into member lists for the in or out service.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationOutService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.business.page.model.MultiBaseEditElement;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves both as a dynamic page, whose fields come from a Page model built at runtime, and as the
 * F7 listener that onGetControl attaches to each generated field, so member picking is routed
 * through beforeF7Select.
 */
public class DataIntegrationFilterEditPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataIntegrationFilterEditPlugin.class);

    /**
     * Action id of the save-query modal; closedCallBack checks it first and shows a notification
     * only when that form returns "saveQuerySuccess".
     */
    private static final String SAVEQUERY_CLOSE = "saveQuery_close";

    /**
     * 选择维度成员弹窗的回调标记
     */
    private static final String SELECT_DIMENSION_MEMBER_CALLBACK = "SELECT_DIMENSION_MEMBER_CALLBACK";

    /**
     * Page-cache key of the working List<DataIntegrationQuery>: seeded by showQuery, updated by
     * closedCallBack, and read by sync, save and the pickers to carry each dimension's members and
     * scopes.
     */
    private static final String DATA_INTEGRATION_QUERY_LIST = "DATA_INTEGRATION_QUERY_LIST";

    /**
     * Page-cache key of the scheme type; beforeF7Select and closedCallBack act only when it is
     * input or output.
     */
    private static final String TYPE_STRING = "TYPE_STRING";

    /**
     * Any other scheme type still gets the fixed fields, but no custom picker, no sync parameters
     * and no save dialog.
     */
    public static final String INPUT_TYPE_STRING = "input";

    public static final String OUTPUT_TYPE_STRING = "output";

    /**
     * 出参过滤维度
     */
    private static List<SysDimensionEnum> OUTFILTERDIMS = Arrays.asList(
            SysDimensionEnum.Entity,
            SysDimensionEnum.BudgetPeriod,
            SysDimensionEnum.Account,
            SysDimensionEnum.Version,
            SysDimensionEnum.Currency,
            SysDimensionEnum.DataType,
            SysDimensionEnum.ChangeType,
            SysDimensionEnum.AuditTrail,
            SysDimensionEnum.Metric
    );


    @Override
    public void initialize() {
        super.initialize();
        // Once buildFormPage has stored a Page on the view, its control mapping is bound again on
        // each initialize so the generated fields can be resolved.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only clicks on the "toolbarap" toolbar reach itemClick; "bar_sync" runs the integration
        // and "bar_savequery" opens the save dialog.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_sync".equals(itemKey)) {
            IDataModel dataModel = this.getModel();
            // The scheme comes from the page cache, not the model; until buildFormPage has stored
            // it the value is null and the click does nothing.
            DynamicObject di = this.getDataIntegrationPageCache();
            if (di != null) {
                Map<String, List<Member>> paramMap = this.getParamMap(dataModel, di);
                this.syncData(di, paramMap);
            }
        } else if ("bar_savequery".equals(itemKey)) {
            this.showSaveQueryForm();
        }
    }

    /**
     * 显示保存查询方案弹窗
     */
    private void showSaveQueryForm() {
        // The same no-op applies when no scheme is cached.
        DynamicObject di = this.getDataIntegrationPageCache();
        if (di == null) {
            return;
        }
        String type = di.getString("type");
        if (OUTPUT_TYPE_STRING.equals(type) || INPUT_TYPE_STRING.equals(type)) {
            List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(this.getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
            });
            // Nothing is offered for saving while the working list is empty or absent, for example
            // a scheme without a default query whose pickers were never confirmed.
            if (CollectionUtils.isEmpty(dataIntegrationQueryList)) {
                return;
            }
            // The list goes to the modal as JSON under "queryJson", with the scheme id, its
            // dataset id and the model id, in add-new status; its close comes back under
            // SAVEQUERY_CLOSE.
            String queryJson = JSON.toJSONString(dataIntegrationQueryList);
            long datasetId = di.getLong("datasetid.id");
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("eb_integration_query");
            fsp.setStatus(OperationStatus.ADDNEW); // 新增状态
            fsp.setCustomParam("integrationid", di.getLong("id"));
            fsp.setCustomParam("datasetId", datasetId);
            fsp.setCustomParam("queryJson", queryJson);
            fsp.setCustomParam("model", this.getModelId());
            fsp.setCloseCallBack(new CloseCallBack(this, SAVEQUERY_CLOSE));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 获取入参
     *
     * @param dataModel dataModel
     * @return Map
     */
    private Map<String, List<Member>> getParamMap(IDataModel dataModel, DynamicObject di) {
        // Members are looked up in the cache of the model named by the "model" open parameter.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<String, List<Member>> dimMemberParamMap = new HashMap<>(16);
        String type = di.getString("type");
        long datasetId = di.getLong("datasetid.id");
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
        // Maps dataset dimension number to view id so each member is resolved in its dataset view;
        // Collectors.toMap throws if two dataset dimensions share a number.
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(Dimension::getNumber, Dimension::getViewId));
        // For other scheme types the map is returned empty.
        if (INPUT_TYPE_STRING.equals(type) || OUTPUT_TYPE_STRING.equals(type)) {
            List<String> dimNumberList = new ArrayList<>(10);
            // The stored order is the field order from buildFormPage: fixed dimensions first, then
            // the non-preset dataset ones.
            String dimNumberStr = this.getPageCache().get("dimNumberList");
            if (StringUtils.isNotBlank(dimNumberStr)) {
                dimNumberList = SerializationUtils.deSerializeFromBase64(dimNumberStr);
            }
            List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(this.getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
            });
            for (String dimNumber : dimNumberList) {
                DynamicObjectCollection dyMemberCol = (DynamicObjectCollection) dataModel.getValue(dimNumber);
                // An empty or unset field leaves its dimension out of the map entirely rather than
                // mapping it to an empty list.
                if (dyMemberCol == null || dyMemberCol.isEmpty()) {
                    continue;
                }

                // The first cached query whose dimension number equals this one exactly supplies
                // the scopes; a field with members but no such query is skipped, so its members
                // are not passed on.
                Optional<DataIntegrationQuery> dataIntegrationQueryOptional = dataIntegrationQueryList.stream().filter(dataIntegrationQuery ->
                        dataIntegrationQuery != null &&
                                dataIntegrationQuery.getDimNumber().equals(dimNumber)).findFirst();

                if (!dataIntegrationQueryOptional.isPresent()) {
                    continue;
                }

                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQueryOptional.get().getDataIntegrationMemberPojoList();
                // Keyed by member number; two pojos with the same number make toMap throw
                // IllegalStateException.
                Map<String, DataIntegrationMemberPojo> dataIntegrationMemberPojoMap = dataIntegrationMemberPojoList.stream().collect(Collectors.toMap(DataIntegrationMemberPojo::getMemberNumberString, dataIntegrationMemberPojo -> dataIntegrationMemberPojo));
                List<Member> memberList = new ArrayList<>(10);

                for (DynamicObject dyMember : dyMemberCol) {
                    // Each row's "fbasedataid" is the chosen member; its number finds the pojo
                    // holding that member's scope.
                    String memberNumberString = dyMember.getDynamicObject("fbasedataid").getString("number");
                    DataIntegrationMemberPojo dataIntegrationMemberPojo = dataIntegrationMemberPojoMap.get(memberNumberString);
                    // The scope string is parsed as an int, e.g. "10" gives 10, and passed with
                    // dimension, view and member number to the model cache; every member it
                    // returns is appended.
                    memberList.addAll(modelCache.getMember(
                            dimNumber,
                            viewMap.get(dimNumber),
                            memberNumberString,
                            Integer.parseInt(dataIntegrationMemberPojo.getScopeString())
                    ));
                }
                // Replaces any earlier entry for the same dimension number.
                dimMemberParamMap.put(dimNumber, memberList);
            }
        }
        return dimMemberParamMap;
    }

    /**
     * 执行集成
     *
     * @param diDy
     * @param paramMap
     */
    private void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap) {
        DataIntegration di = DataIntegration.of(diDy);
        // A disabled scheme is rejected with a KDBizException before either service runs.
        if (!di.getStatus()) {
            throw new KDBizException(ResManager.loadKDString("请先启用方案。", "DataIntegrationFilterEditPlugin_0", "epm-eb-formplugin"));
        }
        String type = di.getType();
        try {
            // 判断当前是入参还是出参
            if (INPUT_TYPE_STRING.equals(type)) {
                // Both services get the raw scheme row plus the members per dimension built by
                // getParamMap.
                DataIntegrationInService.getInstance().syncData(diDy, paramMap);
            } else if (OUTPUT_TYPE_STRING.equals(type)) {
                DataIntegrationOutService.getInstance().syncData(diDy,paramMap);
            }
            // The parent gets "syncSuccess" only after the service call returns; a type other than
            // input or output reaches here without calling either service.
            this.getView().returnDataToParent("syncSuccess");
        } catch (Throwable ex) {
            // Any Throwable, errors included, is logged and shown with its message as detail;
            // returning here keeps the form open so the user can adjust the filters and retry.
            log.error("syncData-error", ex);
            this.getView().showMessage(
                    ResManager.loadKDString("当前方案执行失败，请检查配置后再次重试。", "DataIntegrationFilterEditPlugin_9", "epm-eb-formplugin"),
                    ex.getMessage(),
                    MessageTypes.Default
            );
            return;
        }
        // The form closes only on the success path.
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The opener has to pass the scheme id as a Long custom parameter "id"; it is stored in
        // the "integrationId" field so beforeF7Select can reload the scheme later.
        Long integrationId = (Long) fsp.getCustomParams().get("id");
        // 记录当前集成方案id
        this.getModel().setValue("integrationId", integrationId);
        this.buildFormPage(integrationId);
    }

    /**
     * 构建过滤面板信息
     *
     * @param integrationId
     */
    public void buildFormPage(Long integrationId) {
        // 加载当前的数据集成的方案
        DynamicObject integrationDynamicObject = BusinessDataServiceHelper.loadSingle(integrationId, "eb_integration");
        // 缓存当前方案信息
        this.setDataIntegrationPageCache(integrationDynamicObject);
        String typeString = integrationDynamicObject.getString("type");
        // 构建页签
        this.buildFormPage(typeString, integrationDynamicObject);
        // The scheme is cached before the layout is built and the type after it; beforeF7Select
        // and closedCallBack read the type from the cache.
        this.getPageCache().put(TYPE_STRING, typeString);
    }

    /**
     * 构建表单面板
     *
     * @param typeString
     * @param integrationDynamicObject
     */
    private void buildFormPage(String typeString, DynamicObject integrationDynamicObject) {
        // Dimensions come from the cache of the scheme's own "modelid", not from the "model" open
        // parameter.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(integrationDynamicObject.getLong("modelid.id"));
        // Collects dimension numbers in layout order; it is serialized to the page cache and
        // drives getParamMap.
        List<String> dimNumberList = new ArrayList<>(10);
        Page page = new Page();
        // Every field goes into one area bound to container "flexpanelap", sharing one Style with
        // margins of 20px top, 40px right, 20px left and 0 bottom.
        Area area = new Area("flexpanelap");
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("0");
        mg.setRight("40px");
        mg.setLeft("20px");
        sl.setMargin(mg);
        // The nine fixed dimensions are added in list order, each field keyed by its lowercased
        // dimension number and carrying the dimension id and number as user objects for
        // onGetControl and getCurrentDimNumber.
        for (SysDimensionEnum dimEnum : OUTFILTERDIMS) { //系统预置
            dimNumberList.add(dimEnum.getNumber());
            kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(dimEnum.getNumber());
            String dimNumber = dim.getNumber();
            String dimName = dim.getName();
            Long id = dim.getId();
            String membermodel = dimEnum.getMemberTreemodel();
            MultiBaseEditElement f7 = new MultiBaseEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            f7.setOpenFuzzyQueryBoolean(false);
            f7.addUserObject("id", id);
            f7.addUserObject("number", dimNumber);
            // 判断当前是出参还是入参，出参不能为空值
            if (OUTPUT_TYPE_STRING.equals(typeString)) {
                // Only output schemes mark these fields required; an input scheme may leave any of
                // them blank, which drops that dimension from the sync parameters.
                f7.setMustInput(Boolean.TRUE);
            }
            f7.setLabelDirection("v");
            f7.setWidth(new LocaleString("190px"));
            f7.setStyle(sl);
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        // 项目
        long datasetId = integrationDynamicObject.getLong("datasetid.id");
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            // Preset dimensions are skipped, so only user-defined dataset dimensions add a field;
            // these all use the Project member tree model and are never marked required.
            if (dimension.isPreset()) { //非系统预置
                continue;
            }
            dimNumberList.add(dimension.getNumber());
            kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(dimension.getNumber());
            String dimNumber = dim.getNumber();
            String dimName = dim.getName();
            Long id = dim.getId();
            String membermodel = SysDimensionEnum.Project.getMemberTreemodel();
            MultiBaseEditElement f7 = new MultiBaseEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            f7.setOpenFuzzyQueryBoolean(false);
            f7.addUserObject("id", id);
            f7.addUserObject("number", dimNumber);
            f7.setLabelDirection("v");
            f7.setWidth(new LocaleString("190px"));
            f7.setStyle(sl);
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        page.addArea(area);
        // The page is stored on the view before it is rendered, because onGetControl and
        // getCurrentDimNumber find elements through getPage.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        // 为维度集合编号列表赋值
        this.getPageCache().put("dimNumberList", SerializationUtils.serializeToBase64(dimNumberList));
        // 根据查询信息加载默认的维度信息，写入到维度控件中
        this.showQuery(integrationDynamicObject);
    }

    /**
     * 加载默认显示的查询方案，回填维度成员
     *
     * @param di
     */
    private void showQuery(DynamicObject di) {
        // Starts as an empty list so the finally block caches at least that, even when no default
        // query exists or loading throws.
        List<DataIntegrationQuery> dataIntegrationQueryList = new ArrayList<>(16);
        try {
            // 加载数据集的维度
            long datasetId = di.getLong("datasetid.id");
            List<Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            Map<String, Long> viewMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber, Dimension::getViewId));
            long integrationid = di.getLong("id");
            QFilter qFilter = new QFilter("integrationid", "=", integrationid);
            qFilter.and("defaultshowstatus", "=", Boolean.TRUE);
            // Fetches at most one row, the scheme's query flagged for default display; with none,
            // the fields stay empty.
            DynamicObjectCollection showList = QueryServiceHelper.query("eb_integration_query", "id,queryjson", qFilter.toArray(), null, 1);
            if (showList == null || showList.isEmpty()) {
                return;
            }
            String queryjsonString = showList.get(0).getString("queryjson");
            dataIntegrationQueryList = JSON.parseArray(queryjsonString, DataIntegrationQuery.class);
            // The parsed list is passed through DataIntegrationService with the model id and the
            // dataset view map, and that result both fills the fields and is cached.
            dataIntegrationQueryList = DataIntegrationService.getDataIntegrationQueryList(dataIntegrationQueryList, this.getModelId(), viewMap);
            for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
                // A query for a dimension without a field on this page is not displayed but stays
                // in the cached list.
                Control dimensionControl = this.getControl(dataIntegrationQuery.getDimNumber());
                if (dimensionControl == null) {
                    // 为空，则表示当前当期维度不需要存在
                    continue;
                }
                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
                if (CollectionUtils.isEmpty(dataIntegrationMemberPojoList)) {
                    continue;
                }
                // The field receives the pojos' member ids as an Object[], in pojo order.
                this.getModel().setValue(dataIntegrationQuery.getDimNumber(), dataIntegrationMemberPojoList.stream().map(DataIntegrationMemberPojo::getMemberIdLong).toArray());
            }
        } finally {
            CacheUtils.put(this.getPageCache(), DATA_INTEGRATION_QUERY_LIST, dataIntegrationQueryList);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Before buildFormPage has set a page, control lookups fall through to the default.
        if (this.getPage(this.getView()) == null) {
            return;
        }
        // A key that matches a generated element gets a BasedataEdit built from it, restricted to
        // members whose "dimension" equals the element's "id" user object, with this plugin as its
        // F7 listener.
        Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
        if (c != null) {
            BasedataEdit nus = (BasedataEdit) c.getControl(this.getView());
            nus.setQFilter(new QFilter("dimension", "=", c.getUserObject("id")));
            nus.addBeforeF7SelectListener(this);
            e.setControl(nus);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form is given a clone of the original entity type; a clone failure is rethrown
            // unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String keyString = evt.getProperty().getName();
        String sourceMethodString = evt.getSourceMethod();
        // Only pickers opened by "click" on input or output schemes are replaced; other source
        // methods and scheme types keep the default F7.
        if ("click".equals(sourceMethodString) &&
                (OUTPUT_TYPE_STRING.equals(this.getPageCache().get(TYPE_STRING)) ||
                        INPUT_TYPE_STRING.equals(this.getPageCache().get(TYPE_STRING)))) {
            Object integrationIdObject = this.getModel().getValue("integrationId");
            // The scheme is reloaded from the "integrationId" field to read its dataset id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(integrationIdObject, "eb_integration");
            // 获取数据集
            long datasetIdLong = dynamicObject.getLong("datasetid.id");
            RangeF7Param rangeF7Param = new RangeF7Param();
            // The picker opens in MINI range mode with the property option turned off.
            rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
            rangeF7Param.setOpenProperty(false);
            Dimension dimension = null;
            String dimensionNumberString;
            // For the Account field the number comes from the enum, no dataset lookup happens, and
            // dimension stays null.
            if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(keyString)) {
                dimensionNumberString = SysDimensionEnum.Account.getNumber();
            } else {
                List<Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetIdLong);
                // Field keys are lowercased numbers, so a case-insensitive match recovers the
                // dataset's own spelling, e.g. key "dept" finds dimension "Dept"; with no match
                // the key itself is used and the open fails below.
                Optional<Dimension> dimensionOptional = dimensionList.stream().filter(e -> e.getNumber().equalsIgnoreCase(keyString)).findFirst();
                dimension = dimensionOptional.orElse(null);
                dimensionNumberString = dimension == null ? keyString : dimension.getNumber();
            }
            // The callback id appends the dimension number after an underscore, e.g.
            // "SELECT_DIMENSION_MEMBER_CALLBACK_Dept", which closedCallBack strips off again.
            rangeF7Param.setCloseCallBack(new CloseCallBack(this, StrUtils.format("{}_{}", SELECT_DIMENSION_MEMBER_CALLBACK, dimensionNumberString)));
            List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(this.getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
            });
            String finalDimensionNumberString = dimensionNumberString;
            // The cached members and scopes for this dimension, matched case-sensitively, become
            // member conditions that preset the picker.
            Optional<DataIntegrationQuery> dataIntegrationQueryOptional = dataIntegrationQueryList.stream().filter(dataIntegrationQuery ->
                    dataIntegrationQuery != null &&
                            dataIntegrationQuery.getDimNumber().equals(finalDimensionNumberString)).findFirst();
            if (dataIntegrationQueryOptional.isPresent()) {
                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQueryOptional.get().getDataIntegrationMemberPojoList();
                if (CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)) {
                    List<MemberCondition> memberConditionList = new ArrayList<>(16);
                    for (DataIntegrationMemberPojo dataIntegrationMemberPojo : dataIntegrationMemberPojoList) {
                        MemberCondition memberCondition = new MemberCondition();
                        memberCondition.setNumber(dataIntegrationMemberPojo.getMemberNumberString());
                        memberCondition.setRange(dataIntegrationMemberPojo.getScopeString());
                        memberConditionList.add(memberCondition);
                    }
                    rangeF7Param.setCon_list(memberConditionList);
                }
            }
            if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(keyString)) {
                // 按数据集过滤，只显示数据集中包含的科目
                rangeF7Param.setqFilters(Collections.singletonList(new QFilter("dataset", "=", datasetIdLong)));
                // The Account picker uses view id 0 plus a filter so only accounts in this
                // scheme's dataset are listed; cancelling the event keeps the default F7 from
                // opening as well.
                CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Account.getNumber(), 0L, getView(), rangeF7Param);
                evt.setCancel(true);
                return;
            }
            // 其他维度打开成员范围选择
            if (dimension == null) {
                // Cancelled before throwing so the default picker stays closed too.
                evt.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("未找到匹配的维度", "DataIntegrationFilterEditPlugin_8", "epm-eb-formplugin"));
            }
            // Any other dimension opens in its own dataset view.
            CustomF7utils.openCustomF7Range(getModelId(), dimension.getNumber(), dimension.getViewId(), this.getView(), rangeF7Param);
            evt.setCancel(true);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        Element c = this.getPage(this.getView()).findElementBySign(controlKey);
        // Returns the "number" user object of the element whose sign matches; it needs the page to
        // exist and the key to belong to it, and String.valueOf turns a null number into "null".
        return String.valueOf((Object) c.getUserObject("number"));
    }

    @Override
    public Long getModelId() {
        // Read from the "model" open parameter and passed to pickers, caches and the save dialog;
        // a value that is not a Long fails the cast.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }


    private void setDataIntegrationPageCache(DynamicObject dataIntegration) {
        // The whole row is Base64-serialized; getDataIntegrationPageCache reverses this and
        // returns null while nothing is stored.
        this.getPageCache().put("di", SerializationUtils.serializeToBase64(dataIntegration));
    }

    private DynamicObject getDataIntegrationPageCache() {
        String dimStr = this.getPageCache().get("di");
        if (StringUtils.isBlank(dimStr)) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(dimStr);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionIdString = e.getActionId();
        Object returnData = e.getReturnData();
        // Closes of the save dialog return here and never reach the member handling below.
        if (SAVEQUERY_CLOSE.equals(actionIdString)) {
            if (returnData != null && "saveQuerySuccess".equals(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataIntegrationFilterEditPlugin_7", "epm-eb-formplugin"));
            }
            return;
        }
        // A null return is a picker closed or cancelled without a choice: the field and the cached
        // query keep their members.
        if (returnData != null && actionIdString.startsWith(SELECT_DIMENSION_MEMBER_CALLBACK) &&
                (OUTPUT_TYPE_STRING.equals(this.getPageCache().get(TYPE_STRING)) ||
                        INPUT_TYPE_STRING.equals(this.getPageCache().get(TYPE_STRING)))) {
            // Drops the prefix and the joining underscore, e.g.
            // "SELECT_DIMENSION_MEMBER_CALLBACK_Dept" gives "Dept".
            String dimensionNumberString = actionIdString.substring(SELECT_DIMENSION_MEMBER_CALLBACK.length() + 1);
            List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(this.getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
            });
            // Matched exactly and case-sensitively, just like the lookup that beforeF7Select used
            // to preset the picker.
            Optional<DataIntegrationQuery> dataIntegrationQueryOptional = dataIntegrationQueryList.stream().filter(dataIntegrationQuery1 ->
                    dataIntegrationQuery1 != null &&
                            dataIntegrationQuery1.getDimNumber().equals(dimensionNumberString)).findFirst();
            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = null;
            // A return value that is not a non-empty collection leaves the member list null, which
            // clears the dimension in both the cached query and the field.
            if (returnData instanceof DynamicObjectCollection) {
                DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;
                if (!memberDynamicObjectCollection.isEmpty()) {
                    // Each returned row is read as string columns; its memberid, scope, number and
                    // longnumber fill one pojo.
                    List<Map<String, String>> mapList = DbUtils.getMapList(memberDynamicObjectCollection);
                    dataIntegrationMemberPojoList = new ArrayList<>(16);
                    for (Map<String, String> memberColumnMap : mapList) {
                        DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();
                        dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("memberid")));
                        dataIntegrationMemberPojo.setScopeString(memberColumnMap.get("scope"));
                        dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("number"));
                        // The dimension number is the part of longnumber before the first "!",
                        // e.g. "Dept!A!B" gives "Dept"; a value without "!" is kept whole.
                        dataIntegrationMemberPojo.setDimensionNumberString(memberColumnMap.get("longnumber").split("!")[0]);
                        dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);
                    }
                }
            }
            // An existing query for the dimension is updated in place; otherwise a new one is
            // appended for it.
            if (dataIntegrationQueryOptional.isPresent()) {
                dataIntegrationQueryOptional.get().setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
            } else {
                DataIntegrationQuery dataIntegrationQuery = new DataIntegrationQuery();
                dataIntegrationQuery.setDimNumber(dimensionNumberString);
                dataIntegrationQuery.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
                dataIntegrationQueryList.add(dataIntegrationQuery);
            }
            // 当维度控件不存在时，不显示当前内容
            Control dimensionControl = this.getControl(dimensionNumberString);
            // The field is cleared when this page has no control for the dimension or nothing was
            // chosen; otherwise it gets the member ids in returned order.
            if (dimensionControl == null ||
                    dataIntegrationMemberPojoList == null ||
                    dataIntegrationMemberPojoList.isEmpty()) {
                this.getModel().setValue(dimensionNumberString, CollectionUtils.EMPTY_COLLECTION.toArray());
            } else {
                this.getModel().setValue(dimensionNumberString, dataIntegrationMemberPojoList.stream().map(DataIntegrationMemberPojo::getMemberIdLong).toArray());
            }
            // Written back so the save dialog, sync and the next picker all see this choice.
            CacheUtils.put(this.getPageCache(), DATA_INTEGRATION_QUERY_LIST, dataIntegrationQueryList);
        }
    }
}
