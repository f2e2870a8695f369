/*
 * Imports budget report data from uploaded Excel workbooks into report templates, and hands back
 * annotated copies of any workbook that fails validation. Upload events keep the uploaded file
 * URLs as a JSON list in the page cache under "fileUrl". Clicking "btnok" reads those files from
 * the temporary file cache and opens them with POI; in single-import mode it first checks that the
 * workbook holds exactly one data sheet for the current report. Each data sheet then goes through
 * template, page-dimension, organisation, permission and report-status checks, is loaded into a
 * POIFixReportProcess or POIDynamicReportProcess whose cells are updated from the sheet, and is
 * saved unless sheet-level errors were recorded for it. Errors are collected in maps keyed by
 * workbook position, written back into the sheet as a red first row or first column, and
 * downloaded; resetCommonProp clears this per-click state afterwards.
 */
package kd.epm.eb.formplugin.report.excel;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.dto.ReportImportDataErrorInfo;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportImportDataCheckHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Keeps one import's working state in instance fields: the current template model, spread manager,
 * report plugin, error maps, workbook index, lock areas and permission caches. The helper methods
 * read and write these fields in sequence, so they depend on the order in which click,
 * handleImportData and importSheetData fill them. The class also acts as the IReportModelSupport,
 * exposing the model id and currentEbSpreadManager through getModelId, getSpreadManager and
 * setEbSpreadManager.
 */
public class BgmReportImportDataPlugin extends AbstractFormPlugin implements UploadListener,IReportModelSupport {

    private static final Log log = LogFactory.getLog(BgmReportImportDataPlugin.class);
    /**
     * Holds the value last read by getProcessType; each call to that method overwrites it.
     */
    private String processType;
    /**
     * Cell texts treated as placeholders rather than data. A data cell whose text, trimmed, equals
     * one of these is skipped. A float cell whose text equals one of them gets an empty float
     * member instead of a real one.
     */
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/");

