/*
 * Drives a dialog that exports one or more budget report processes to Excel, either as data or as
 * a template. On creation, afterCreateNewData fills the report grid from the caller's custom
 * parameters and caches default file and sheet naming rules in the page cache. It then overlays
 * the user's remembered settings and computes default page-dimension members for every report. Row
 * clicks, member pickers and naming-rule dialogs read and rewrite these page-cache entries.
 * Clicking export first checks that every page dimension has a member, saves the user's settings,
 * then builds one ReportExportDataRequest per grid row and hands the list to the export
 * controller.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 报表导出插件界面
 *
 */
public class BgmReportExportDataPlugin  extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Shared singleton that turns the finished request list into the exported workbook;
     * exportReportData is its only caller here.
     */
    private static final ReportExportDataController reportExportDataController = ReportExportDataController.getInstance();

    /**
     * Shared singleton that loads and saves per-user remembered settings, always under the form
     * key "bgm_reportexport".
     */
    private static final ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();

    private static final String REPORTPROCESS_ENTITY = "reportprocess_entity";

    private static final String PAGEDIM_ENTITY = "pagedim_entity";

    /**
     * Page-cache key for the map from template id to dimension number to member ids allowed by
     * that template's page dimensions; getDimSelectMemberIdsMap builds it once and reuses it.
     */
    private static final String DIM_SELECTMEMBER_IDS = "allDimSelectMemberIds";

    /**
     * Logger that exportReportData uses to record the plugin class name and the exception before
     * rethrowing.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /**
     * The order of these calls matters: initPageData sets the model, data type and version fields.
     * cachePageDimMemberMap reads those fields through getModelId and
     * getDefaultDimensionNumberIdMap, so it must run after initPageData. setUserRememberValue runs
     * after setDefaultNameFormatInfo so that remembered naming rules replace the defaults in the
     * page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initPageData();
        setDefaultNameFormatInfo();
        setUserRememberValue();
        cachePageDimMemberMap(true);
        setVisible();
    }

    /**
     * With a null export type, both comparisons are false, so every listed control is hidden.
     */
    private void setVisible() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        getView().setVisible(ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum, "isdividecell", "isincludepagedim", "membershowtype");
        getView().setVisible(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum,"isexportdata");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Rebuilds both entry grids from the custom parameters "model", "period", "dataType",
     * "version" and "reportProcessIdSet". The id set arrives as a JSON array string; a missing or
     * empty set aborts creation with a "select reports to export" business exception.
     */
    private void initPageData() {
        // 清空数据
        getModel().deleteEntryData(REPORTPROCESS_ENTITY);
        getModel().deleteEntryData(PAGEDIM_ENTITY);
        // 获取参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object model = customParams.get("model");
        Object period = customParams.get("period");
        Object dataType = customParams.get("dataType");
        Object version = customParams.get("version");
        Object reportProcessIdSetStr = customParams.get("reportProcessIdSet");
        if (reportProcessIdSetStr == null) {
            throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。","BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
        }
        // The JSON string is parsed into a plain ArrayList; nothing here converts its elements to
        // Long.
        List<Long> reportProcessIdSet = (List<Long>) SerializationUtils.fromJsonString(reportProcessIdSetStr.toString(), ArrayList.class);
        if (CollectionUtils.isEmpty(reportProcessIdSet)) {
            throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。","BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
        }
        // 初始化数据
        getModel().beginInit();
        // Rows are created from the size of the id list, but they are filled in the order the
        // query returns records, not the order of the ids.
        getModel().batchCreateNewEntryRow(REPORTPROCESS_ENTITY, reportProcessIdSet.size());
        DynamicObjectCollection reportProcess = getReportProcess(reportProcessIdSet);
        int i = 0;
        for (DynamicObject obj : reportProcess) {
            getModel().setValue("reportprocess", obj.getLong("id"), i);
            getModel().setValue("reportname", obj.getString("template.name"), i);
            getModel().setValue("reportnumber", obj.getString("template.number"), i);
            getModel().setValue("entityname", obj.getString("entity.name"), i);
            i++;
        }
        getModel().setValue("model", model);
        getModel().setValue("datatype", dataType);
        getModel().setValue("version", version);
        getModel().setValue("period", period);
        
        getModel().endInit();
        getView().updateView(REPORTPROCESS_ENTITY);
        // Row index -1 applies the lock to every row, so report name, number and organization stay
        // read-only.
        getView().setEnable(false, -1, "reportname", "reportnumber", "entityname");

        //默认选中第一行并加载页面维相关数据
        EntryGrid entryGrid = (EntryGrid) this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.selectRows(0);
    }

    /**
     * Fetches each report process with its template name and number and its organization name in a
     * single "in" query over the given ids.
     */
    private DynamicObjectCollection getReportProcess(List<Long> reportProcessIdSet) {
        QFilter filter = new QFilter("id", "in", reportProcessIdSet);
        DynamicObjectCollection eb_templateentity = QueryServiceHelper.query("eb_reportprocess", "id,template.name,template.number,entity.name", new QFilter[]{filter});
        return eb_templateentity;
    }

    /**
     * Seeds the page cache with default naming rules so getFileNameFormat can always find them.
     * The file name defaults to a single fixed-value field holding the "file export" text with no
     * joiner. The sheet name defaults to report name plus organization name, joined by the
     * underline joiner with an empty fixed value. Each map uses the same keys ("selectedFiled",
     * "joiner", "fixvalue") that dealNameClosedCallBack and getName read.
     */
    private void setDefaultNameFormatInfo() {
        Map<String, Object> fileNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiledMembers = new ArrayList<>(10);
        fileFiledMembers.add(new BgmReportExportFileRulePlugin.FiledMember("fixvalue", ResManager.loadKDString("固定值", "BgmReportExportDataPlugin_2", "epm-eb-formplugin"), true));
        fileNameFormatInfo.put("selectedFiled", fileFiledMembers);
        fileNameFormatInfo.put("joiner", JoinerTypeEnum.NO.getIndex());
        fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("文件导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin"));

        Map<String, Object> sheetNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> filedMembers = new ArrayList<>(10);
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("report.name", ResManager.loadKDString("报表名称","BgmReportExportDataPlugin_4", "epm-eb-formplugin"), true));
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("entity.name", ResManager.loadKDString("组织名称", "BgmReportExportDataPlugin_5", "epm-eb-formplugin"), true));
        sheetNameFormatInfo.put("selectedFiled", filedMembers);
        sheetNameFormatInfo.put("joiner", JoinerTypeEnum.UNDER_LINE.getIndex());
        sheetNameFormatInfo.put("fixvalue", "");

        cacheFileNameFormat("filename", fileNameFormatInfo);

        cacheFileNameFormat("sheetname", sheetNameFormatInfo);
    }

    /**
     * Template exports skip all restoring, matching handleUserRemember, which also saves nothing
     * for them.
     */
    private void setUserRememberValue() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            return;
        }
        //是否分格特性值
        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_reportexport");
        if (userRemember != null) {
            getModel().setValue("isdividecell", userRemember.getValue());
        }
        //是否包含页面维特性值
        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_reportexport");
        if (isIncludePageDim != null) {
            getModel().setValue("isincludepagedim", isIncludePageDim.getValue());
        }
        //命名规则记忆
        UserRememberEntity fileNameRemember = userRememberController.getFileNameRemember("bgm_reportexport");
        UserRememberEntity sheetNameRemember = userRememberController.getSheetNameRemember("bgm_reportexport");
        // A remembered naming rule is a base64-serialized format map. The "namesource" key is
        // added before replaying it through dealNameClosedCallBack, so that method knows which
        // label to update and which cache key to overwrite.
        if (fileNameRemember != null) {
            //初始化命名值
            String value = fileNameRemember.getValue();
            if (StringUtils.isNotBlank(value)) {
                Map<String, Object> fileNameInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                fileNameInfo.put("namesource", "filename");
                dealNameClosedCallBack(SerializationUtils.serializeToBase64(fileNameInfo));
            }
        }
        if (sheetNameRemember != null) {
            //初始化命名值
            String value = sheetNameRemember.getValue();
            if (StringUtils.isNotBlank(value)) {
                Map<String, Object> sheetNameInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                sheetNameInfo.put("namesource", "sheetname");
                dealNameClosedCallBack(SerializationUtils.serializeToBase64(sheetNameInfo));
            }
        }

    }

    /**
     * Maps the DataType and Version dimension numbers to the ids chosen in the form's fields. This
     * requires both fields to be set already, which initPageData does from the custom parameters.
     */
    private Map<String, Long> getDefaultDimensionNumberIdMap() {
        Map<String, Long> result = new HashMap<String, Long>(16);
        DynamicObject datatype = (DynamicObject) getModel().getValue("datatype");
        DynamicObject version = (DynamicObject) getModel().getValue("version");
        result.put(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
        result.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        return result;
    }



    /**
     * Registers clicks on the page-dimension member field and the two naming labels, row clicks on
     * the report grid and item clicks on the toolbar; click, entryRowClick and itemClick handle
     * these events.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"pagedimmember", "filename", "sheetname"});
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.addRowClickListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // beforeExportCheck returns true when something is missing, and that value becomes the
        // cancel flag, so itemClick never runs the export.
        if (StringUtils.equals("btn_export", itemKey)) {
            //页面维校验
            evt.setCancel(beforeExportCheck());
        }
    }

    /**
     * 导出前的校验
     *
     * @return
     */
    private boolean beforeExportCheck() {
        // Scans the cached member numbers of every report process and stops at the first empty or
        // null value, showing a "fill in page dimensions" tip. Reports whose template has no page
        // dimensions have no entry in the map, so they never block the export. An absent cache
        // gives an empty map and the check passes.
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        for (Map.Entry<Long, Map<String, String>> entry : allPageDimMemberMap.entrySet()) {
            Long templateId = entry.getKey();
            Map<String, String> pageDimMemberMap = entry.getValue();
            if(pageDimMemberMap.containsValue("") || pageDimMemberMap.containsValue(null)){
                getView().showTipNotification(ResManager.loadKDString("请将页面维信息填写完整。","BgmReportExportDataPlugin_6", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String clickKey = evt.getItemKey();
        if (StringUtils.equals("btn_export", clickKey)) {
            // Settings are saved before exporting, so they are remembered even when the export
            // then throws.
            handleUserRemember();
            //执行导出
            exportReportData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(opkey, "pagedimmember")) {
            openPageDimMemberF7();
        }else if (StringUtils.equals(opkey, "filename") || StringUtils.equals("sheetname", opkey)) {
            //文件名称命名规则
            openFileNameRulePage(opkey);
        }
    }

    /**
     * Opens the naming-rule dialog modally. The action id and the "source" parameter are both
     * "filename" or "sheetname", so closedCallBack can send the result back to the right label and
     * cache key. The current cached format is passed in so the dialog starts from it. The selected
     * field list is base64-serialized because it is a list of objects rather than a simple value.
     */
    private void openFileNameRulePage(String closedCallBackId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        if("sheetname".equals(closedCallBackId)) {
            formShowParameter.setCaption(ResManager.loadKDString("报表导出sheet页命名规则","BgmReportExportDataPlugin_7", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closedCallBackId));
        formShowParameter.setCustomParam("source", closedCallBackId);

        Map<String, Object> fileNameFormat = getFileNameFormat(closedCallBackId);
        formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(fileNameFormat.get("selectedFiled")));
        formShowParameter.setCustomParam("joiner", fileNameFormat.get("joiner"));
        formShowParameter.setCustomParam("fixvalue", fileNameFormat.get("fixvalue"));

        getView().showForm(formShowParameter);
    }

    /**
     * Both grids must have a selected row. The page-dimension row names the dimension, and the
     * report row identifies the template. The template's dataset is loaded to find the business
     * model the picker uses. For the Account dimension the dataset id is passed as well. The
     * picker is single-select, and its result returns through closedCallBack under the
     * PAGEDIM_ENTITY action id.
     */
    private void openPageDimMemberF7() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("pagedim_entity");
        int[] selectRows = entryGrid.getSelectRows();
        EntryGrid entryGrid1 = (EntryGrid) this.getControl(REPORTPROCESS_ENTITY);
        int[] selectRows1 = entryGrid1.getSelectRows();
        //获取维度编码
        DynamicObject pageDimension = (DynamicObject) this.getModel().getValue("pagedimension", selectRows[0]);
        String dimNumber = pageDimension.getString("number");
        DynamicObject reportprocess = (DynamicObject) getModel().getValue("reportprocess", selectRows1[0]);
        long templateId = reportprocess.getLong("template_id");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(templateId,"eb_templateentity","dataset");
        // The template is loaded only for its dataset; a missing template stops here with a
        // business exception.
        if(object == null){
            throw new KDBizException(ResManager.loadKDString("获取预算模板模板业务模型失败。","BgmReportExportDataPlugin_8", "epm-eb-formplugin"));
        }
        long datasetId = object.getLong("dataset.id");

        List<QFilter> filters = getCurrentDimFilters(templateId, dimNumber);
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(getIModelCacheHelper().getBusModelByDataSet(datasetId));
        if(dimNumber.equals("Account")){
            f7Param.setDatasetId(datasetId);
        }
        f7Param.addCustomFilter(filters);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, PAGEDIM_ENTITY));
    }

    /**
     * Limits the picker to the member ids the template's page dimension allows; no filter is added
     * when that list is empty or absent. For the Entity dimension, any id filter is discarded and
     * replaced by the report organization's subtree by long number. For example, an organization
     * with long number "A!B" matches "A!B" itself and "A!B!C" through the "A!B!%" pattern.
     */
    private List<QFilter> getCurrentDimFilters(Long templateId, String dimNumber) {
        List<QFilter> filters = new ArrayList<>(10);
        Map<String, List<Long>> dimSelectMemberIds = getDimSelectMemberIdsMap(templateId);
        List<Long> selectMemberIds = dimSelectMemberIds.get(dimNumber);
        if (CollectionUtils.isNotEmpty(selectMemberIds)) {
            filters.add(new QFilter("id", "in", selectMemberIds));
        }
        if ("Entity".equals(dimNumber)) {
            filters.clear();
            filters.add(new QFilter("longnumber", "like", getOrgLongNumber() + "!" + "%")
                    .or(new QFilter("longnumber", "=", getOrgLongNumber())));
        }
        return filters;
    }

    /**
     * 获取预算模板页面维选中的成员
     * @return [Region,[1,2,3,4]]
     */
    private Map<String, List<Long>> getDimSelectMemberIdsMap(Long templateId) {
        // The first call resolves every template's page members at once and caches the result, so
        // later calls for any template only deserialize the cache. The result is null for a
        // template that has no page dimensions.
        Map<Long, Map<String, List<Long>>> allDimSelectMemberIds = new HashMap<>(16);
        String dimSelectMemberIdsCache = getView().getPageCache().get(DIM_SELECTMEMBER_IDS);
        if (dimSelectMemberIdsCache != null) {
            allDimSelectMemberIds = (Map<Long, Map<String, List<Long>>>) SerializationUtils.deSerializeFromBase64(dimSelectMemberIdsCache);
            return allDimSelectMemberIds.get(templateId);
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Map<Object, List<IPageDimensionEntry>> allTemplatePageDimMemberMap = getAllTemplatePageDimMemberMap();
        for (Map.Entry<Object, List<IPageDimensionEntry>> entry : allTemplatePageDimMemberMap.entrySet()) {
            List<IPageDimensionEntry> pageDimensionEntryList = entry.getValue();
            Map<String, List<Long>> dimSelectMemberIds = new HashMap<>(16);
            for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
                List<Long> selectMemberIds = new ArrayList<>(16);
                IDimension dimension = pageDimensionEntry.getDimension();
                List<IDimensionMember> members = pageDimensionEntry.getMembers();
                // Each template member, together with its scope, is expanded through the model
                // cache into the list of members it covers, and the ids of those members are
                // collected.
                members.forEach(member -> {
                    List<Member> ms = orCreate.getMember(dimension.getNumber(), member.getNumber(), member.getScope());
                    List<Long> collect = ms.stream().map(BaseCache::getId).collect(Collectors.toList());
                    selectMemberIds.addAll(collect);
                });
                dimSelectMemberIds.put(dimension.getNumber(), selectMemberIds);
            }
            // Template ids are normalized to Long here, so lookups with IDUtils.toLong(templateId)
            // match regardless of how the id was originally boxed.
            allDimSelectMemberIds.put(IDUtils.toLong(entry.getKey()), dimSelectMemberIds);
        }
        getView().getPageCache().put(DIM_SELECTMEMBER_IDS, SerializationUtils.serializeToBase64(allDimSelectMemberIds));
        return allDimSelectMemberIds.get(templateId);
    }

    /**
     * Uses the organization of the selected report row and returns its long number from the model
     * cache, or null when the cache has no such Entity member.
     */
    private String getOrgLongNumber() {
        EntryGrid entryGrid1 = (EntryGrid) this.getControl(REPORTPROCESS_ENTITY);
        DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", entryGrid1.getSelectRows()[0]);
        long orgId = reportProcess.getLong("entity.id");
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Member member = orCreate.getMember("Entity", orgId);
        if (member != null) {
            return member.getLongNumber();
        }
        return null;
    }

    /**
     * Switching report rows rebuilds the page-dimension grid from that report's cached member
     * numbers.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        setPageDimEntryEntity(row);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A picker or dialog closed without a choice returns null and leaves the cache untouched.
        if(returnData == null){
            return;
        }
        switch (actionId) {
            case "filename":
            case "sheetname":
                dealNameClosedCallBack(returnData);
                break;
            case PAGEDIM_ENTITY:
                dealPageDimCloseCallBack(returnData);
                // After writing the chosen member into the grid, the non-default branch copies the
                // whole grid back into the cache for the selected report process.
                cachePageDimMemberMap(false);
                break;
            default:
                break;
        }
    }

    /**
     * With isDefault true, computes a starting member number for every page dimension of every
     * report row and replaces the whole "allPageDimMemberMap" cache entry. For each dimension the
     * first match wins: the form's DataType or Version member; the report's own organization for
     * Entity; the "CNY" member for Currency, or null if the model has none; the first member
     * allowed by the template. Otherwise the value is null, and beforeExportCheck will then block
     * the export. For example, page dimensions Version, Entity and Account with allowed ids [101,
     * 102] give the form's version number, the report's organization number and the number of
     * member 101.
     */
    private void cachePageDimMemberMap(boolean isDefault) {
        if (isDefault) {
            Map<Long, Map<String, String>> afterUpdatePageDimMemberMap = new HashMap<>();
            Map<Object, List<IPageDimensionEntry>> allTemplatePageDimMemberMap = getAllTemplatePageDimMemberMap();
            Map<String, Long> defaultDimensionNumberIdMap = getDefaultDimensionNumberIdMap();
            DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
            for (DynamicObject object : entryRowEntity) {
                Object templateId = object.get("reportprocess.template.id");
                Long reportProcssId = object.getLong("reportprocess.id");
                String orgNumber = object.getString("reportprocess.entity.number");
                List<IPageDimensionEntry> pagemembentry = allTemplatePageDimMemberMap.get(templateId);
                Map<String, List<Long>> dimSelectMemberIdsMap = getDimSelectMemberIdsMap(IDUtils.toLong(templateId));
                // Reports whose template has no page dimensions get no entry at all, so the export
                // receives null page members for them.
                if (CollectionUtils.isEmpty(pagemembentry)) {
                    continue;
                }
                Map<String, String> dimMemberNumberMap = new HashMap<>(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                    IDimension dimension = dimensionEntry.getDimension();
                    String number = dimension.getNumber();
                    List<Long> dimSelectMemberIds = dimSelectMemberIdsMap.get(number);
                    Long defaultMemberId = defaultDimensionNumberIdMap.get(number);
                    Member member = modelCacheHelper.getMember(number, defaultMemberId);
                    if (IDUtils.isNotEmptyLong(defaultMemberId) && member != null) {
                        dimMemberNumberMap.put(number, member.getNumber());
                        continue;
                    }
                    // 组织维度默认取报表所属组织
                    if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                        dimMemberNumberMap.put(number, orgNumber);
                        continue;
                    }
                    if (SysDimensionEnum.Currency.getNumber().equals(number)) {
                        Member member0 = modelCacheHelper.getMember(number, "CNY");
                        dimMemberNumberMap.put(number, member0 != null ? member0.getNumber() : null);
                        continue;
                    }
                    if (CollectionUtils.isNotEmpty(dimSelectMemberIds) && dimSelectMemberIds.size() > 0) {
                        Member member1 = modelCacheHelper.getMember(number, dimSelectMemberIds.get(0));
                        dimMemberNumberMap.put(number, member1 != null ? member1.getNumber() : null);
                        continue;
                    }
                    dimMemberNumberMap.put(number, null);

                }
                afterUpdatePageDimMemberMap.put(reportProcssId, dimMemberNumberMap);
            }
            getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(afterUpdatePageDimMemberMap));
        } else {
            DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
            Map<String, String> updatePageDimMap = new HashMap<>();
            for (DynamicObject object : entryRowEntity) {
                updatePageDimMap.put(object.getString("pagedimension.number"), object.getString("pagedimmembernumber"));
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl("reportprocess_entity");
            int[] selectRows = entryGrid.getSelectRows();

            Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
            DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", selectRows[0]);
            Long reportProcessId = reportProcess.getLong("id");
            allPageDimMemberMap.put(reportProcessId, updatePageDimMap);
            getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
        }
    }

    /**
     * Returns a deserialized copy, so callers must put the map back into the page cache for
     * changes to persist. A missing cache yields an empty map.
     */
    private Map<Long, Map<String, String>> getAllPageDimMemberMap() {
        String allPageDimMemberMapCache = getView().getPageCache().get("allPageDimMemberMap");
        if (allPageDimMemberMapCache != null) {
            return (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(allPageDimMemberMapCache);
        }
        return new HashMap<>();
    }

    private Map<String, String> getPageDimMemberMap(Long processId) {
        return getAllPageDimMemberMap().get(processId);
    }

    /**
     * Only the first selected record of the single-select picker is used. Its name is shown in the
     * selected page-dimension row, and its number is stored in the hidden number field that
     * cachePageDimMemberMap reads.
     */
    private void dealPageDimCloseCallBack(Object returnData) {
        ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
        String dimMemberNumber = listSelectedRow.getNumber();
        String name = listSelectedRow.getName();
        EntryGrid entryGrid = (EntryGrid) this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        getModel().setValue("pagedimmember", name, selectRows[0]);
        getModel().setValue("pagedimmembernumber", dimMemberNumber, selectRows[0]);
    }

    /**
     * Applies a naming-rule map from the rule dialog or from a remembered setting. It rebuilds the
     * label text from the field display names, using the fixed value itself for a "fixvalue"
     * field. Every "org" in a field number is replaced with "entity", so "org.name" becomes
     * "entity.name", one of the numbers getName resolves. These replacements modify the
     * FiledMember objects inside the map, so the map cached at the end holds the rewritten
     * numbers.
     */
    private void dealNameClosedCallBack(Object returnData) {
        Map<String, Object> nameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) returnData);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormatInfo.get("selectedFiled");
        String joiner = (String) nameFormatInfo.get("joiner");
        String fixvalue = (String) nameFormatInfo.get("fixvalue");
        String namesource = (String) nameFormatInfo.get("namesource");

        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember: selectedFiled) {
            if ("fixvalue".equals(filedMember.getFiledNumber())) {
                selectedFiledNames.add(fixvalue);
                continue;
            }
            if (filedMember.getFiledNumber() != null) {
                String replace = filedMember.getFiledNumber().replace("org", "entity");
                filedMember.setFiledNumber(replace);
            }
            selectedFiledNames.add(filedMember.getFiledName());
        }

        Label nameLabel = (Label)getControl(namesource);
        // An empty field list leaves the label's previous text in place, although the empty format
        // is still cached.
        if (selectedFiledNames.size() > 0) {
            nameLabel.setText(StringUtils.join(selectedFiledNames, JoinerTypeEnum.getSignByIndex(joiner)));
        }

        cacheFileNameFormat(namesource, nameFormatInfo);
    }



    private void cacheFileNameFormat(String nameSource, Map<String, Object> nameFormatInfo) {
        getView().getPageCache().put(nameSource, SerializationUtils.serializeToBase64(nameFormatInfo));
    }

    /**
     * Every naming source read here must have been cached first; setDefaultNameFormatInfo
     * guarantees this for "filename" and "sheetname", and any other key throws a business
     * exception.
     */
    private Map<String, Object> getFileNameFormat(String nameSource){
        String nameFormatInfo = getView().getPageCache().get(nameSource);
        if(nameFormatInfo == null){
            throw new KDBizException(ResManager.loadKDString("获取名称格式信息失败", "BgmReportExportDataPlugin_9", "epm-eb-formplugin"));
        }
        return (Map<String, Object>)SerializationUtils.deSerializeFromBase64(nameFormatInfo);
    }

    /**
     * Depends on the "model" field set by initPageData; every model-cache lookup in this class
     * goes through it.
     */
    @Override
    public Long getModelId() {
        return ((DynamicObject) getModel().getValue("model")).getLong("id");
    }

    /**
     * Clears the page-dimension grid and, for a real row, refills it with one row per cached
     * dimension in the map's iteration order. A dimension whose cached member number is not found
     * in the model cache keeps its dimension but gets an empty member. DataType and Version rows
     * are locked because their members come from the form's own fields.
     */
    private void setPageDimEntryEntity(int row) {
        getModel().deleteEntryData(PAGEDIM_ENTITY);
        if (row == -1) {
            return;
        }
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        long reportProcessId = entryRowEntity.getLong("reportprocess.id");
        Map<String, String> dimMemberNumberMap = getPageDimMemberMap(reportProcessId);
        if (dimMemberNumberMap == null || dimMemberNumberMap.size( )== 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        int[] entryRows = getModel().batchCreateNewEntryRow(PAGEDIM_ENTITY, dimMemberNumberMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(key);
            Member member = modelCacheHelper.getMember(key, value);
            getModel().setValue("pagedimension", dimension.getId(), entryRows[i]);
            if(member != null) {
                getModel().setValue("pagedimmember", member.getName(), entryRows[i]);
                getModel().setValue("pagedimmembernumber", member.getNumber(), entryRows[i]);
            }
            getView().setEnable(isPageDimMemberEnable(key), entryRows[i], "pagedimmember");
            i++;
        }
    }

    private ITemplateModel getTemplateModel(DynamicObject templateDynamicObject) {
        return TemplateHelper.parseTemplateModel(templateDynamicObject);
    }


    /**
     * Stores the two checkboxes and both cached naming formats as the user's remembered settings;
     * template exports save nothing.
     */
    private void handleUserRemember() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            return;
        }
        // 保存用户上次设置项目
        userRememberController.saveIsDivideCell(isDivideCell(), "bgm_reportexport");
        userRememberController.saveIsIncludePageDim(isIncludePageDim(), "bgm_reportexport");
        Map<String, Object> filename = getFileNameFormat("filename");
        Map<String, Object> sheetname = getFileNameFormat("sheetname");
        userRememberController.saveFileNameRemember(SerializationUtils.serializeToBase64(filename), "bgm_reportexport");
        userRememberController.saveSheetNameRemember(SerializationUtils.serializeToBase64(sheetname), "bgm_reportexport");
    }

    /**
     * Any value whose text is not "true" (ignoring case), and a null value, count as false.
     */
    private boolean isIncludePageDim() {
        Object checkbox_includepagedim = getModel().getValue("isincludepagedim");
        if (checkbox_includepagedim != null) {
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }

    private boolean isDivideCell() {
        Object isDivideCell = getModel().getValue("isdividecell");
        if (isDivideCell != null) {
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }

    private boolean isPageDimMemberEnable(String dimNumber) {
        return !dimNumber.equals(SysDimensionEnum.DataType.getNumber()) && !dimNumber.equals(SysDimensionEnum.Version.getNumber());
    }

    /**
     * Export errors always reach the user as KDBizException. A business exception keeps only its
     * message; any other exception is turned into text with ThrowableHelper. The success notice
     * appears only when the controller returns normally.
     */
    private void exportReportData() {
        try {
            List<ReportExportDataRequest> reportExportDataRequestList = createReportExportDataRequestList();
            reportExportDataController.exportReportData(reportExportDataRequestList, this.getView());
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。","BgmReportExportDataPlugin_10", "epm-eb-formplugin"));
        } catch (Exception exception) {
            log.error(getClass().getName());
            log.error(exception);
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            }
            throw new KDBizException(ThrowableHelper.toString(exception));

        }
    }

    /**
     * Optional base64-serialized map from report process id to task process id; null means every
     * report uses the single "processId" parameter instead.
     */
    private Map<Long, Long> getTaskProcessIdMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object taskProcessIdMap = formShowParameter.getCustomParam("taskProcessIdMap");
        if (taskProcessIdMap == null) {
            return null;
        }
        return (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(taskProcessIdMap.toString());
    }

    /**
     * 获取是否导出数据
     *
     * @return
     */
    private boolean isExportData() {
        return (Boolean) getModel().getValue("isexportdata");
    }

    /**
     * Builds one request per report grid row, in row order, so rowIndex is the same index getName
     * uses to read that row's name fields. Settings that do not depend on the row, such as the
     * checkboxes, model, org view and process type, are read again for every row.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        Map<Long, Long> taskProcessIdMap = getTaskProcessIdMap();
        Object membershowtype = getModel().getValue("membershowtype");
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        DynamicObjectCollection entity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        int rowIndex = 0;
        ProcessTypeEnum processType = getProcessType();
        for (DynamicObject object : entity) {
            long templateId = object.getLong("reportprocess.template.id");

            long reportProcessId = object.getLong("reportprocess.id");
            long taskProcessId = 0L;
            if(taskProcessIdMap != null) {
                // When a map is supplied, each report process id must have an entry, because the
                // looked-up value is unboxed into a long.
                taskProcessId = taskProcessIdMap.get(reportProcessId);
            }else{
                taskProcessId = getProcessId();
            }

            long entityId = object.getLong("reportprocess.entity.id");
            // Null for reports whose template has no page dimensions, since cachePageDimMemberMap
            // gives them no entry.
            Map<String, String> pageDimMemberMap = allPageDimMemberMap.get(reportProcessId);

            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(
                    templateId,
                    entityId,
                    getOrgViewId(),
                    reportProcessId,
                    taskProcessId,
                    processType,
                    getModelId(),
                    isDivideCell(),
                    isIncludePageDim(),
                    pageDimMemberMap,
                    getName(rowIndex, "filename"),
                    getName(rowIndex, "sheetname"),
                    getExportTypeEnum(),
                    isExportData()
            );
            // 成员显示类型处理
            if (membershowtype == null) {
                reportExportDataRequest.setShowDimName(true);
            }else{
                String memberShowTypeStr = membershowtype.toString();
                if (StringUtils.equals("show_dimname", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimName(true);
                } else if (StringUtils.equals("show_dimnumber", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNumber(true);
                } else if (StringUtils.equals("show_dimnamenumber", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNameNumber(true);
                } else if (StringUtils.equals("btn_showsimnamenum", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimSimNameNumber(true);
                } else if (StringUtils.equals("btn_showsimname", memberShowTypeStr)) {
                    reportExportDataRequest.setShowSimName(true);
                }
            }
            reportExportDataRequests.add(reportExportDataRequest);
            rowIndex++;
        }
        return reportExportDataRequests;
    }

    /**
     * 获取导出类型
     *
     * @return
     */
    private ReportExportTypeEnum getExportTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString()) ? ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    private Long getProcessId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("processId"));
    }

    /**
     * The caller passes the process type as a base64-serialized enum value.
     */
    private ProcessTypeEnum getProcessType() {
        return (ProcessTypeEnum) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("processtype"));
    }

    private long getOrgViewId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("orgViewId"));
    }

    /**
     * Joins the values of the rule's selected fields for one report row. Report number and name
     * come from the grid, organization number and name from the report process, the fixed value
     * from the rule, and any other field number is read from the form's data entity. A file name
     * rule with no fields falls back to the "file export" text. Sheet names have special
     * characters replaced with "-" and are cut to 31 characters, Excel's sheet name limit. For
     * example, a 40-character result keeps only its first 31 characters.
     */
    private String getName(int rowIndex,String nameSource) {
        Map<String, Object> nameFormat = getFileNameFormat(nameSource);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");

        DynamicObject dataEntity = getModel().getDataEntity();

        DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess",rowIndex);
        String reportNumber = (String) getModel().getValue("reportnumber",rowIndex);
        String reportName = (String) getModel().getValue("reportname",rowIndex);
        String orgNumber = reportProcess.getString("entity.number");
        String orgName = reportProcess.getString("entity.name");
        List<String> names = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            String filedNumber = filedMember.getFiledNumber();
            String filedName;
            if ("fixvalue".equals(filedNumber)) {
                filedName = fixValue;
            } else if("report.number".equals(filedNumber)){
                filedName = reportNumber;
            } else if("report.name".equals(filedNumber)){
                filedName = reportName;
            } else if("entity.number".equals(filedNumber)){
                filedName = orgNumber;
            } else if("entity.name".equals(filedNumber)){
                filedName = orgName;
            } else {
                filedName = dataEntity.getString(filedNumber);
            }
            names.add(filedName);
        }
        if ("filename".equals(nameSource) && names.size() == 0) {
            return ResManager.loadKDString("文件导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin");
        }
        String wholeName = StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner));
        if ("sheetname".equals(nameSource)) {
            wholeName = FileUtil.filterSpecialCharacter(wholeName, "-");
            if (wholeName.length() > 31) {
                wholeName = wholeName.substring(0, 31);
            }
        }
        return wholeName;
    }

    /**
     * Loads every row's template in one batch and parses each into a template model, keyed by the
     * id boxed as returned by the row. Templates without page dimensions are left out. Rows
     * sharing a template simply overwrite the same key with the same list.
     */
    private Map<Object, List<IPageDimensionEntry>> getAllTemplatePageDimMemberMap() {
        Map<Object, List<IPageDimensionEntry>> allTemplatePageDimMemberMap = new HashMap<>(16);
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        List<Object> templateIds = new ArrayList<>(10);
        for (DynamicObject object : entryRowEntity) {
            templateIds.add(object.getLong("reportprocess.template.id"));
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(templateIds.toArray(new Object[0]), BusinessDataServiceHelper.newDynamicObject("eb_templateentity").getDynamicObjectType());
        Map<Object, DynamicObject> templateDynamicObject = new HashMap<>(16);
        for (DynamicObject dynamicObject : load) {
            templateDynamicObject.put(dynamicObject.get("id"), dynamicObject);
        }

        for (DynamicObject object : entryRowEntity) {
            Object templateId = object.get("reportprocess.template.id");
            DynamicObject tempalteDynamicObject = templateDynamicObject.get(templateId);
            ITemplateModel templateModel = getTemplateModel(tempalteDynamicObject);
            // A template that cannot be parsed ends the scan, and the page dimensions gathered
            // from earlier rows are returned.
            if (templateModel == null) {
                return allTemplatePageDimMemberMap;
            }
            List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
            if (CollectionUtils.isEmpty(pagemembentry)) {
                continue;
            }
            allTemplatePageDimMemberMap.put(templateId, pagemembentry);
        }
        return allTemplatePageDimMemberMap;
    }

}