    /**
     * Adjusts the dialog when it opens: hides the "newandcover" and "btndownload" controls,
     * relabels the "new" field, and renames the "btnok" button through updateControlMetadata,
     * using localized strings for both texts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE, new String[]{"newandcover", "btndownload"});
        FieldEdit edit = (FieldEdit) getView().getControl("new");
        edit.setCaption(ResManager.getLocaleString("导入","BgTaskExecuteImportPlugin_0",
                "epm-eb-formplugin"));
        Map<String, Object> data = new HashMap(16);
        data.put("text", ResManager.getLocaleString("开始导入","BgTaskExecuteImportPlugin_1",
                "epm-eb-formplugin"));
        getView().updateControlMetadata("btnok", data);
    }

    /**
     * The caller passes the import type as a Base64-serialized enum in the custom param
     * "importType". When the param is absent the type defaults to IMPORT_BATCH, so only an
     * explicit IMPORT_SINGLE turns on the single-workbook checks in handleImportData and the
     * single-mode page comparison in importSheetData.
     */
    private ReportImportTypeEnum getImportType() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object importType = formShowParameter.getCustomParam("importType");
        if(importType == null){
            return ReportImportTypeEnum.IMPORT_BATCH;
        }
        return (ReportImportTypeEnum) SerializationUtils.deSerializeFromBase64(importType.toString());
    }

    /**
     * Id of the organisation selected by the caller, read from "currentEntityId" and converted
     * with IDUtils.toLong. importSheetData uses it as a fallback when neither the hidden
     * dimensions nor the page dimensions name an Entity member. initReportPlugin uses it for the
     * report process lookup and for the entity number it hands to the report plugin.
     */
    private Long getCurrentEntityId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object currentEntityId = formShowParameter.getCustomParam("currentEntityId");
        return IDUtils.toLong(currentEntityId);
    }

    /**
     * Period id from the caller. It is used in the report process lookups and is written to the
     * page cache as "CURRENT_PERIOD" before the lock controllers run.
     */
    private Long getCurrentPeriodId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object currentPeriodId = formShowParameter.getCustomParam("currentPeriodId");
        return IDUtils.toLong(currentPeriodId);
    }

    /**
     * Version id from the caller. importSheetData rejects a sheet whose Version page member has a
     * different id, and the id is part of the report process lookup.
     */
    private Long getCurrentVersionId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object currentVersionId = formShowParameter.getCustomParam("currentVersionId");
        return IDUtils.toLong(currentVersionId);
    }

    /**
     * Data type id from the caller. Like the version id, it must equal the id of the sheet's
     * DataType page member, and it is part of the report process lookup.
     */
    private Long getCurrentDataTypeId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object currentDataTypeId = formShowParameter.getCustomParam("currentDataTypeId");
        return IDUtils.toLong(currentDataTypeId);
    }

    /**
     * Cached model id; 0 means it has not been resolved yet. resetCommonProp leaves it as it is,
     * so it persists across clicks.
     */
    private Long modelId = 0L;
    /**
     * Resolves the model id lazily from the custom param "modelId", ignoring an empty string or
     * "0", and caches it in the field. If the id is still empty afterwards it throws
     * KDBizException, so every caller (the single-import checks, the enum query and the permission
     * cache builder) fails at once when no model was given.
     */
    @Override
    public Long getModelId() {
        if(modelId != 0L){
            return modelId;
        }
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        if(modelId != null){
            String modelIdStr = modelId.toString();
            if(StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)){
                this.modelId = Long.valueOf(modelIdStr);
            }
        }
        if(IDUtils.isEmptyLong(this.modelId)){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                    "BgmReportImportDataPlugin_01",
                    "", new Object[0]));
        }
        return this.modelId;
    }

    /**
     * Registers the click handler for "btnok" and adds this plugin as upload listener on the
     * "attachmentpanelap" panel. That registration is what makes upload and afterRemove maintain
     * the "fileUrl" list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        AttachmentPanel attach = (AttachmentPanel)this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Business range of the scheme from "bizRange", or 0 when absent. It is only passed to
     * getEntityTreeIdSet during the REPORT process-type organisation check.
     */
    private Long getSchemeBizRange(){
        Object bizRange = getView().getFormShowParameter().getCustomParam("bizRange");
        if(bizRange == null){
            return 0L;
        }
        return IDUtils.toLong(bizRange);
    }
    /**
     * Scheme id from "schemeId", or 0 when absent. The REPORT process-type check uses it to look
     * up the template's dispatched organisations and the scheme's organisation and template trees.
     */
    private Long getSchemeId(){
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeId");
        if(schemeId == null){
            return 0L;
        }
        return IDUtils.toLong(schemeId);
    }

    /**
     * Runs the import for "btnok" and then reports the outcome. handleImportData throws a
     * KDBizException whose message is the localized error-log caption after it has sent annotated
     * workbooks for download. That message is recognised here, turned into a failure message for
     * the parent and the dialog closes. Any other exception is rethrown with its full stack text.
     * The finally block resets all per-import state, so a failed or repeated click starts from
     * empty maps and index 0.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            String key = ((Button) evt.getSource()).getKey();
            if ("btnok".equals(key)) {
                handleImportData();
            }
            // Reached only when handleImportData returned normally. Either file-level errors
            // stopped it early, in which case the first one is shown, or every sheet imported
            // cleanly and the dialog returns "success".
            showFileErrorInfo();
        }catch (Exception exp){
            this.log.error(exp);
            String message = exp.getMessage();
            // The match is by message text. Keys _02 here and _13 in handleImportData must resolve
            // to the same localized string for this branch to be taken; otherwise the marker
            // exception falls through to the generic rethrow below.
            if(exp instanceof KDBizException && StringUtils.equals(message, ResManager.loadKDString("导入数据-错误日志文件",
                    "BgmReportImportDataPlugin_02",
                    "epm-eb-formplugin", new Object[0]))){
                getView().returnDataToParent(ResManager.loadKDString("导入数据失败，请查看错误日志文件。",
                        "BgmReportImportDataPlugin_03",
                        "epm-eb-formplugin", new Object[0]));
                getView().close();
                return;
            }
            throw new KDBizException(ThrowableHelper.toString(exp));
        }finally {
            resetCommonProp();
        }
    }

    /**
     * Gives each import a clean slate, because the plugin instance outlives one click. It drops
     * collected errors, the template model, the spread manager, the report plugin, the cached lock
     * areas, the business-model and permission caches and the current process id, and restarts the
     * workbook index at 0. modelId, modelCacheHelper and validEnumValuesMap are kept.
     */
    private void resetCommonProp(){
        importDataSheetErrorInfosMap = new HashMap<>(16);

        importDataCellErrorInfosMap = new HashMap<>(16);

        importDataErrorInfos = new ArrayList<>(16);

        currentTemplateModel = null;

        currentEbSpreadManager = null;

        abstractReportPlugin = null;

        currentWorkbookIndex = 0;

        areasStyles = null;

        busModelIdMap = new LinkedHashMap<>();

        memberPermCacheMap = new HashMap<>(16);

        currentProcessId = 0L;
    }


    /**
     * File-level errors are the only ones shown here. Sheet and cell errors never reach this
     * method, because handleImportData throws once it has downloaded their workbooks. With no
     * file-level errors the parent receives "success" and the dialog closes; otherwise only the
     * first error is shown and the dialog stays open.
     */
    private void showFileErrorInfo(){
        if(CollectionUtils.isEmpty(importDataErrorInfos)){
            getView().returnDataToParent("success");
            getView().close();
            return;
        }
        getView().showErrorNotification(importDataErrorInfos.get(0).getErrorDesc());
    }

    /**
     * Appends the URLs from this upload event to any list already cached, so several uploads
     * accumulate before import. Each event entry is a map whose "url" value is taken as a string.
     * The cache is written only when the combined list is non-empty.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = this.getPageCache().get("fileUrl");
        List<String> urls;
        if (fileUrl == null) {
            urls = new ArrayList(16);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }

        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }

        if (urls.size() > 0) {
            this.getPageCache().put("fileUrl", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Removes the URLs of the removed attachments from the cached list and always writes the list
     * back, even when it is empty. An empty list makes getImportStreamFromCache report that no
     * Excel file was uploaded.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String fileUrl = this.getPageCache().get("fileUrl");
        if (fileUrl == null) {
            return;
        }

        List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] objects = evt.getUrls();

        for (Object object : objects) {
            Map<?, ?> map = (Map<?, ?>) object;
            String url = (String) map.get("url");
            urls.remove(url);
        }

        this.getPageCache().put("fileUrl", SerializationUtils.toJsonString(urls));
    }

    /**
     * File-level errors such as unreadable uploads, wrong sheet counts or an unknown page
     * organisation. They are shown as a notification and are not written into any workbook.
     */
    private List<ReportImportDataErrorInfo> importDataErrorInfos = new ArrayList<>(16);
    /**
     * Sheet-level errors keyed by the workbook's position in the uploaded list. Any entry for a
     * sheet stops that sheet before saving, and is written as a merged first row by
     * showSheetErrorInfo.
     */
    private Map<Integer,List<ReportImportDataErrorInfo>> importDataSheetErrorInfosMap = new HashMap<>(16);
    /**
     * Cell-level errors keyed by workbook position. They do not stop the sheet from saving,
     * because the offending cell values are cleared or never written. showCellErrorInfo writes
     * them into a new first column.
     */
    private Map<Integer,List<ReportImportDataErrorInfo>> importDataCellErrorInfosMap = new HashMap<>(16);
    /**
     * Position of the workbook being imported. The add*ErrorInfo and show*ErrorInfo methods all
     * file or read errors under this key, so it must only advance after every sheet of a workbook
     * has been imported and annotated.
     */
    private Integer currentWorkbookIndex = 0;
    /**
     * Drives one import. It loads the uploaded streams, opens them as workbooks, applies the
     * single-import checks, imports each workbook in list order, and finally downloads every
     * workbook that collected sheet or cell errors. Sheets without errors have already been saved
     * by then, so an import with errors can be partly applied.
     */
    private void handleImportData() {
        List<XSSFWorkbook> xssfWorkbooks = null;
        List<InputStream> importStreamFromCache = new ArrayList<>(16);
        // A KDBizException while reading the cache, such as no upload or an unparsable URL,
        // becomes a file-level error and ends the import. Any other exception is only logged; the
        // stream list then stays empty, no workbook is opened, and the "no importable Excel file"
        // error below is recorded instead.
        try {
            importStreamFromCache = getImportStreamFromCache(this.getView().getPageCache());
        } catch (Exception exception) {
            log.error(exception);
            if(exception instanceof KDBizException) {
                String errorInfo = exception.getMessage();
                addErrorInfo(errorInfo);
                return;
            }
        }
        // getXssFWorkBook wraps every failure other than KDBizException into a KDBizException, so
        // in practice any failure to open a file is recorded here as a file-level error. If
        // something else escapes, xssfWorkbooks stays null and the emptiness check below catches
        // it.
        try {
            xssfWorkbooks = getXssFWorkBook(importStreamFromCache);
        } catch (Exception exception) {
            log.error(exception);
            if(exception instanceof KDBizException) {
                String errorInfo = exception.getMessage();
                addErrorInfo(errorInfo);
                return;
            }
        }
        if(CollectionUtils.isEmpty(xssfWorkbooks)){
            String errorInfo = ResManager.loadKDString("没有可导入的excel文件。",
                    "BgmReportImportDataPlugin_04",
                    "epm-eb-formplugin", new Object[0]);
            addErrorInfo(errorInfo);
            return;
        }
        ReportImportTypeEnum importType = getImportType();
        // Single-import mode checks. There must be exactly one workbook. It may have one data
        // sheet, or two when the data-validation source sheet is present. The first sheet must
        // pass the template marker and template number checks and must carry the same template
        // number as the current report. The report process named by "processId" must not already
        // be submitted or completed.
        if(ReportImportTypeEnum.IMPORT_SINGLE == importType){
            if(xssfWorkbooks.size() > 1){
                String errorInfo = ResManager.loadKDString("不能导入多个模板。",
                        "BgmReportImportDataPlugin_05",
                        "epm-eb-formplugin", new Object[0]);
                addErrorInfo(errorInfo);
                return;
            }
            XSSFWorkbook xssfWorkbook = xssfWorkbooks.get(0);
            int sheets = xssfWorkbook.getNumberOfSheets();
            // The sheet named by ExportTemplateHelper.dataValidSourceSheetName is skipped by
            // importWorkbookData. Its presence therefore raises the allowed sheet count from 1 to
            // 2; for example, a workbook with the data sheet and that source sheet passes, while
            // three sheets fail.
            XSSFSheet sheet1 = xssfWorkbook.getSheet(ExportTemplateHelper.dataValidSourceSheetName);
            if(sheet1 != null) {
                if(sheets > 2){
                    String errorInfo = ResManager.loadKDString("导入模板中有多个页签，无法导入。",
                            "BgmReportImportDataPlugin_06",
                            "epm-eb-formplugin", new Object[0]);
                    addErrorInfo(errorInfo);
                    return;
                }
            }else{
                if(sheets > 1){
                    String errorInfo = ResManager.loadKDString("导入模板中有多个页签，无法导入。",
                            "BgmReportImportDataPlugin_07",
                            "epm-eb-formplugin", new Object[0]);
                    addErrorInfo(errorInfo);
                    return;
                }
            }
            // All remaining single-mode checks look at sheet index 0 only.
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            if(!ReportImportDataCheckHelper.getInstance().checkKingdeeCell(sheet)){
                String errorInfo = ResManager.loadKDString("非法的导入模板",
                        "BgmReportImportDataPlugin_08",
                        "epm-eb-formplugin", new Object[0]);
                addErrorInfo(errorInfo);
                return;
            }
            if(!ReportImportDataCheckHelper.getInstance().checkTemplateNumCell(sheet, getModelId())){
                String errorInfo = ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在",
                        "BgmReportImportDataPlugin_09",
                        "epm-eb-formplugin", new Object[0]);
                addErrorInfo(errorInfo);
                return;
            }
            // An empty number from getCurrentTemplateNumber, given when the caller passed none,
            // can only match an empty number read from the sheet, so a missing parameter normally
            // fails this check.
            String currentTemplateNumber = getCurrentTemplateNumber();
            String templateNumberFromSheet = ReportImportDataCheckHelper.getInstance().getTemplateNumberFromSheet(sheet);
            if(!StringUtils.equals(currentTemplateNumber, templateNumberFromSheet)){
                String errorInfo = ResManager.loadKDString("导入模板的预算模板编码与当前报表不一致，请检查。",
                        "BgmReportImportDataPlugin_10",
                        "epm-eb-formplugin", new Object[0]);
                addErrorInfo(errorInfo);
                return;
            }
            if(checkCurrentRptStatus(getProcessId())){
                String errorInfo = ResManager.loadKDString("当前报表已经提交，不允许导入。",
                        "BgmReportImportDataPlugin_11",
                        "epm-eb-formplugin", new Object[0]);
                addErrorInfo(errorInfo);
                return;
            }
        }

        // Both error lists for this index are created before importing, so the lookups by index
        // after the loop find a list even for workbooks that produced no errors. The index is
        // advanced only after the whole workbook has been imported and annotated.
        for (XSSFWorkbook xssfWorkbook : xssfWorkbooks) {
            importDataSheetErrorInfosMap.computeIfAbsent(currentWorkbookIndex, t -> new ArrayList<>(16));
            importDataCellErrorInfosMap.computeIfAbsent(currentWorkbookIndex, t -> new ArrayList<>(16));
            importWorkbookData(xssfWorkbook, getModelId());

            Integer currentWorkbookIndex = this.currentWorkbookIndex;
            this.currentWorkbookIndex = this.currentWorkbookIndex + 1;
        }

        boolean hasErrorInfo = false;
        log.info("bgm:importdata:importDataCellErrorInfosMap:" + SerializationUtils.toJsonString(importDataCellErrorInfosMap));
        log.info("bgm:importdata:importDataSheetErrorInfosMap:" + SerializationUtils.toJsonString(importDataSheetErrorInfosMap));
        // Walks the workbooks again in the same order. Loop position i therefore equals the
        // currentWorkbookIndex under which that workbook's errors were filed, because both start
        // at 0 and follow list order.
        for (int i = 0; i < xssfWorkbooks.size(); i++) {
            XSSFWorkbook xssfWorkbook = xssfWorkbooks.get(i);
            List<ReportImportDataErrorInfo> reportImportDataErrorInfos = null;
            List<ReportImportDataErrorInfo> reportImportDataErrorInfos1 = null;

            reportImportDataErrorInfos = importDataCellErrorInfosMap.get(i);
            reportImportDataErrorInfos1 = importDataSheetErrorInfosMap.get(i);

            // The workbook was already annotated in place during importWorkbookData, so the file
            // downloaded here is the uploaded workbook carrying a red error row, an error column
            // or both.
            if(CollectionUtils.isNotEmpty(reportImportDataErrorInfos)
                    || CollectionUtils.isNotEmpty(reportImportDataErrorInfos1)){
                hasErrorInfo = true;
                log.info("bgm:downloaderrorFile");
                new POIExportCommand(getView()).downloadWorkBook(xssfWorkbook, ResManager.loadKDString("导入数据-错误日志文件", "BgmReportImportDataPlugin_12",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

        // This exception is the signal that click recognises by its message. It makes the dialog
        // report failure to its parent instead of showing "success".
        if(hasErrorInfo){
            throw new KDBizException(ResManager.loadKDString("导入数据-错误日志文件", "BgmReportImportDataPlugin_13",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true when the eb_reportprocess row with this id has status COMPLETED or UNDERWAY. A
     * missing row, for example an id of 0, returns false, so the import is allowed when no process
     * id was passed.
     */
    private boolean checkCurrentRptStatus(Long currentRptId){
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new QFilter[]{new QFilter("id", "=", currentRptId)});
        if(dynamicObject == null){
            return false;
        }
        String status = dynamicObject.getString("status");
        return BgTaskStateEnum.COMPLETED.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
    }

    /**
     * Records an error that is not tied to a workbook or sheet. Any such entry stops the "success"
     * result in showFileErrorInfo.
     */
    private void addErrorInfo(String errorInfo){
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(ReportImportDataErrorInfo.ErrorLevel.FILE, errorInfo);
        importDataErrorInfos.add(reportImportDataErrorInfo);
    }

    /**
     * Records a cell error under the current workbook. The parameters are row then column, so
     * callers that work in x/y coordinates pass y before x. Only the row index matters when the
     * error is written back, because showCellErrorInfo always writes into column 0.
     */
    private void addCellErrorInfo(String errorInfo, String sheetName, int rowIndex, int colIndex){
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(ReportImportDataErrorInfo.ErrorLevel.CELL, errorInfo,
                sheetName, rowIndex, colIndex);
        importDataCellErrorInfosMap.computeIfAbsent(currentWorkbookIndex, t -> new ArrayList<>(16)).add(reportImportDataErrorInfo);
    }

    /**
     * Records a sheet error under the current workbook with row and column 0. importSheetData and
     * the error writers find a sheet's errors by comparing sheet names.
     */
    private void addSheetErrorInfo(String errorInfo, String sheetName){
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(ReportImportDataErrorInfo.ErrorLevel.SHEET, errorInfo,
                sheetName, 0,0);
        importDataSheetErrorInfosMap.computeIfAbsent(currentWorkbookIndex, t -> new ArrayList<>(16)).add(reportImportDataErrorInfo);
    }



    /**
     * Writes this sheet's cell errors into a new first column. It flattens column and row
     * grouping, widens column 0, shifts every column right by one, and writes each error
     * description into column 0 of the error's row with the red wrapping style. Several errors on
     * one row are joined with ";", so errors "descA" and "descB" on row 12 give "descA;descB".
     * Negative row indexes are written to row 0.
     */
    private void showCellErrorInfo(Sheet sheet){
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos1 = importDataCellErrorInfosMap.get(currentWorkbookIndex);
        if(CollectionUtils.isEmpty(reportImportDataErrorInfos1)){
            return;
        }
        String sheetName1 = sheet.getSheetName();
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = new ArrayList<>(16);
        for (ReportImportDataErrorInfo reportImportDataErrorInfo : reportImportDataErrorInfos1) {
            String sheetName = reportImportDataErrorInfo.getSheetName();
            if(StringUtils.equals(sheetName1, sheetName)){
                reportImportDataErrorInfos.add(reportImportDataErrorInfo);
            }
        }
        if(CollectionUtils.isEmpty(reportImportDataErrorInfos)){
            return;
        }

        CellStyle cellStyle = createErrorInfoStyle(sheet.getWorkbook());
        //第一列设置为大列，并取消第一列和第二列的分组
        sheet.setColumnWidth(0, 25784);
        sheet.ungroupColumn(0, 1);
        // POI's ungroupRow lowers a row's outline level by one per call, so it is called
        // outlineLevel times to bring each row back to level 0.
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if(row != null){
                int outlineLevel = row.getOutlineLevel();
                //取消行分组
                for (int k = 0; k < outlineLevel; k++) {
                    sheet.ungroupRow(i, i);
                }
            }
        }

        sheet.ungroupColumn(0, 1);
        //新增一列在第一列
        new ExportTemplateHelper().moveRightCol(sheet, 0, POIHelper.getLastFilledColumn(sheet), 1);
        for (ReportImportDataErrorInfo reportImportDataErrorInfo : reportImportDataErrorInfos) {
            int rowIndex = reportImportDataErrorInfo.getRowIndex();
            if(rowIndex < 0 ){
                rowIndex = 0;
            }
            Row row = sheet.getRow(rowIndex);
            if(row == null){
                row = sheet.createRow(rowIndex);
            }
            // After moveRightCol the errors go into column 0, which the shift has just made free.
            // A second error on the same row finds the first one's text and appends to it.
            Cell cell = row.getCell(0);
            if(cell == null){
                cell = row.createCell(0);
            }
            String value = cell.getStringCellValue();
            String errorDesc = reportImportDataErrorInfo.getErrorDesc();
            if(StringUtils.isNotBlank(value)) {
                cell.setCellValue(String.join(";", value, errorDesc));
            }else{
                cell.setCellValue(errorDesc);
            }
            cell.setCellStyle(cellStyle);
        }
        sheet.showInPane(0,0);
        // Passing null to protectSheet removes sheet protection, so the annotated sheet can be
        // edited once downloaded.
        if(sheet.getProtect()){
            sheet.protectSheet(null);
        }
    }

    /**
     * Writes all sheet errors for this sheet into a new first row. Grouping is flattened, the rows
     * are shifted down by one, and row 0 is merged across the filled width, made 800 twips (40
     * points) tall and given the red wrapping style. Each description ends with CRLF, so with
     * wrapping every error appears on its own line. importWorkbookData calls this before
     * showCellErrorInfo for the same sheet.
     */
    private void showSheetErrorInfo(Sheet sheet){
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos1 = importDataSheetErrorInfosMap.get(currentWorkbookIndex);
        if(CollectionUtils.isEmpty(reportImportDataErrorInfos1)){
            return;
        }

        String sheetName1 = sheet.getSheetName();
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = new ArrayList<>(16);
        for (ReportImportDataErrorInfo reportImportDataErrorInfo : reportImportDataErrorInfos1) {
            String sheetName = reportImportDataErrorInfo.getSheetName();
            if(StringUtils.equals(sheetName1, sheetName)){
                reportImportDataErrorInfos.add(reportImportDataErrorInfo);
            }
        }
        if(CollectionUtils.isEmpty(reportImportDataErrorInfos)){
            return;
        }
        // When the sheet has at most a first row, row 0 is created with one cell, so the row shift
        // and the merge below have a row to work on.
        int lastRowNum = sheet.getLastRowNum();
        if(lastRowNum < 1){
            Row row = sheet.createRow(0);
            row.createCell(0);
        }
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        if(physicalNumberOfRows > 0){
            //取消分组，恢复到第一级
            Iterator<Row> rowIterator = sheet.rowIterator();
            int j = 0;
            while (rowIterator != null && rowIterator.hasNext()){
                Row row = rowIterator.next();
                for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
                    sheet.ungroupColumn(i, i);
                }
                sheet.ungroupRow(j,j);
                j++;
            }
        }

        //新增一行在第一行
        new ExportTemplateHelper().moveDownRow(sheet, 0, sheet.getLastRowNum(), 1);
        Row row = sheet.getRow(0);
        if(row == null) {
            row = sheet.createRow(0);
        }

        //合并第一行
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);

        for (int i = 0; i < lastFilledColumn; i++) {
            row.createCell(i);
        }
        CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, 0, sheet.getRow(0).getLastCellNum());
        sheet.addMergedRegion(cellAddresses);
        //设置高度
        row.setHeight((short)800);
        //设置自动换行
        Cell cell = row.getCell(0);
        if(cell == null){
            cell = row.createCell(0);
        }

        Workbook workbook = sheet.getWorkbook();
        //设置样式
        CellStyle cellStyle = createErrorInfoStyle(workbook);
        cell.setCellStyle(cellStyle);

        //设置错误信息
        StringBuilder errorDescs = new StringBuilder();
        for (ReportImportDataErrorInfo importDataSheetErrorInfo : reportImportDataErrorInfos) {
            String errorDesc = importDataSheetErrorInfo.getErrorDesc();
            errorDescs.append(errorDesc).append("\r\n");
        }
        cell.setCellValue(errorDescs.toString());

        sheet.showInPane(0,0);
    }

    /**
     * Creates a new bold, red, wrapping style each time it is called, so each annotated sheet adds
     * one font and one style to its workbook.
     */
    private CellStyle createErrorInfoStyle(Workbook workbook) {
        CellStyle cellStyle = workbook.createCellStyle();
        //设置字体为红色
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.index);
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    /**
     * Imports and then annotates each sheet in workbook order, skipping the data-validation source
     * sheet. The annotation runs right after each sheet's import, so errors from one sheet are
     * written before the next sheet is read.
     */
    private void importWorkbookData(XSSFWorkbook xssfWorkbook, Long modelId) {
        for (Sheet sheet : xssfWorkbook) {
            String sheetName = sheet.getSheetName();
            if(ExportTemplateHelper.dataValidSourceSheetName.equals(sheetName)){
                continue;
            }

            importSheetData(sheet, modelId);
            showSheetErrorInfo(sheet);
            showCellErrorInfo(sheet);
        }
    }

    /**
     * Model cache set by importSheetData for the model being imported. Every member, dimension,
     * parent and child lookup later in the import reads it.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Template number of the report the dialog was opened from, or "" when the caller gave none.
     * It is used only by the single-import check.
     */
    private String getCurrentTemplateNumber() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object currentTemplateNumber = formShowParameter.getCustomParam("currentTemplateNumber");
        if(currentTemplateNumber == null){
            return "";
        }
        return currentTemplateNumber.toString();
    }
    /**
     * Returns the custom param "current_taskp" as text, or "" when absent. Like getTask,
     * getFilterCache and getUserRole, it is only forwarded to ListPanelDraw when checking that the
     * left-tree organisation has a task process for the template.
     */
    private String getTaskPack(){
        FormShowParameter parameter=getView().getFormShowParameter();
        Object CURRENT_TASKP=parameter.getCustomParam("current_taskp");

        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }
    /**
     * Returns "current_task" as text, or "" when absent; it is forwarded to ListPanelDraw.
     */
    private String getTask(){
        FormShowParameter parameter=getView().getFormShowParameter();
        Object CURRENT_TASKP=parameter.getCustomParam("current_task");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }
    /**
     * Returns "filterCache" as text, or "" when absent; it is forwarded to ListPanelDraw.
     */
    private String getFilterCache(){
        FormShowParameter parameter=getView().getFormShowParameter();
        Object CURRENT_TASKP=parameter.getCustomParam("filterCache");

        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }
    /**
     * Returns "userRole" as text, or "" when absent; it is forwarded to ListPanelDraw.
     */
    private String getUserRole(){
        FormShowParameter parameter=getView().getFormShowParameter();
        Object CURRENT_TASKP=parameter.getCustomParam("userRole");

        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }
    /**
     * Entity dimension view id from the caller. It is used to build the template model, to look up
     * the page organisation and the left-tree organisation with their parents and children, and to
     * set the report plugin's entity view.
     */
    private Long getCurrentEntityViewId() {
       return  IDUtils.toLong(getView()
               .getFormShowParameter()
               .getCustomParam("currentEntityViewId"));
    }
    /**
     * Imports one data sheet. It checks the sheet's shape and template, builds the template model
     * and report plugin, and validates hidden dimensions, the organisation scope, page members and
     * the report status. It then copies cell values into the report plugin and saves. Most checks
     * record a sheet error; some return at once, while others keep going so that several problems
     * appear together. A final look for this sheet's errors then decides whether the copy and the
     * save happen.
     */
    private void importSheetData(Sheet sheet, Long modelId) {
        if(sheet==null){
            return;
        }
        String sheetName = sheet.getSheetName();
        int lastRowNum = sheet.getLastRowNum();
        // With only row 0, or no rows, the sheet cannot hold the page members, which are read from
        // row 1 downwards in column C.
        if(lastRowNum < 1 ){
            String errorInfo = ResManager.loadKDString("非法的导入模板",
                    "BgmReportImportDataPlugin_14",
                    "epm-eb-formplugin", new Object[0]);
            addSheetErrorInfo(errorInfo, sheetName);
            return;
        }
        if(!ReportImportDataCheckHelper.getInstance().checkKingdeeCell(sheet)){
            String errorInfo = ResManager.loadKDString("非法的导入模板",
                    "BgmReportImportDataPlugin_14",
                    "epm-eb-formplugin", new Object[0]);
            addSheetErrorInfo(errorInfo, sheetName);
            return;
        }
        if(!ReportImportDataCheckHelper.getInstance().checkTemplateNumCell(sheet, modelId)){
            String errorInfo = ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在",
                    "BgmReportImportDataPlugin_15",
                    "epm-eb-formplugin", new Object[0]);
            addSheetErrorInfo(errorInfo, sheetName);
            return;
        }
        // Sets the shared model cache before any member lookup, including those made inside
        // initReportPlugin.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ReportImportTypeEnum importType = getImportType();
        String templateNumber = getTemplateNumberFromSheet(sheet);
        // The template is loaded by the number in row 0, column B within this model. When none is
        // found the sheet is skipped without recording an error.
        DynamicObject templateDynamicObject = getTemplateDynamicObject(templateNumber, modelId);
        if(templateDynamicObject == null){
            return;
        }
        Boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        if(isreadonly){
            String errorInfo = ResManager.loadKDString("当前模板是只读模板，不允许导入数据。",
                    "BgmReportImportDataPlugin_54",
                    "epm-eb-formplugin", new Object[0]);
            addSheetErrorInfo(errorInfo, sheetName);
            return;
        }
        POIExportCommand poiExportCommand = new POIExportCommand(getView());
        // Builds the template model with the page cache and the entity view. initReportPlugin
        // later replaces this model with one that carries the sheet's page members as defaults.
        currentTemplateModel = poiExportCommand.buildTemplateModel(
                templateDynamicObject,getPageCache(),getCurrentEntityViewId());
        //页面维默认值
        Map<String, String> pageDimMemberMap = getPageDimMemberMap(currentTemplateModel, sheet);
        // The report plugin is created before the page-member check, because that check and
        // everything after it read the dimension views from currentEbSpreadManager, which comes
        // from this plugin.
        abstractReportPlugin = initReportPlugin(pageDimMemberMap,modelCacheHelper);
        currentEbSpreadManager = abstractReportPlugin.getSpreadManager();
        if(MapUtils.isEmpty(pageDimMemberMap) && CollectionUtils.isNotEmpty(currentTemplateModel.getPagemembentry())){
            String errorInfo = ResManager.loadKDString("导入模板中没有填写页面维成员，不允许导入",
                    "BgmReportImportDataPlugin_16",
                    "epm-eb-formplugin", new Object[0]);
            addSheetErrorInfo(errorInfo, sheetName);
            return;
        }
        //隐藏维成员明细校验
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Long currentEntityViewId = getCurrentEntityViewId();
        Long currentEntityId = 0L;
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
            IDimension dimension = viewPointDimensionEntry.getDimension();
            Long entityViewId = dimensionViews.get(dimension.getNumber());
            Member member = modelCacheHelper.getMember(dimension.getNumber(), entityViewId, iDimensionMember.getNumber());
            if(!member.isLeaf()){
                String errorInfo = ResManager.loadKDString("当前报表隐藏维存在非明细成员，不允许导入",
                        "BgmReportImportDataPlugin_23",
                        "epm-eb-formplugin", new Object[0]);
                addSheetErrorInfo(errorInfo, sheetName);
            }
            if(SysDimensionEnum.Entity.getNumber().equals(member.getDimension().getNumber())){
                currentEntityId = member.getId();
            }
        }
        if(IDUtils.isEmptyLong(currentEntityId)){
            currentEntityId = getCurrentEntityId();
        }
        // Batch imports whose sheet names a page organisation must show that the organisation
        // belongs to what the user opened. An unknown organisation is recorded as a file-level
        // error, so it is shown as a notification and not written into the sheet.
        String entityNumStr = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if(StringUtils.isNotBlank(entityNumStr) && importType == ReportImportTypeEnum.IMPORT_BATCH) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumStr);
            if(member == null){
                addErrorInfo(ResManager.loadResFormat("页面组织成员[%1]不存在。视图id:[%2]", "BgmReportImportDataPlugin_17",
                        "epm-be-formplugin", entityNumStr, dimensionViews.get(SysDimensionEnum.Entity.getNumber())));
                return;
            }
            String processType = getProcessType();
            // For the REPORT process type the template must be among those issued within the
            // scheme's organisation tree, and it must have a non-empty dispatched organisation
            // range. That range must contain the page organisation, or else the page
            // organisation's parents from getParents must include currentEntityId. For example, a
            // page organisation outside the range that sits under the left-tree organisation
            // passes through the parents check.
            if(StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {

                //页面维成员,使用组织自身进行判断
                long templateId = templateDynamicObject.getLong("id");
                TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
                Map<Long, Set<Long>> entityTemplateMap = new HashMap<>(16);
                Map<Long, Set<Long>>  templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(getSchemeId(), modelCacheHelper, currentEntityViewId, entityTemplateMap);
                ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
                // The tree ids are copied into temp before the call, so the set returned by
                // getEntityTreeIdSet is not the one passed on to getTemplateTreeIdSet.
                Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, getSchemeId(), getSchemeBizRange(), currentEntityViewId);
                Set<Long> temp = new HashSet<>(16);
                Map<Long, Set<Long>> templateQuoteEntityMap = new HashMap<>(16);
                temp.addAll(entityTreeIdSet);
                //下达组织范围内的模板
                Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId,
                        getSchemeId(),currentEntityViewId, temp, templateQuoteEntityMap);

                Set<Long> dispatchEntityIds = templateEntityRangeMap.get(templateId);
                if(CollectionUtils.isEmpty(templateTreeIdSet)){
                    String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                            "epm-be-formplugin", entityNumStr);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }
                if(!templateTreeIdSet.contains(templateId)){
                    String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                            "epm-be-formplugin", entityNumStr);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }
                if(CollectionUtils.isEmpty(dispatchEntityIds)){
                    String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                            "epm-be-formplugin", entityNumStr);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }
                if(!dispatchEntityIds.contains(member.getId())){
                    List<Member> parents = modelCacheHelper.getParents(currentEntityViewId, member, true);
                    Set<Long> collect = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
                    if(!collect.contains(currentEntityId)){
                        String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                                "epm-be-formplugin", entityNumStr);
                        addSheetErrorInfo(errorInfo, sheetName);
                        return;
                    }
                }
            }else{
                //左树选择的组织节点权限，如果当前模板的组织不在下面，则错误
                Member currentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
                List<Member> children = modelCacheHelper.getChildren(currentMember, true);
                //组织树权限
                Set<Long> hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(modelId, currentEbSpreadManager.getBusModelid());
                Set<Long> collect = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
                if(hasPermOrgIdSet != null) {
                    collect.retainAll(hasPermOrgIdSet);
                }
                DataSet taskProcessList = new ListPanelDraw(getModelId(),
                        getUserRole(), getTaskPack(), currentEntityId+"",
                        getTask(),
                        getFilterCache(), getView(), true).getTaskProcessList(templateDynamicObject.getLong("id"));
                // Only whether the DataSet has a first row matters; it is closed right after,
                // whether or not a row was found.
                boolean hasTaskProcess = taskProcessList != null && taskProcessList.hasNext();
                if(taskProcessList != null){
                    taskProcessList.close();
                }
                //左树的组织集合从任务中获取可以包含该模板，如果成员不存在，则错误
                if(!hasTaskProcess){
                    String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                            "epm-be-formplugin", entityNumStr);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }
                if(!collect.contains(member.getId())){
                    String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                            "epm-be-formplugin", entityNumStr);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }
            }
        }else{
            Map<String, String> pageDimMemberMapFromSingle = null;
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
            if(defaultPageDimMap != null){
                pageDimMemberMapFromSingle = (Map<String, String>)SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
            }
            if(pageDimMemberMapFromSingle != null){
                for(Map.Entry<String, String> entry : pageDimMemberMap.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();

                    String s = pageDimMemberMapFromSingle.get(key);
                    if(!StringUtils.equals(s, value)){
                        Dimension dimension = modelCacheHelper.getDimension(key);
                        String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】与当前报表不一致，请检查",
                                "BgmReportImportDataPlugin_21",
                                "epm-eb-formplugin", dimension == null ? key : dimension.getName());
                        addSheetErrorInfo(errorInfo, sheetName);
                    }
                }
            }
        }

        Long currentPeriodId = getCurrentPeriodId();
        Long currentVersionId = getCurrentVersionId();
        Long currentDataTypeId = getCurrentDataTypeId();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Long entityViewId = getCurrentEntityViewId();
        // Checks each page member from the sheet. It must exist, looked up in the entity view for
        // Entity and in the manager's view for other dimensions. It must be writable and a leaf.
        // DataType and Version members must match the caller's ids. A missing or unwritable member
        // skips the remaining checks for that dimension, and an Entity member overrides
        // currentEntityId.
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            Member member = modelCacheHelper.getMember(dimNum, dimensionViews.get(dimNum), memberNum);
            if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)){
                member = modelCacheHelper.getMember(dimNum, entityViewId, memberNum);
            }
            if(member == null){
                String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】的维度成员不存在，请检查",
                        "BgmReportImportDataPlugin_24",
                        "epm-eb-formplugin", dimension == null ? dimNum : dimension.getName());
                addSheetErrorInfo(errorInfo, sheetName);
                continue;
            }
            if(!checkDimPermission(datasetID,dimNum, memberNum)){
                String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】的维度成员没有编辑权限，请检查",
                        "BgmReportImportDataPlugin_25",
                        "epm-eb-formplugin", dimension == null ? dimNum : dimension.getName());
                addSheetErrorInfo(errorInfo, sheetName);
                continue;
            }
            if(!member.isLeaf()){
                String errorInfo = ResManager.loadKDString("当前报表页面维存在非明细成员，不允许导入",
                        "BgmReportImportDataPlugin_26",
                        "epm-eb-formplugin", new Object[0]);
                addSheetErrorInfo(errorInfo, sheetName);
            }
            if(SysDimensionEnum.Entity.getNumber().equals(member.getDimension().getNumber())){
                currentEntityId = member.getId();
            }
            if(SysDimensionEnum.DataType.getNumber().equals(dimNum) && !currentDataTypeId.equals(member.getId())){
                String errorInfo = ResManager.loadKDString("导入模板中的数据类型与导入的报表不一致，不允许导入",
                        "BgmReportImportDataPlugin_27", "epm-eb-formplugin", new Object[0]);
                addSheetErrorInfo(errorInfo, sheetName);
            }
            if(SysDimensionEnum.Version.getNumber().equals(dimNum) && !currentVersionId.equals(member.getId())){
                String errorInfo = ResManager.loadKDString("导入模板中的版本与导入的报表不一致，不允许导入",
                        "BgmReportImportDataPlugin_28", "epm-eb-formplugin", new Object[0]);
                addSheetErrorInfo(errorInfo, sheetName);
            }
        }

        // The error map holds the errors of every sheet in this workbook, so only entries carrying
        // this sheet's name stop the import here.
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = importDataSheetErrorInfosMap.get(currentWorkbookIndex);
        if(CollectionUtils.isNotEmpty(reportImportDataErrorInfos)){
            boolean isError = false;
            for (ReportImportDataErrorInfo reportImportDataErrorInfo : reportImportDataErrorInfos) {
                if(StringUtils.equals(reportImportDataErrorInfo.getSheetName(), sheetName)){
                    isError = true;
                }
            }
            if(isError){
                return;
            }
        }

        // The report process is looked up by model, template, organisation, period, data type and
        // version. A found process sets currentProcessId, which the lock controllers later read,
        // and blocks the import when it is submitted or completed. When none is found, the
        // caller's "processId" row is checked for the same statuses.
        Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
        ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId,
                currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
        if(reportProcess != null){
            currentProcessId = reportProcess.getId();
            String status = reportProcess.getStatus();
            if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已经提交，不允许导入",
                        "BgmReportImportDataPlugin_29", "epm-eb-formplugin", new Object[0]);
                addSheetErrorInfo(errorInfo, sheetName);
                return;
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入",
                        "BgmReportImportDataPlugin_30", "epm-eb-formplugin", new Object[0]);
                addSheetErrorInfo(errorInfo, sheetName);
                return;
            }
        }else {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                    new QFilter[]{new QFilter("id", "=", getProcessId())});
            if(dynamicObject != null){
                String status = dynamicObject.getString("status");
                if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                    String errorInfo = ResManager.loadKDString("当前组织对应的报表已经提交，不允许导入",
                            "BgmReportImportDataPlugin_31", "epm-eb-formplugin", new Object[0]);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                    String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入",
                            "BgmReportImportDataPlugin_32", "epm-eb-formplugin", new Object[0]);
                    addSheetErrorInfo(errorInfo, sheetName);
                    return;
                }
            }
        }
        // FixTemplateModel templates go through the area-based path. Other templates go through
        // the dynamic path, after which the cached lock areas are cleared so the next sheet
        // recomputes them for its own template.
        if(currentTemplateModel instanceof FixTemplateModel){
            updateFixReportCellValue(abstractReportPlugin.getspreadContainer(), sheet);
        }else{
            updateDynamicReportCellValue(sheet);
            areasStyles = null;
        }

        // Errors are checked again because the cell update can add sheet errors, such as a missing
        // area marker or an area without edit permission. Cell-level errors alone do not prevent
        // the save.
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos1 = importDataSheetErrorInfosMap.get(currentWorkbookIndex);
        if(CollectionUtils.isNotEmpty(reportImportDataErrorInfos1)){
            boolean flag = false;
            for (ReportImportDataErrorInfo reportImportDataErrorInfo : reportImportDataErrorInfos1) {
                if(StringUtils.equals(sheetName, reportImportDataErrorInfo.getSheetName())){
                    flag = true;
                }
            }
            if(flag){
                return;
            }
        }
        saveReportData(abstractReportPlugin);
    }

    /**
     * Picks the check for a metric data type given as the enum index string. Both callers build
     * the argument as metricDataType+"", so a metric missing from the type map arrives as the text
     * "null". That text matches none of the types and returns true. RATE, CURRENCY and NONMONETARY
     * need a number, DATE needs a date, ENUM needs one of the metric's enum names, and any other
     * type passes.
     */
    protected boolean checkMetricDataType(String dataUnit, String sheetName, String metricDataType, String metricMember, Object value, int x, int y) {
        if (metricDataType == null) {
            return false;
        }
        if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType) || MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
            return checkDataIsDouble(dataUnit, sheetName, value, x, y);
        }
        if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
            return checkDataIsDate(sheetName, value, x, y);
        }
        if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
            return checkEnumValueIsValid(sheetName, metricMember,String.valueOf(value), x, y);
        }
        return true;
    }

    /**
     * Returns false for null or empty text without recording an error. The value goes through
     * BigDecimal, and its text must match the decimal pattern, either as is or with ".0" appended:
     * "12.5" matches directly, "125" matches as "125.0", and "1E+3" fails both and records an
     * error. A data unit n other than empty or "0" scales the value by 10^n before the range
     * check; for example, unit "4" turns 12.5 into 125000. Anything that throws records the
     * numbers-only error.
     */
    protected boolean checkDataIsDouble(String dataUnit, String sheetName, Object value, int x, int y) {
        if (value == null || "".equals(value.toString())) {
            return false;
        }
        BigDecimal tmpValue = null;
        try {
            Pattern compile = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
            value = new BigDecimal(value.toString());
            boolean isDouble = compile.matcher(value.toString()).find();
            if (!isDouble) {
                isDouble = compile.matcher(value + ".0").find();
                if (!isDouble) {
                    this.addCellErrorInfo(ResManager.loadResFormat("【%1】单元格只能填入数字，请重新填入。", "BgmReportImportDataPlugin_33", "epm-eb-business",
                            new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y,x);
                    return false;
                }
            }
            BigDecimal unit = null;
            if (kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            }
            if (unit == null) {
                tmpValue = new BigDecimal(String.valueOf(value));
            } else {
                tmpValue = new BigDecimal(String.valueOf(value)).multiply(unit);
            }
            if (tmpValue.compareTo(BgConstant.MAX_VALUE) > 0 || tmpValue.compareTo(BgConstant.MIN_VALUE) < 0) {
                this.addCellErrorInfo(ResManager.loadResFormat("【%1】单元格填入的数值超出范围，请重新填入<18的数值。", "BgmReportImportDataPlugin_34", "epm-eb-business",
                        new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y,x);
                return false;
            }
            return true;
        } catch (Exception ex) {
            this.addCellErrorInfo(ResManager.loadResFormat("【%1】单元格只能填入数字，请重新填入", "BgmReportImportDataPlugin_35", "epm-eb-business",
                    new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y,x);
            return false;
        }
    }

    /**
     * Text starting with "/OADate" is accepted without parsing. Any other value must be accepted
     * by DateCheckUtil under at least one of the listed year-month-day patterns, with "/" or "-"
     * as separator and one- or two-digit month and day. Otherwise a cell error is recorded and
     * false is returned.
     */
    protected boolean checkDataIsDate(String sheetName, Object value, int x, int y) {
        String values = String.valueOf(value);
        if(values.startsWith("/OADate")){
            return true;
        }
        if (!DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy/MM/dd")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy-MM-dd")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/d")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/dd")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/MM/d")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-d")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-MM-d")
                && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-dd")) {
            this.addCellErrorInfo(ResManager.loadResFormat("【%1】单元格只能日期类型，如2019/09/10，请重新填入",
                    "BgmReportImportDataPlugin_36", "epm-eb-business",
                    new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y,x);
            return false;
        }
        return true;
    }

    /**
     * The value must equal one of the enum names cached for this metric member number. A metric
     * with no cached names fails every value, and a null value arrives here as the text "null".
     */
    protected boolean checkEnumValueIsValid(String sheetName, String metricMember, String enumValue, int x, int y) {
        Map<String, Set<String>> map = getValidEnumValuesMap();
        Set<String> valueSet = map.get(metricMember);
        if (valueSet == null || !valueSet.contains(enumValue)) {
            this.addCellErrorInfo(ResManager.loadResFormat("【%1】单元格只能输入枚举值，请重新填入。", "BgmReportImportDataPlugin_37", "epm-eb-business",
                    new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y,x);
            return false;
        }
        return true;
    }

    /**
     * Enum names per metric member number. The map is filled once per plugin instance and
     * resetCommonProp does not clear it.
     */
    private Map<String, Set<String>> validEnumValuesMap = null;

    /**
     * Queries the model's ENUM metric members with their enum entries. The query returns one row
     * per entry, so the rows are grouped by member number. For example, member M01 with entries a
     * and b returns two rows, which become {M01: {a, b}}. When the query returns null, an empty
     * map is cached and kept.
     */
    protected Map<String, Set<String>> getValidEnumValuesMap() {
        if (validEnumValuesMap == null) {
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            DynamicObjectCollection docs = QueryServiceHelper.query("epm_metricmembertree", "number,enumentryentity.enumname", new QFilter[]{q1, q2});
            if(docs != null){
                String memNumber = null;
                String enumName = null;
                Set<String> enumNames = null;
                for(DynamicObject dynamicObject : docs){
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    enumNames = validEnumValuesMap.get(memNumber);
                    if(enumNames == null){
                        enumNames = new HashSet<>(16);
                        validEnumValuesMap.put(memNumber, enumNames);
                    }
                    enumNames.add(enumName);
                }
            }
        }
        return validEnumValuesMap;
    }

    /**
     * Sets "isFromItemClickSave" to "false" in the page cache before asking the report plugin to
     * save the data it was given through updateCellValue.
     */
    private void saveReportData(AbstractReportPlugin abstractReportPlugin) {
        this.getView().getPageCache().put("isFromItemClickSave", "false");
        abstractReportPlugin.beginSaveReportData();
    }

    /**
     * Copies one sheet into a FixTemplateModel report area by area. For each area it finds where
     * the area now starts in the sheet, checks hidden-dimension permissions, rebuilds float rows
     * from "code@name" cells, and writes data cells through FixSpreadJsAction. It then walks the
     * area's cell table to clear values that fail member, range, permission, lock, leaf or
     * data-type checks. A sheet-level problem returns at once, skipping all later areas.
     */
    public void updateFixReportCellValue(ISpreadContainer spreadContainer, Sheet sheet) {
        FixSpreadJsAction action = new FixSpreadJsAction(abstractReportPlugin, getSpreadKey());
        Spread spread = new Spread();
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), currentEbSpreadManager, spreadContainer, true);
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());
        List<MultiAreaManager> multiAreaManager = currentEbSpreadManager.getMultiAreaManager();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        // Number of header rows above the template grid in the sheet, which differs between single
        // and batch mode. colOffset is 1 because sheet column 0 holds position markers and error
        // text, not template data.
        int rowOffset = new ExportTemplateHelper().getTemplateRowOffset(currentTemplateModel, getImportType() == ReportImportTypeEnum.IMPORT_SINGLE);
        int colOffset = 1;
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        int index = 0;
        //每个区域保存的点位
        Map<Integer, String> areaPosMap = new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        // key: 区域下标，value: 浮动区域起始位置 -> 结束位置
        Map<Integer,Map<String,String>> floatAreaMapMap = new LinkedHashMap<>(16);

        // First pass over the areas. It remembers each area's range text by index, together with
        // its float blocks as first position to last position. A float block whose first and last
        // positions are equal (a single row) stops the whole sheet with an error.
        for (int i = 0; i < multiAreaManager.size(); i++) {
            MultiAreaManager areaManager = multiAreaManager.get(i);
            RangeModel areaRange = areaManager.getAreaRange();
            areaPosMap.put(i, areaRange.toString());
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            Map<String, String> floatAreaPos = exportTemplateHelper.getFloatAreaPos(floatAreaMapCells, areaManager.getValueAreaStart());
            floatAreaMapMap.put(i, floatAreaPos);
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                String floatAreaLastPos = exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                if(StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)){
                    String errorInfo = ResManager.loadKDString("浮动模板的每个浮动区域范围至少有两行才允许导入，请修改模板后导入。", "BgmReportImportDataPlugin_38",
                            "epm-eb-formplugin", new Object[0]);
                    addSheetErrorInfo(errorInfo, sheet.getSheetName());
                    return;
                }
            }
        }
        // Starts from the metric given as a page view member. Each area's own page metric replaces
        // it, and so do metric members found in a cell's dimensions further down. The value
        // carries over to later cells and areas until something replaces it.
        Member metricMember = null;
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if(pageViewDims != null){
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if(pageViewDimMember != null){
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
            }
        }
        for (MultiAreaManager areaManager : multiAreaManager) {

            Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
            if(areaPageViewDims != null){
                PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
                if(pageViewDimMember != null) {
                    Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                    metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
                }
            }

            RangeModel areaRange = areaManager.getAreaRange();
            // index follows the same area order as the first pass, so it picks up that area's
            // recorded range text, its float blocks and its setting from getAreaRanges.
            String areaRangePos = areaPosMap.get(index);
            IMultiAreaSetting setting = currentTemplateModel.getAreaRanges().get(index);

            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            int data_col_start = valueAreaStart.getData_col_start();
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();
            // Row where the area would start in the sheet if no float rows had been added: the
            // template row plus the header rows.
            int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;//获取添加浮动之前的单元格行
            //获取模板区域在excel中的行号
            int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, sheet, areaRangePos);
            if(floatAreaRowStartInSheet == -1){
                //不是添加了浮动的excel,默认回到原来的行
                floatAreaRowStartInSheet = defaultAreaRowStartIndex;
            }else if(floatAreaRowStartInSheet== -2){
                String errorInfo = ResManager.loadResFormat("没有匹配到数据区域【%1】", "BgmReportImportDataPlugin_39",
                        "epm-eb-formplugin", areaRangePos);
                addSheetErrorInfo(errorInfo, sheet.getSheetName());
                return;
            }
            //区域在excel中的行与模板中的行的位移
            int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;

            //校验区域隐藏维成员的编辑权限
            boolean flag1 = false;
            // Every hidden member of the area without write permission is reported, naming the
            // member when it can be found, before the sheet is abandoned.
            List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();
            for (IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
                IDimension dimension = viewPointDimensionEntry.getDimension();
                IDimensionMember member = viewPointDimensionEntry.getMember();
                if(!checkDimPermission(datasetID,dimension.getNumber(), member.getNumber())){
                    flag1 = true;
                    Long entityViewId = dimemsionViews.get(dimension.getNumber());
                    Member member1 = modelCacheHelper.getMember(dimension.getNumber(), entityViewId, member.getNumber());
                    addSheetErrorInfo(ResManager.loadResFormat("【%1】数据区域隐藏维存在没有编辑权限的成员【%2】不存在，无法导入",
                            "BgmReportImportDataPlugin_40", "epm-eb-formplugin", areaRangePos, member1 == null ? member.getNumber() : member1.getName()), sheet.getSheetName());
                }
            }
            if(flag1){
                return;
            }
            //获取浮动维度
            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);
            //excel中浮动区域的起始行 -> 结束行
            Map<Integer,Integer> floatAreaRowMap = null;

            // Areas with a float axis (floatonWhere is not -1). For each float block, the sheet
            // rows holding its first and last positions are found through the column-0 markers.
            // When a marker is missing, the template position shifted by rowOffset and yOffset is
            // used instead.
            if(areaManager.getFloatonWhere()!=-1) {
                Map<String, String> map = floatAreaMapMap.get(index);
                floatAreaRowMap = new LinkedHashMap<>(16);
                for(Map.Entry<String, String> entry : map.entrySet()){
                    String floatFirstPos = entry.getKey();
                    String floatLastPos = entry.getValue();
                    Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);
                    Point lastPoint = ExcelUtils.pos2Point(floatLastPos);
                    int rowMove = 0;

                    int lastRowNum = sheet.getLastRowNum();
                    int excelFloatAreaFirstRow = firstPoint.y + rowOffset + yOffset;
                    int excelFloatAreaLastRow = lastPoint.y + rowOffset + yOffset;
                    int excelFloatAreaFirstCol = firstPoint.x + colOffset;
                    int excelFloatAreaLastCol = lastPoint.x + colOffset;

                    //查找浮动区域在excel中的起止行
                    boolean firstFlag = false;
                    boolean lastFlag = false;
                    // A marker matches the first position once and the last position once, and the
                    // scan stops when both are found. Because of the break after the first match,
                    // a row whose marker text holds both positions only supplies the first one.
                    for (int i = rowOffset;i <= lastRowNum;i++) {
                        Row row = sheet.getRow(i);
                        if (row != null) {
                            Cell cell = row.getCell(0);
                            if(cell != null){
                                String value = cell.getStringCellValue();
                                if(!StringUtils.isBlank(value)) {
                                    String[] split = value.split(";");
                                    for (String s : split) {
                                        if(!firstFlag && StringUtils.equals(floatFirstPos, s)){
                                            firstFlag = true;
                                            excelFloatAreaFirstRow = row.getRowNum();
                                            break;
                                        }else if(!lastFlag && StringUtils.equals(floatLastPos, s)){
                                            lastFlag = true;
                                            excelFloatAreaLastRow = row.getRowNum();
                                            break;
                                        }
                                    }
                                    if(firstFlag && lastFlag){
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    //计算出excelFloatRow与模板的行位移
                    if(floatAreaRowMap != null && floatAreaRowMap.size() > 0){
                        for (Map.Entry<Integer, Integer> integerIntegerEntry : floatAreaRowMap.entrySet()) {
                            Integer lastExcelFloatRow = integerIntegerEntry.getValue();
                            if(excelFloatAreaFirstRow > lastExcelFloatRow){
                                rowMove++;
                            }
                        }
                    }
                    floatAreaRowMap.put(excelFloatAreaFirstRow, excelFloatAreaLastRow);
                    // Fills the manager from the sheet block. maRow is the sheet row minus
                    // rowOffset and yOffset, plus rowMove; for example, sheet row 20 with 5 header
                    // rows, a yOffset of 3 and one earlier block ending above gives maRow 13.
                    // Missing rows or cells, blank text and placeholders insert an empty member,
                    // so each manager cell in the block gets an entry.
                    for (int i = excelFloatAreaFirstRow;i <= excelFloatAreaLastRow;i++) {
                        //管理策略包装的excel的行列下标
                        int maRow = i - rowOffset - yOffset + rowMove;
                        Row row = sheet.getRow(i);
                        for (int j = excelFloatAreaFirstCol; j <= excelFloatAreaLastCol; j++) {
                            int maCol = j - colOffset;
                            if(row == null){
                                //插入空成员，填充
                                insertEmptyFloatMember(areaManager, maRow, maCol, autoFloatHelper);
                            }else {
                                //获取浮动维度
                                String floatDimNum = floatColDimMap.get(j - colOffset - col_start);
                                Cell cell = row.getCell(j);
                                if (cell == null) {
                                    //插入空成员
                                    insertEmptyFloatMember(areaManager, maRow, maCol, autoFloatHelper);
                                } else {
                                    Object cellValue = POIHelper.getCellValue(cell);
                                    if(cellValue == null || StringUtils.isBlank(cellValue.toString())){
                                        insertEmptyFloatMember(areaManager, maRow, maCol, autoFloatHelper);
                                        continue;
                                    }
                                    String valueStr = cellValue.toString();
                                    if(specialCharacters.contains(valueStr)){
                                        insertEmptyFloatMember(areaManager, maRow, maCol, autoFloatHelper);
                                        continue;
                                    }
                                    // A float cell must read "code@name" with exactly one "@". For
                                    // example, "1001@Cash" splits into two parts and its code 1001
                                    // is looked up, while "A@B@C" splits into three parts and
                                    // records a format error. A code not found in the dimension
                                    // view inserts an empty member without an error.
                                    String[] split = valueStr.split("@");
                                    if (split.length != 2) {
                                        String errorInfo = ResManager.loadResFormat("【%1】单元格浮动成员格式不正确，请以 编码@名称 格式进行填写", "BgmReportImportDataPlugin_41",
                                                "epm-eb-formplugin", ExcelUtils.xy2Pos(cell.getColumnIndex() + 1, cell.getRowIndex()));
                                        addCellErrorInfo(errorInfo, sheet.getSheetName(), cell.getRowIndex(), cell.getColumnIndex() + 1);
                                        //插入空成员
                                        insertEmptyFloatMember(areaManager, maRow, maCol, autoFloatHelper);
                                    } else {
                                        //如果编码不存在，则插入空成员
                                        String memberNum = split[0];
                                        Long entityViewId = dimemsionViews.get(floatDimNum);
                                        Member member = modelCacheHelper.getMember(floatDimNum, entityViewId, memberNum);
                                        if (member == null) {
                                            insertEmptyFloatMember(areaManager, maRow, maCol, autoFloatHelper);
                                        } else {
                                            List<Member> insertMembers = new ArrayList<>(16);
                                            insertMembers.add(member);
                                            autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaManager, maRow, maCol, false, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //数据区域在excel中的列，导出时在第一列画了类型字段
            int excelDataColStartIndex = data_col_start + colOffset;
            int excelDataColEndIndex = areaRange.getX_end() + colOffset;
            //数据区域开始行
            int excelDataRowStartIndex = data_row_start + yOffset + rowOffset;
            int excelDataRowEndIndex = sheet.getLastRowNum();
            int floatonWhere = areaManager.getFloatonWhere();
            if( floatonWhere == -1){
                excelDataRowEndIndex = areaRange.getY_end() + yOffset + rowOffset;
            }
            List<String> colpartitionDims = areaManager.getColpartitionDims();
            List<String> rowpartitionDims = areaManager.getRowpartitionDims();
            int colDimSize = colpartitionDims.size();
            int rowDimSize = rowpartitionDims.size();
            POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            // rowMove counts float blocks of this area that end above sheet row i, and is added to
            // the manager row only for existing rows. isNextArea ends the scan at the first row
            // whose marker belongs to another area.
            for (int i = excelDataRowStartIndex; i <= excelDataRowEndIndex; i++) {
                int rowMove = 0;
                Row row = sheet.getRow(i);
                int maDataRow = i - yOffset - rowOffset;
                if(floatAreaRowMap != null) {
                    for (Map.Entry<Integer, Integer> entry : floatAreaRowMap.entrySet()) {
                        Integer lastExcelFloatRow = entry.getValue();
                        if (i > lastExcelFloatRow) {
                            rowMove++;
                        }
                    }
                }
                if(row != null){
                    boolean nextArea = isNextArea(areaOverlap, areaManager, row, areaRangePos);
                    if(nextArea){
                        break;
                    }
                    maDataRow = maDataRow + rowMove;
                    for (int j = excelDataColStartIndex; j <= excelDataColEndIndex; j++) {
                        Cell cell = row.getCell(j);
                        int maDataCol = j - colOffset;
                        if(cell != null) {
                            Object cellValue = POIHelper.getCellValue(cell);
                            if (cellValue == null || StringUtils.isBlank(cellValue.toString()) || specialCharacters.contains(cellValue.toString().trim())) {
                                continue;
                            }
                            // Row members are looked up relative to data_row_start, or to
                            // row_start when the rows float (floatonWhere 1). Column members are
                            // relative to data_col_start, or to col_start when the columns float
                            // (floatonWhere 0). A cell is written only when both maps are
                            // non-empty, match the area's configured partition counts, and every
                            // row member has a number. A float row left with an empty member
                            // therefore receives no data.
                            Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - data_row_start);
                            if(areaManager.getFloatonWhere() == 1){
                                rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);
                            }
                            Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - data_col_start);
                            if(areaManager.getFloatonWhere() == 0){
                                colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - col_start);
                            }
                            if (rowpartitionDimMemsByRow != null && colpartitionDimMemsByCol != null && rowpartitionDimMemsByRow.size() != 0 &&
                                    colpartitionDimMemsByCol.size() != 0 && colDimSize == colpartitionDimMemsByCol.size() && rowDimSize == rowpartitionDimMemsByRow.size()) {
                                boolean b = false;
                                for (Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()) {
                                    CellDimMember value = entry.getValue();
                                    if(value == null){
                                        b = true;
                                        break;
                                    }
                                    if(StringUtils.isBlank(value.getDimMemberNumber())) {
                                        b = true;
                                        break;
                                    }
                                }
                                if(b){
                                    continue;
                                }
                                // Each cell is sent as a single-cell SpreadEvent, in the same
                                // payload shape as a cell edit.
                                SpreadEvent spreadEvent = buildSpreadEvent(spread, maDataRow, maDataCol, cellValue);
                                action.updateCellValue(spreadEvent);
                            }
                        }
                    }
                }
            }
            //获取多维数据集中的数据，对其进行校验
            Set<Long> floatMemberIdSet = new HashSet<>(16);
            String currentColDim = "";
            int floatDimCol = -1;
            List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();
            for (List<ECell> eCellList : table) {
                if(CollectionUtils.isEmpty(eCellList)){
                    continue;
                }
                boolean isClearRow = false;
                for (ECell eCell : eCellList) {
                    if(eCell == null){
                        continue;
                    }
                    int row = eCell.getRow();
                    int col = eCell.getCol();
                    Object scope1 = eCell.getUserObject("scope");
                    if(scope1 != null && scope1 instanceof DefaultRowColDimensionEntry ){
                        floatMemberIdSet.clear();
                        DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry)scope1;
                        List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                        IDimension dimension = rowColDimensionEntry.getDimension();
                        String dimensionNumber = dimension.getNumber();
                        currentColDim = dimensionNumber;
                        floatDimCol = col;
                        Long viewId = dimemsionViews.get(dimensionNumber);
                        List<Member> member1 = null;
                        for(IDimensionMember member : members){
                            if(IDUtils.isEmptyLong(viewId)) {
                                member1 = modelCacheHelper.getMember(dimensionNumber, member.getNumber(), member.getScope());
                            }else{
                                member1 = modelCacheHelper.getMember(dimensionNumber, viewId, member.getNumber(), member.getScope());
                            }
                            for (Member member2 : member1) {
                                floatMemberIdSet.add(member2.getId());
                            }
                        }
                    }
                    // Sheet position of this table cell, used in messages and error rows; the
                    // column is col_start plus col plus 2.
                    int excelX = col_start + col + colOffset + 1;
                    int excelY = row_start + row + rowOffset + yOffset;
                    //检查导入的浮动成员是否存在，是否在浮动范围内
                    if(eCell.isFloatCell()){
                        if(StringUtils.isBlank(currentColDim)){
                            continue;
                        }
                        Object number = eCell.getUserObject("number");
                        if(number == null || StringUtils.isBlank(number.toString())){
                            if(col == floatDimCol){
                                isClearRow = true;
                            }
                            continue;
                        }
                        if(col == floatDimCol){
                            //检查成员是否存在
                            Long entityViewId = dimemsionViews.get(currentColDim);
                            Member member = modelCacheHelper.getMember(currentColDim, entityViewId, number.toString());
                            if(IDUtils.isEmptyLong(entityViewId)){
                                member = modelCacheHelper.getMember(currentColDim, number.toString());
                            }
                            if(member == null){
                                isClearRow = true;
                                eCell.setValue(null);
                                //成员不存在
                                addCellErrorInfo(ResManager.loadResFormat("【%1】单元格浮动成员不存在，无法导入", "BgmReportImportDataPlugin_42",
                                        "epm-eb-formplugin", ExcelUtils.xy2Pos(
                                        col_start + col + colOffset + 1,
                                        row_start + row + rowOffset)),
                                        sheet.getSheetName(),
                                        row_start+ row + rowOffset,
                                        col_start + col + colOffset + 1);
                                continue;
                            }else{
                                if(!floatMemberIdSet.contains(member.getId())){
                                    isClearRow = true;
                                    eCell.setValue(null);
                                    //成员不在浮动范围内
                                    addCellErrorInfo(ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                            "epm-eb-formplugin", ExcelUtils.xy2Pos(
                                            col_start + col + colOffset + 1,
                                            row_start + row + rowOffset)),
                                            sheet.getSheetName(),
                                            row_start+ row + rowOffset,
                                            col_start + col + colOffset + 1);
                                    continue;
                                }else{
                                    //浮动成员在浮动范围内，再校验F7范围和编辑权限
                                    int rowIndex = eCell.getRow() + data_row_start;
                                    int colIndex = eCell.getCol() + col_start;
                                    // Runs the same F7 lookup as a click on this cell and reads
                                    // the allowed numbers from "backFloatF7Scopes" in the
                                    // container's operate map. An empty or missing list, or one
                                    // without the member's number, rejects it. When the operate
                                    // map is empty this check is skipped.
                                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                                    poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
                                    POISpreadContainer spreadContainer1 = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
                                    LinkedHashMap<String, Object> operateMaps = spreadContainer1.getOperateMaps();
                                    if(operateMaps != null && operateMaps.size() > 0 ){
                                        List<String> backFloatF7Scopes = (List<String>)operateMaps.get("backFloatF7Scopes");
                                        if(!CollectionUtils.isNotEmpty(backFloatF7Scopes)){
                                            isClearRow = true;
                                            eCell.setValue(null);
                                            //成员不在浮动范围内
                                            addCellErrorInfo(ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                                    "epm-eb-formplugin", ExcelUtils.xy2Pos(
                                                    col_start + col + colOffset + 1,
                                                    row_start + row + rowOffset)),
                                                    sheet.getSheetName(),
                                                    row_start+ row + rowOffset,
                                                    col_start + col + colOffset + 1);
                                            continue;
                                        }else if(!backFloatF7Scopes.contains(member.getNumber())){
                                            isClearRow = true;
                                            eCell.setValue(null);
                                            //成员不在浮动范围内
                                            addCellErrorInfo(ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                                    "epm-eb-formplugin", ExcelUtils.xy2Pos(
                                                    col_start + col + colOffset + 1,
                                                    row_start + row + rowOffset)),
                                                    sheet.getSheetName(),
                                                    row_start+ row + rowOffset,
                                                    col_start + col + colOffset + 1);
                                            continue;
                                        }
                                    }
                                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(member.getDimension().getNumber(),
                                            modelCacheHelper.getModelobj().getId(),
                                            currentEbSpreadManager.getBusModelid(),
                                            DimMembPermType.WRITE, true);
                                    // A null permission set applies no restriction. An empty set,
                                    // or one without the member id, rejects the member.
                                    if(permMembIds != null){
                                        if(CollectionUtils.isEmpty(permMembIds)){
                                            isClearRow = true;
                                            eCell.setValue(null);
                                            //成员不在浮动范围内
                                            addCellErrorInfo(ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                                    "epm-eb-formplugin", ExcelUtils.xy2Pos(
                                                    col_start + col + colOffset + 1,
                                                    row_start + row + rowOffset)),
                                                    sheet.getSheetName(),
                                                    row_start+ row + rowOffset,
                                                    col_start + col + colOffset + 1);
                                        }else if(!permMembIds.contains(member.getId())){

                                            isClearRow = true;
                                            eCell.setValue(null);
                                            //成员不在浮动范围内
                                            addCellErrorInfo(ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                                    "epm-eb-formplugin", ExcelUtils.xy2Pos(
                                                    col_start + col + colOffset + 1,
                                                    row_start + row + rowOffset)),
                                                    sheet.getSheetName(),
                                                    row_start+ row + rowOffset,
                                                    col_start + col + colOffset + 1);
                                        }
                                    }
                                    continue;
                                }
                            }
                        }
                    }
                    // For value cells, the row members are put into the column member map, so a
                    // row member replaces a column member of the same dimension. A null member
                    // entry marks the row for clearing and stops the member scan. Blank numbers,
                    // property members and members not found are skipped; members without write
                    // permission or that are not leaves are collected by name.
                    Object value = eCell.getValue();
                    if (value == null || StringUtils.isBlank(value.toString())) {
                        continue;
                    }
                    Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(row);
                    Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(col);
                    if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0 ||
                            colpartitionDimMemsByCol.size() == 0) {
                        continue;
                    }
                    colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                    Set<String> noPermissionSet = new HashSet<>(16);
                    Set<String> noLeafSet = new HashSet<>(16);
                    //当前区域模板分区策略
                    String areaIndex = areaManager.getAreaIndex();
                    for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()) {
                        String dimNum = entry.getKey();
                        CellDimMember value1 = entry.getValue();
                        //如果有编辑，即排列区域与取数区域的成员个数不一致，说明模版中被删除了维行列，导入数据不进行这一列的数值赋值
                        if(value1==null){
                            isClearRow = true;
                            break;
                        }
                        String dimMemberNumber = value1.getDimMemberNumber();
                        if (StringUtils.isBlank(dimMemberNumber)) {
                            continue;
                        }
                        if(value1.isProperty()){
                            continue;
                        }
                        Map<String, Long> dimemsionViews1 = currentTemplateModel.getDimemsionViews();

                        Long entityViewId = DimensionViewServiceHelper.getViewId(dimemsionViews1, datasetID, dimNum, areaIndex);

                        Member member = modelCacheHelper.getMember(dimNum, entityViewId, dimMemberNumber);
                        if (member == null) {
                            continue;
                        }
                        if (!checkDimPermission(datasetID, dimNum, dimMemberNumber)) {
                            noPermissionSet.add(member.getName());
                            continue;
                        }
                        if(!member.isLeaf()){
                            noLeafSet.add(member.getName());
                            continue;
                        }
                        boolean metric = value1.isMetric();
                        if (metric) {
                            metricMember = member;
                        }
                    }
                    // The data-type check uses whichever metric is current at this point. A
                    // failure clears the value but still lets the permission, lock and leaf checks
                    // below run.
                    if (metricMember != null) {
                        Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                        Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                        boolean b = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheet.getSheetName(),
                                metricDataType+"", metricMember.getNumber(), value, excelX, excelY);
                        if (!b) {
                            eCell.setValue(null);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(noPermissionSet)) {
                        eCell.setValue(null);
                        addCellErrorInfo(ResManager.loadResFormat("【%1】单元格存在没有编辑权限的成员【%2】，不会导入",
                                "BgmReportImportDataPlugin_44",
                                "epm-eb-formplugin", ExcelUtils.xy2Pos(excelX, excelY),
                                String.join(";", noPermissionSet)), sheet.getSheetName(), excelY, excelX);

                    }else{
                        //重新组装一下浮动区域的col和row，如果是取数区域，直接加上行列的偏移量即可
                        int realCol = col + data_col_start;
                        int realRow = row + data_row_start;
                        if (areaManager.getFloatonWhere() == 0) {
                            realCol = col + col_start;
                        }
                        if (areaManager.getFloatonWhere() == 1) {
                            realRow = row + row_start;
                        }
                        //被锁定的单元格不导入
                        if(checkCellIsLock(realCol,realRow)){
                            eCell.setValue(null);
                            addCellErrorInfo(ResManager.loadResFormat("【%1】单元格被锁定，不会导入",
                                    "BgmReportImportDataPlugin_45",
                                    "epm-eb-formplugin", ExcelUtils.xy2Pos(excelX, excelY)), sheet.getSheetName(), excelY, excelX);
                            continue;
                        }
                        // Non-leaf members clear the value without recording a cell error.
                        if(CollectionUtils.isNotEmpty(noLeafSet)){
                            eCell.setValue(null);
                            continue;
                        }
                    }
                }
                // Appends a null and then removes every non-null cell, so a cleared row keeps only
                // null entries. For example, [c1, c2] becomes [null].
                if(isClearRow){

                    eCellList.add(null);
                    Iterator<ECell> iterator = eCellList.iterator();
                    while (iterator.hasNext()){
                        ECell next = iterator.next();
                        if(next == null){
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
            // Lock areas are recomputed for each area, because checkCellIsLock caches them in
            // areasStyles.
            index++;
            areasStyles = null;
        }
    }

    /**
     * Puts a member with an empty number and an empty dimension number at the given manager cell.
     * Skipped or invalid float cells still get an entry, so manager rows follow the sheet rows.
     */
    private void insertEmptyFloatMember(MultiAreaManager areaManager, int managerRowIndex, int managerColIndex, AutoFloatHelper autoFloatHelper) {
        List<Member> insertMembers = new ArrayList<>(16);
        Member member = new Member();
        Dimension dimension = new Dimension();
        dimension.setNumber("");
        member.setNumber("");
        member.setDimension(dimension);
        insertMembers.add(member);
        autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaManager, managerRowIndex, managerColIndex, false, false);

    }

    /**
     * 行由于浮动，超出范围是否属于下一个区域
     */
    private boolean isNextArea(String areaOverlap, MultiAreaManager areaManager, Row row, String currentAreaPos) {
        // Only applies when areaOverlap is not "row" and the area has a float axis. The row's
        // column-0 text is split on ";", and the row belongs to another area when any token
        // differs from the current area's position and has exactly one ":". For example, with
        // current position "A1:D4", the text "A1:D4;B7" returns false and "A1:D4;E5:H9" returns
        // true.
        if(!"row".equals(areaOverlap)){
            if(areaManager.getFloatonWhere()==-1){
                return false;
            }
            //获取当前区域的浮动维度列
            Cell firstCell = row.getCell(0);
            if(firstCell != null){
                Object cellValue = POIHelper.getCellValue(firstCell);
                if(cellValue != null && StringUtils.isNotBlank(cellValue.toString())){
                    String s = cellValue.toString();
                    String[] split = s.split(";");
                    boolean flag = false;
                    for (String s1 : split) {
                        String[] split1 = s1.split(":");
                        if (!currentAreaPos.equals(s1) && split1.length == 2) {
                            flag = true;
                            break;
                        }
                    }
                    return flag;
                }
            }
        }
        return false;
    }

    /**
     * 获取上下文，用来查找锁控信息
     * @return
     */
    public FixSpreadLockContext getFixSpreadContext() {
        FixSpreadLockContext context = new FixSpreadLockContext(currentEbSpreadManager, currentTemplateModel);
        return context;
    }

    /**
     * 编辑数据相关
     */
    private List<AreasStyle> areasStyles = null;

    /**
     * 解析单元格样式的控制器
     */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        spreadStyleControls.add(new FixEnumMetricCellController());
        spreadStyleControls.add(new CellMarkerForAdjustDataColorController());
    }

    /**
     * 缓存锁控信息
     */
    private void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        //权限控制
        spreadLockControls.add(new DimRelationLockController(getView()));
        if(currentTemplateModel instanceof DefaultTemplateModel){
            spreadLockControls.add(new RollCellLockController());
            spreadLockControls.add(new DataLockCellLockController());
            spreadLockControls.add(new AdjustDecomposeCellLockController());
            spreadLockControls.add(new ActualChangesLeafCellLockController());
            String curProcessId = this.getPageCache().get("curPageProcessId");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(curProcessId)) {
                curProcessId =  this.getPageCache().get("curProcessId");
            }
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(curProcessId)) {
                curProcessId =  this.getPageCache().get("current_report_id");
            }
            spreadLockControls.add(new ApproveNeedLockCellController(curProcessId, getView()));
        }else{
            spreadLockControls.add(new FixRollCellLockController());
            spreadLockControls.add(new FixDataLockCellLockController());
            spreadLockControls.add(new AdjustDecomposeCellLockController());
            spreadLockControls.add(new FixActualChangesLeafCellLockController());
            String curProcessId = this.getPageCache().get("curPageProcessId");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(curProcessId)) {
                curProcessId =  this.getPageCache().get("curProcessId");
            }
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(curProcessId)) {
                curProcessId =  this.getPageCache().get("current_report_id");
            }
            spreadLockControls.add(new FixApproveNeedLockCellController(curProcessId, getView()));
            spreadLockControls.add(new FixMetricCellLockController());
        }
    }

    /**
     * 获取上下文，用来查找单元格风格
     * @return
     */
    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext(){
        FixSpreadStyleControlContext context = new FixSpreadStyleControlContext(currentEbSpreadManager, currentTemplateModel);
        return context;
    }

    /**
     * 判断指定的列和行是否被锁定
     */
    private boolean checkCellIsLock(int col, int row) {
        if(areasStyles == null){
            this.getPageCache().put("curPageProcessId", this.currentProcessId + "");
            this.getPageCache().put("CURRENT_PERIOD", getCurrentPeriodId() + "");
            CacheUtils.loadingCacheInvalidateAll();
            List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
            //解析所有的锁控信息
            resolveSpreadLockController(spreadStyleControls);
            FixSpreadLockContext controlContext = getFixSpreadContext();
            if(controlContext == null || controlContext.getEbSpreadManager()==null){
                return false;
            }
            controlContext.setProcessId(currentProcessId);
            controlContext.setProcessType(getProcessType());
            for (ISpreadLockControl style : spreadStyleControls) {
                style.controlfix(controlContext);
                boolean stopcommand = controlContext.isStopcommand();
                if(stopcommand){
                    break;
                }
            }
            if (CollectionUtils.isNotEmpty(controlContext.getAreasStyles())){
                areasStyles = controlContext.getAreasStyles();
            }
        }
        if(areasStyles == null){
            List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
            //解析所有的样式控制器
            resolveSpreadStyleController(spreadStyleControls);
            if (currentEbSpreadManager instanceof FixSpreadManager) {
                FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
                spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));
                if (CollectionUtils.isNotEmpty(spreadStyleControlContext.getAreasStyles())){
                    areasStyles = spreadStyleControlContext.getAreasStyles();
                }
            }
        }
        if(CollectionUtils.isEmpty(areasStyles)){
            this.areasStyles= new ArrayList<>(16);
            return false;
        }
        // Each area is a half-open rectangle from (r, c) spanning rc rows and cc columns. For
        // example, r=3, rc=2, c=1, cc=4 covers rows 3 to 4 and columns 1 to 4, so (col 5, row 3)
        // is not locked.
        for (AreasStyle areasStyle : areasStyles) {
            List<CellArea> range = areasStyle.getRange();
            for (CellArea cellArea : range) {
                int r = cellArea.getR();
                int rc = cellArea.getRc();
                int c = cellArea.getC();
                int cc = cellArea.getCc();

                boolean colResult = col >= c && col < (c + cc);
                boolean rowResult = row >= r && row < (r + rc);
                if(colResult && rowResult){
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * Member permission caches by business model id, built once per import.
     */
    private Map<Long, IMemberPermCache> memberPermCacheMap = new HashMap<>(16);

    /**
     * Business model id by dataset id. Several datasets mapping to the same business model share
     * one permission cache.
     */
    private Map<Long, Long> busModelIdMap = new HashMap<>(16);
    /**
     * Write permission for a member number in a dimension. It is resolved through the dataset's
     * business model and the model id, and both lookups are cached until resetCommonProp.
     */
    protected boolean checkDimPermission(Long datasetId, String dimNum, String memberNum) {
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId, t -> DatasetServiceHelper.getBusModelIdByDataset(datasetId));
        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId, t->MemberPermCacheServiceHelper.build(null, getModelId(), busModelId, null));
        return memberPermCache.hasWritePerm(dimNum, memberNum);
    }

    /**
     * Copies sheet values into a dynamic report. It walks sheet 0 of the manager's book and, for
     * each table cell inside the value area, reads the sheet cell at that cell's row plus the
     * header rows and its column plus 1. The cell's members are then checked for permission,
     * locks, leaf status and data type, and valid values are sent through SpreadJsAction.
     */
    public void updateDynamicReportCellValue(Sheet sheet) {
        SpreadJsAction spreadJsAction = new SpreadJsAction(abstractReportPlugin, getSpreadKey());
        Spread spread = new Spread();
        int rowOffset = new ExportTemplateHelper().getTemplateRowOffset(currentTemplateModel, getImportType() == ReportImportTypeEnum.IMPORT_SINGLE);
        int colOffset = 1;
        //管理策略
        EbSpreadManager ebSpreadManager = (EbSpreadManager)currentEbSpreadManager;
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet1 = ebook.getSheet(0);
        List<List<ECell>> table = sheet1.getTable();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();


        List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();//获得排列维度
        List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
        IPartitionSetting partitionSetting = currentTemplateModel.getPartitionSetting();
        PartitionInfo partitionInfo = partitionSetting.getPartitionInfo();
        String startposition = partitionInfo.getStartposition();

        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();

        Member metricMember = null;
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        // The page metric, if any, is the starting metric. A metric member among a cell's
        // dimensions replaces it for that cell and for later cells that name no metric.
        for(Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()){
            String key = entry.getKey();
            if(!StringUtils.equals(key, SysDimensionEnum.Metric.getNumber())){
                continue;
            }
            PageViewDimMember value = entry.getValue();
            String number = value.getNumber();
            Long entityViewId = dimemsionViews.get(key);
            metricMember = modelCacheHelper.getMember(key, entityViewId, number);
            break;
        }

        // The value area begins after the partition headers. For example, a start position at x=1,
        // y=2 with 2 row dimensions and 3 column dimensions puts values from row 5 and column 3
        // onward.
        Point point = ExcelUtils.pos2Point(startposition);
        int rowDimSize = rowpartitionDims.size();
        int colDimSize = colpartitionDims.size();
        int valueRowStart = point.y + colDimSize;
        int valueColStart = point.x + rowDimSize;
        for (List<ECell> eCellList : table) {
            if(CollectionUtils.isEmpty(eCellList)){
                continue;
            }
            for (ECell eCell : eCellList) {
                if(eCell == null){
                    continue;
                }
                int row = eCell.getRow();
                int col = eCell.getCol();
                if(row < valueRowStart || col < valueColStart){
                    continue;
                }
                //获取实际的行列下标
                int excelRowIndex = row + rowOffset;
                int excelColIndex = col + colOffset;
                // Missing sheet rows and cells are created while reading, so the workbook that may
                // be downloaded later gains these empty rows and cells.
                Row excelRow = this.getOrCreateRow(sheet, excelRowIndex);
                Cell excelCell = this.getOrCreateCell(excelRow, excelColIndex);
                Object cellValue = POIHelper.getCellValue(excelCell);
                if(cellValue == null || StringUtils.isEmpty(cellValue.toString()) || specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }
                int excelX = col + colOffset + 1;
                int excelY = row + rowOffset;
                Map<String, CellDimMember> rowpartitionDimMemsByRow = ebSpreadManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0 ||
                        colpartitionDimMemsByCol.size() == 0) {
                    continue;
                }
                // The row members are put into the column member map, so colAndRow holds both,
                // with row members winning on a shared dimension.
                Map<String, CellDimMember> colAndRow = new HashMap<>(16); //存放多维数据值行列的维度
                colAndRow = colpartitionDimMemsByCol.size() > rowpartitionDimMemsByRow.size() ? colpartitionDimMemsByCol :
                        rowpartitionDimMemsByRow;
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);
                colAndRow = colpartitionDimMemsByCol;
                //没有编辑权限的成员名称
                Set<String> noPermissionSet = new HashSet<>(16);
                //非叶子的成员名称
                Set<String> noLeafSet = new HashSet<>(16);
                for (Map.Entry<String, CellDimMember> entry : colAndRow.entrySet()) {
                    String dimNum = entry.getKey();
                    CellDimMember value = entry.getValue();
                    String dimMemberNumber = value.getDimMemberNumber();
                    if (StringUtils.isBlank(dimMemberNumber) || value.isProperty()) {
                        continue;
                    }
                    Map<String, Long> dimemsionViews1 = currentTemplateModel.getDimemsionViews();
                    Long entityViewId = DimensionViewServiceHelper.getViewId(dimemsionViews1, datasetID, dimNum, value.getPartition());
                    Member member = modelCacheHelper.getMember(dimNum, entityViewId, dimMemberNumber);
                    if (member == null) {
                        continue;
                    }
                    if (!checkDimPermission(datasetID, dimNum, dimMemberNumber)) {
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    if(!member.isLeaf()){
                        noLeafSet.add(member.getName());
                        continue;
                    }
                    boolean metric = value.isMetric();
                    if (metric) {
                        metricMember = member;
                    }
                }
                // The checks run in a fixed order: no write permission and locked cells record an
                // error, a non-leaf member clears the value without one, and the data-type check
                // runs only after all three pass.
                if (CollectionUtils.isNotEmpty(noPermissionSet)) {
                    eCell.setValue(null);
                    addCellErrorInfo(ResManager.loadResFormat("【%1】单元格存在没有编辑权限的成员【%2】，不会导入",
                            "BgmReportImportDataPlugin_47",
                            "epm-eb-formplugin",
                            ExcelUtils.xy2Pos(excelX, excelY), String.join(";", noPermissionSet)), sheet.getSheetName(), excelY, excelX);
                    continue;
                }else if(checkCellIsLock(col, row)){
                    eCell.setValue(null);
                    addCellErrorInfo(ResManager.loadResFormat("【%1】单元格被锁定，不会导入",
                            "BgmReportImportDataPlugin_48",
                            "epm-eb-formplugin", ExcelUtils.xy2Pos(excelX, excelY)), sheet.getSheetName(), excelY, excelX);
                    continue;
                }else if(CollectionUtils.isNotEmpty(noLeafSet)){
                    eCell.setValue(null);
                    continue;
                }
                if (metricMember != null) {
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    boolean b = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheet.getSheetName(),
                            metricDataType+"", metricMember.getNumber(), cellValue, excelX, excelY);
                    if (!b) {
                        eCell.setValue(null);
                        continue;
                    }
                }

                SpreadEvent spreadEvent = buildSpreadEvent(spread, row, col, cellValue);
                spreadJsAction.updateCellValue(spreadEvent);
            }
        }
    }

    /**
     * Builds a one-cell edit payload of the form {"values": [{"r": row, "c": col, "v": val}]} for
     * the given Spread.
     */
    private SpreadEvent buildSpreadEvent(Spread spread, Integer row, Integer col, Object val){
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> valueMapLinkedList = new LinkedHashMap<>();
        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        Map<String, Object> valueMap = new LinkedHashMap<>(16);
        valueMapList.add(valueMap);
        valueMap.put("r", row);
        valueMap.put("c", col);
        valueMap.put("v", val);
        valueMapLinkedList.put("values", valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        return new SpreadEvent(spread, spreadPostDataInfo);
    }


    /**
     * Creates the report plugin for the sheet's template: POIFixReportProcess for the EBFIX
     * template type, POIDynamicReportProcess otherwise. It sets the view, task process and report
     * process ids, the left-tree organisation and the process type. It merges the sheet's page
     * members into currentTemplateModel, sets default member ids, stores the template info in
     * "bgtemplate_info", and calls afterCreateNewData last, after every setter.
     */
    private AbstractReportPlugin initReportPlugin(Map<String, String> pageDimMemberMap,
                                                  IModelCacheHelper modelCacheHelper) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber()
                .equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));
        AbstractReportPlugin abstractReportPlugin =
                isFixReport ? new POIFixReportProcess("", "", null, false)
                : new POIDynamicReportProcess("", "", false);
        abstractReportPlugin.setView(this.getView());
        abstractReportPlugin.initialize();

        abstractReportPlugin.setTaskProcessId(getTaskProcessId());

        // Without a "processId" param, the report process is looked up with the caller's
        // organisation, period, data type and version. The modelId field is used directly;
        // getModelId has already filled it earlier in the click.
        Long reportProcessId = getProcessId();
        if(IDUtils.isEmptyLong(reportProcessId)) {
            Long currentPeriodId = getCurrentPeriodId();
            Long currentDataTypeId = getCurrentDataTypeId();
            Long currentVersionId = getCurrentVersionId();
            Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
            Long currentEntityId = getCurrentEntityId();
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId,
                    currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
            if (reportProcess != null) {
                reportProcessId = reportProcess.getId();
            }
        }
        // The left-tree organisation's number, view and long number are passed on only when it is
        // found in the entity view.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()),getCurrentEntityId());
        if(orgMember!=null){
            abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
            abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(getCurrentEntityViewId()));
            abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());

        }
         abstractReportPlugin.setProcessId(reportProcessId);
        abstractReportPlugin.setProcessType(getProcessType());
        // Replaces the shared template model with one that carries the sheet's page members as
        // defaults, so later code in importSheetData reads the merged model.
        currentTemplateModel = new POIExportCommand(getView()).setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel,modelCacheHelper);
        abstractReportPlugin.setTemplateModel(currentTemplateModel);
        abstractReportPlugin.setDefaultDimMember(
                ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap, modelCacheHelper, currentTemplateModel));
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(
                currentTemplateModel.getTemplateBaseInfo()));
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }


    /**
     * Template model of the sheet being imported, replaced by initReportPlugin and cleared by
     * resetCommonProp.
     */
    private ITemplateModel currentTemplateModel = null;
    /**
     * Spread manager taken from the report plugin after initReportPlugin. Both cell update paths
     * and the lock context read it.
     */
    private IEbSpreadManager currentEbSpreadManager = null;

    /**
     * Report plugin of the sheet being imported. It receives the cell updates and performs the
     * save.
     */
    private AbstractReportPlugin abstractReportPlugin = null;

    /**
     * Report process id found by importSheetData; 0 when none was found. The lock controllers read
     * it through the page cache and the lock context.
     */
    private Long currentProcessId = 0L;

    /**
     * Exposes the current sheet's spread manager.
     */
    public IEbSpreadManager getSpreadManager() {
        return currentEbSpreadManager;
    }

    /**
     * Replaces the current spread manager.
     */
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.currentEbSpreadManager = ebSpreadManager;
    }

    /**
     * Control key passed to both spread action types.
     */
    private String getSpreadKey() {
        return "report";
    }

    /**
     * Has an empty body; the spread manager stays in currentEbSpreadManager for the current
     * import.
     */
    public void cacheSpreadManager() {
    }
    /**
     * Finds the sheet row whose column-0 marker text contains this area's position as one
     * ";"-separated token, starting from row 1. It applies only to managers that have float rows
     * and are not EbSpreadManager, and returns -1 for all others. When no row matches it returns
     * -2.
     */
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager, Sheet sheet, String areaPosition){
        if(ebSpreadManager.isHasFloat() && !(ebSpreadManager instanceof EbSpreadManager)){
            for (Row row : sheet) {
                int rowNum = row.getRowNum();
                if(rowNum == 0){
                    continue;
                }
                Cell cell = getOrCreateCell(row, 0);
                String value = cell.getStringCellValue();
                if(StringUtils.isEmpty(value)){
                    continue;
                }
                String[] split = value.split(";");
                for (String newPos : split) {
                    if(StringUtils.equals(newPos, areaPosition)) {
                        return cell.getRowIndex();
                    }
                }
            }
            //excel中没有找到该区域
            return -2;
        }else{
            return -1;
        }
    }
    /**
     * Page dimensions are read in the order given by sortPageDimList. The i-th one comes from row
     * i+1, column C; for example, the second dimension is read from C3. Blank cells are left out
     * of the map.
     */
    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel, Sheet sheet) {
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IPageDimensionEntry> iPageDimensionEntries =
                ReportExportHelper.getInstance().sortPageDimList(pagemembentry);
        if (CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            int i = 0;
            String dimensionNumber;
            String memberNum;
            IPageDimensionEntry pageDimensionEntry;
            IDimension dimension;
            for (; i < iPageDimensionEntries.size(); i++) {
                pageDimensionEntry = iPageDimensionEntries.get(i);
                dimension = pageDimensionEntry.getDimension();
                dimensionNumber = dimension.getNumber();
                memberNum = getPageDimMemberFromSheet(i, sheet);
                if (!StringUtils.isBlank(memberNum)) {
                    pageDimMemberMap.put(dimensionNumber, memberNum);
                }
            }
        }
        return pageDimMemberMap;
    }

    /**
     * Creates the row and cell when missing and returns the cell's text; an empty cell gives "".
     */
    private String getPageDimMemberFromSheet(int rowIndex, Sheet sheet) {
        Row row = getOrCreateRow(sheet, rowIndex + 1);
        Cell cell = getOrCreateCell(row, 2);
        return getCellValue(cell) + "";
    }
    /**
     * Converts a cell to a value, using the cached result type for formulas. Date-formatted
     * numbers go through ConvertUtils.convertToOADate. Other numbers are formatted with no
     * fraction digits and no grouping under the format's default half-even rounding, so 12.6
     * becomes "13" and 2.5 becomes "2". Booleans come back as Boolean and blank results as "".
     */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType cellType = cell.getCellType();
        if(cellType == CellType.FORMULA){
            CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
            switch (cachedFormulaResultType){
                case NUMERIC:{
                    if (DateUtil.isCellDateFormatted(cell)) {
                        Date dateCellValue = cell.getDateCellValue();
                        return ConvertUtils.convertToOADate(dateCellValue);
                    } else {
                        NumberFormat instance = NumberFormat.getInstance();
                        instance.setMaximumFractionDigits(0);
                        instance.setGroupingUsed(false);
                        return instance.format(BigDecimal.valueOf(cell.getNumericCellValue()));
                    }
                }
                case STRING:
                    return cell.getStringCellValue();
                case BOOLEAN:
                    return cell.getBooleanCellValue();
                case BLANK:
                    return "";
                // Other cached result types are evaluated again, and the string value of the
                // result is returned; a non-string result gives null.
                default :{
                     //无法取值
                     //先获取这个工作簿对象
                     FormulaEvaluator formulaEvaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
                     return formulaEvaluator.evaluate(cell).getStringValue();
                }
            }
        }else if(cellType == CellType.NUMERIC){
            if (DateUtil.isCellDateFormatted(cell)) {
                Date dateCellValue = cell.getDateCellValue();
                return ConvertUtils.convertToOADate(dateCellValue);
            } else {
                NumberFormat instance = NumberFormat.getInstance();
                instance.setMaximumFractionDigits(0);
                instance.setGroupingUsed(false);
                return instance.format(BigDecimal.valueOf(cell.getNumericCellValue()));
            }
        }else if(cellType == CellType.BOOLEAN){
            return cell.getBooleanCellValue();
        }else{
            return cell.getStringCellValue();
        }
    }
    /**
     * Loads the template with this number in this model from eb_templateentity with the listed
     * fields, or null when none exists.
     */
    public DynamicObject getTemplateDynamicObject(String templateNumber, Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", templateNumber);
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,isreadonly, varbaseforeb";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, filter.toArray());
        return dynamicObject;
    }

    /**
     * Reads "processtype" on every call, as "" when absent, and also stores it in the processType
     * field.
     */
    private String getProcessType(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object processtype = formShowParameter.getCustomParam("processtype");
        processType = processtype == null ? "" : processtype.toString();
        return processType;
    }

    /**
     * Report process id passed by the caller. It is used by the single-import status check, by the
     * status fallback in importSheetData and by initReportPlugin.
     */
    private Long getProcessId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object processId = formShowParameter.getCustomParam("processId");
        return IDUtils.toLong(processId);
    }

    /**
     * Task process id passed by the caller, handed to the report plugin.
     */
    private Long getTaskProcessId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object taskprocessId = formShowParameter.getCustomParam("taskprocessId");
        return IDUtils.toLong(taskprocessId);
    }

    /**
     * Template number from row 0, column B (B1); the row and cell are created when missing. An
     * empty sheet returns "".
     */
    private String getTemplateNumberFromSheet(Sheet sheet){
        if(sheet == null){
            return "";
        }
        Row row = getOrCreateRow(sheet, 0);
        Cell cell = getOrCreateCell(row, 1);
        return cell.getStringCellValue();
    }
    /**
     * Returns the row, creating it when absent, so reading through this method can add empty rows
     * to the sheet.
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex){
        Row row = sheet.getRow(rowIndex);
        if(row == null){
            row = sheet.createRow(rowIndex);
        }
        return  row;
    }
    /**
     * Returns the cell, creating it when absent, so reading through this method can add empty
     * cells to the row.
     */
    private Cell getOrCreateCell(Row row, int col) {
        Cell cell = row.getCell(col);
        if(cell == null){
            cell = row.createCell(col);
        }
        return  cell;
    }



    /**
     * 实例化传入流的工作簿
     */
    public List<XSSFWorkbook> getXssFWorkBook(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssfWorkbooks = new ArrayList<>(16);
        try {
            for (InputStream importStream : inputStreams) {
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(importStream);
                int sheets = xssFWorkbook.getNumberOfSheets();
                if (sheets > 100) {
                    throw new KDBizException(ResManager.loadKDString("请上传小于100个sheet页的excel文件。",
                            "BgmReportImportDataPlugin_50",
                            "epm-eb-formplugin", new Object[0]));
                }
                xssfWorkbooks.add(xssFWorkbook);
            }
            return xssfWorkbooks;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。",
                    "BgmReportImportDataPlugin_51",
                    "epm-eb-formplugin", new Object[0]));
        }
    }
    /**
     * 获取上传文件的流
     */
    public List<InputStream> getImportStreamFromCache(IPageCache pageCache) {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("fileUrl");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (fileUrl != null) {
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);

            try {
                for (String url : urls) {
                    String[] reqParams = (new URL(url)).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);

                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }

                    TempFileCacheDownloadable.Content content = fileCache.get((String)map.get("configKey"), (String)map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。",
                        "BgmReportImportDataPlugin_52",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。",
                    "BgmReportImportDataPlugin_53",
                    "epm-eb-formplugin", new Object[0]));
        }
        return inputStreams;
    }




}
