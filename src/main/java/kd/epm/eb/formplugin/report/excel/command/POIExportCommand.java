/*
 * Exports one or more budget report templates to an Excel workbook through POI and hands it to the
 * client as a download. `execute` checks the requests for clashing sheet names, then `doExecute`
 * walks the requests twice on one shared spread container, with one sheet per request. The first
 * pass builds each template model and report plugin without refreshing data, and keeps a
 * serialized spread manager and a copy of the page cache for that request. The second pass
 * restores that copy, sets the refresh mode from the export type, rebuilds the sheet and applies
 * data-export or template-export post-processing. The lists filled in pass one are read back by a
 * running sheet index, so request order must stay the same between passes.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class POIExportCommand implements BgTaskExecuteConstant {

    private IFormView formView;

    /**
     * Taken from the form view; `cacheContextParam` and `buildTemplateModel` write context keys
     * here, and `doExecute` overwrites it per sheet from the pass-one copies.
     */
    private IPageCache pageCache;

    /**
     * One request per output sheet; this order fixes the sheet order and the index shared with
     * `templateModelList`, `abstractReportPlugins` and the snapshot lists in `doExecute`.
     */
    private List<ReportExportDataRequest> exportDataRequests = new ArrayList(16);
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,POIExportCommand.class);

    public POIExportCommand(IFormView formView) {
        Objects.requireNonNull(formView);
        this.formView = formView;

        // The page cache is resolved once here, so replacing it later needs `setPageCache`.
        this.pageCache = formView.getService(IPageCache.class);
    }

    /**
     * Declared final so the check, export and hook always run in this order; an exception from
     * `beforeExecute` stops the export before any sheet is built.
     */
    public final void execute() {
        this.beforeExecute();
        this.doExecute();
        this.afterExecute();
    }


    /**
     * Sheets are looked up by name in the shared container, so two requests with one name would
     * write into the same sheet. Example: names A, B, A give the repeat set {A}, and the message
     * lists A once.
     */
    protected void beforeExecute() {
        List<String> sheetNames = new ArrayList(16);
        Set<String> repeatSheetNames = new HashSet(16);
        for (ReportExportDataRequest exportDataRequest : exportDataRequests) {
            String sheetName = exportDataRequest.getSheetName();
            if (sheetNames.contains(sheetName)) {
                repeatSheetNames.add(sheetName);
            } else {
                sheetNames.add(sheetName);
            }
        }
        if (CollectionUtils.isNotEmpty(repeatSheetNames)) {
            // The request list is emptied before throwing, so a later `execute` on this command
            // with no new requests returns at once from `doExecute`.
            this.exportDataRequests.clear();
            //存在相同名称的报表【%1】，请修改sheet名称命名规则。
            throw new KDBizException(
                    ResManager.loadResFormat("存在相同名称的报表【%1】，请修改sheet名称命名规则。", "POIExportCommand_01", "epm-eb-formplugin", new Object[]{String.join(",", repeatSheetNames)}));
        }
    }

    /**
     * Publishes the current request's org, template, process type and ids under fixed keys; it
     * runs for each request in both passes so plugin code reading the page cache sees the sheet
     * being processed.
     */
    private void cacheContextParam(ReportExportDataRequest request) {
        this.pageCache.put("current_org", request.getEntityId() + "");
        this.pageCache.put("current_rpt", request.getTemplateId() + "");
        this.pageCache.put("current_rpt_type", request.getProcessType().getNumber());
        this.pageCache.put("current_processid", request.getReportProcessId() + "");
        this.pageCache.put("current_report_id", request.getProcessId() + "");
    }


    /**
     * Builds and wires a report plugin for one request. The view is set before `initialize`, the
     * template model before the default dimensions are resolved, and `afterCreateNewData` runs
     * last, once all state is in place. It throws if the request's org is not in its org view.
     */
    private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, POISpreadContainer spreadContainer, boolean isRefreshData) {
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
        if(orgMember == null){
            //在组织视图【%1】里找不到组织【%2】。
            throw new KDBizException(ResManager.loadResFormat("在组织视图【%1】里找不到组织【%2】。","","epm-eb-formplugin",request.getEntityViewId(),request.getEntityId()));
        }
        // The template type is compared as text, so the fixed-report process is picked only for an
        // exact match with the EBFIX number; every other type gets the dynamic process.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
        //实例化cell对应的插件类
        AbstractReportPlugin abstractReportPlugin = null;
        // Without a container each plugin creates its own from the file name; `doExecute` always
        // passes the shared container, so all requests land in one workbook.
        if (spreadContainer == null) {

            abstractReportPlugin = isFixReport ? (new POIFixReportProcess(request.getFileName(), request.getSheetName(), request.getExportTypeEnum(), isRefreshData)) : (new POIDynamicReportProcess(request.getFileName(), request.getSheetName(), isRefreshData));
        } else {
            // The current sheet is switched before the plugin is created so that it writes into
            // this request's sheet.
            spreadContainer.setCurrentSheet(request.getSheetName());
            abstractReportPlugin = isFixReport ? (new POIFixReportProcess(spreadContainer, request.getSheetName(), request.getExportTypeEnum(), isRefreshData)) : (new POIDynamicReportProcess(spreadContainer, request.getSheetName(), isRefreshData));
        }
        abstractReportPlugin.setView(this.formView);
        abstractReportPlugin.initialize();
        abstractReportPlugin.setProcessId(request.getProcessId());
        abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
        abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
        abstractReportPlugin.setTemplateModel(templateModel);

        // Request defaults are merged into the page dimension entries first, so the id map built
        // next is computed from the same updated model.
        templateModel = this.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);

        abstractReportPlugin.setDefaultDimMember(
                ReportExportHelper.getInstance()
                .getDefaultDimMemberIdMap(
                    request.getDefaultDimMemberMap(),
                    modelCacheHelper,
                    templateModel
                )
        );

        abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
        abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");
        ((POISpreadContainer)abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
        // Triggers the sheet build with the state set above; in pass one the refresh flag passed
        // in is false.
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }

    /**
     * Filled only in pass one, in request order, and read back by index in pass two.
     */
    private List<ITemplateModel> templateModelList = new ArrayList(16);
    private List<AbstractReportPlugin> abstractReportPlugins=new ArrayList<>(16);

    public void doExecute() {
        if (CollectionUtils.isEmpty(this.exportDataRequests)) {
            return;
        }
        // The model cache and the download file name both come from the first request and are used
        // for every sheet.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.exportDataRequests.get(0).getModelId());
        List<Workbook> workbookList = new ArrayList(16);

        String fileName = this.exportDataRequests.get(0).getFileName();
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        POISpreadContainer spreadContainer = new POISpreadContainer(fileName, false);
        ReportExportTypeEnum exportTypeEnum = null;
        SpreadUtils.SetLicenseKey(true);
        AbstractReportPlugin abstractReportPlugin=null;
        String spreadManagerStr="";
        IEbSpreadManager noRefreshDataSpreadManager=null;
        List<Map<String, String>> spreadManagerStrMapList = new ArrayList<>(16);
        List<Map<String, String>> pageCacheList = new ArrayList<>(16);
        // Advanced only in pass two, so it runs 0..n-1 in step with the lists filled in pass one.
        int sheetIndex=0;
        //第一轮构建模板和插件，第二轮按导出类型刷新并处理工作簿
        for (int i=0;i<2;i++){
            for (ReportExportDataRequest request : this.exportDataRequests) {
                exportTypeEnum = request.getExportTypeEnum();
                this.cacheContextParam(request);
                ITemplateModel templateModel =null;
                if (i==0){
                    // Each request reloads its template record; a request data unit, when given,
                    // replaces the one stored on the template.
                    templateModel = this.buildTemplateModel(this.queryTemplateDynamicObj(request.getTemplateId()), this.getPageCache(), request.getEntityViewId());
                    templateModel.setModelId(request.getModelId());
                    if (request.getDataUnit() != null) {
                        templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
                    }
                    templateModelList.add(templateModel);
                }
                else {
                    templateModel=templateModelList.get(sheetIndex);
                }
                if (i==0){
                    abstractReportPlugin= this.initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, false);
                    IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
                    // Snapshot of the layout built without refreshed data. The key records which
                    // serializer to use, so pass two reads it back with the matching reader for
                    // template export.
                    if (spreadManager instanceof FixSpreadManager ){
                        Map<String, String> map = new LinkedHashMap<>(16);
                        String s = EbSpreadManagerSerializerUtil.toJson(spreadManager);
                        map.put("fix",s);
                        spreadManagerStrMapList.add(map);
                    }
                    else {
                        Map<String, String> map = new LinkedHashMap<>(16);
                        String s = EbSpreadManagerSerializerUtil.toJson(spreadManager);
                        map.put("default",s);
                        spreadManagerStrMapList.add(map);
                    }
                    this.abstractReportPlugins.add(abstractReportPlugin);
                    // A copy is needed because every request writes the same page cache keys;
                    // without it pass two would see only the last request's values.
                    Map<String, String> all = pageCache.getAll();
                    Map<String, String> allNew=new HashMap<>(16);
                    allNew.putAll(all);
                    pageCacheList.add(allNew);
                }
                else {
                    spreadContainer.setCurrentSheet(request.getSheetName());
                    abstractReportPlugin = abstractReportPlugins.get(sheetIndex);
                    // Refresh is forced on for data export, follows the request's export-data flag
                    // for template export, and stays at the pass-one value of false for any other
                    // type. A plugin that is not dynamic is treated as fixed.
                    if (abstractReportPlugin instanceof POIDynamicReportProcess) {
                        POIDynamicReportProcess poiDynamicReportProcess=(POIDynamicReportProcess)abstractReportPlugin;
                        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
                            //如果是导出数据，动态施组肯定需要刷新数据。
                            poiDynamicReportProcess.setRefreshData(true);
                        }else if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
                            //如果是导出模板，动态施组取决前台的是否导出数据属性。
                            poiDynamicReportProcess.setRefreshData(request.isExportData());
                        }
                    } else {
                        POIFixReportProcess poiFixReportProcess=(POIFixReportProcess)abstractReportPlugin;
                        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
                            //如果是导出数据，固定表肯定需要刷新数据。
                            poiFixReportProcess.setRefreshData(true);
                        }else if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
                            //如果是导出模板，固定表取决前台的是否导出数据属性。
                            poiFixReportProcess.setRefreshData(request.isExportData());
                        }
                    }
                    ((POISpreadContainer)abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
                    // Restores this sheet's page cache copy before the rebuild, on top of the
                    // context keys written above.
                    pageCache.put(pageCacheList.get(sheetIndex));
                    abstractReportPlugin.afterCreateNewData(null);
                    Workbook workbook = spreadContainer.getWorkbook();
                    if (spreadContainer.getSheet() != null) {
                        Sheet sheet = workbook.getSheet(request.getSheetName());
                        // For data export the steps run in order: hiding empty rows and columns
                        // (dynamic only), member display, optional unmerging, optional
                        // page-dimension rows. Because `divideCell` removes every merged region
                        // first, `includePageDim` then finds no regions left to shift.
                        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
                            if(abstractReportPlugin instanceof POIDynamicReportProcess){
                                this.setIsShowEmptyRowAndCol(abstractReportPlugin,spreadContainer,request);
                            }
                            this.setShowDimNameAndNumberInfo(abstractReportPlugin,spreadContainer,request);
                            // Both flags are unboxed below, so the request must supply non-null
                            // values.
                            Boolean includePageDim = request.getIncludePageDim();
                            Boolean divideCell = request.getDivideCell();
                            if(divideCell){
                                divideCell(workbook,request.getSheetName());
                            }
                            if(includePageDim){
                                this.includePageDim(workbook,request.getSheetName(),templateModel,templateModel.getPagemembentry(),request.getEntityViewId(),modelCacheHelper);
                            }
                        } else {
                            // Each snapshot map holds one entry; its key picks the fix or default
                            // reader for the stored JSON.
                            Map<String, String> map = spreadManagerStrMapList.get(sheetIndex);
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String key = entry.getKey();
                                spreadManagerStr = entry.getValue();
                                if (StringUtils.isNotEmpty(spreadManagerStr)) {
                                    if (StringUtils.equals(key, "fix")) {
                                        noRefreshDataSpreadManager = FixSpreadManagerSerializerUtil.read(spreadManagerStr);
                                    } else {
                                        noRefreshDataSpreadManager = EbSpreadManagerSerializerUtil.read(spreadManagerStr);
                                    }

                                }
                            }

                            // The helper receives both the refreshed plugin and the layout built
                            // without data, so the template output can draw on both states of the
                            // sheet.
                            exportTemplateHelper.handleExportTemplateWorkbook(sheet, templateModel, noRefreshDataSpreadManager, abstractReportPlugin, modelCacheHelper, request);
                        }
                    }
                    sheetIndex++;
                }
            }
            // Set at the end of each pass, so the second pass runs with the container's rebuild
            // flag on.
            spreadContainer.setRebuild(true);
        }

        // After both passes, the anchor cell of every merged region on every sheet is centred both
        // ways; regions whose anchor row or cell is missing are left alone.
        Workbook workbook = spreadContainer.getWorkbook();
        int sheets = workbook.getNumberOfSheets();
        for (int i = 0; i < sheets; i++) {
            Sheet sheetAt = workbook.getSheetAt(i);
            List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
            if (CollectionUtils.isEmpty(mergedRegions)) {
                continue;
            }
            for (CellRangeAddress mergedRegion : mergedRegions) {
                int firstRow = mergedRegion.getFirstRow();
                int firstColumn = mergedRegion.getFirstColumn();
                Row row = sheetAt.getRow(firstRow);
                if (row == null) {
                    continue;
                }
                Cell cell = row.getCell(firstColumn);
                if (cell == null) {
                    continue;
                }
                cell.getCellStyle().setVerticalAlignment(VerticalAlignment.CENTER);
                cell.getCellStyle().setAlignment(HorizontalAlignment.CENTER);
            }
        }
        workbookList.add(workbook);
        // A single workbook goes straight to download; more than one would be packed into a zip.
        if (workbookList.size() == 1) {
            this.downloadWorkBook(workbookList.get(0), fileName);
        } else {
            this.zipDownloadWorkBook(workbookList, fileName);
        }
    }


    /**
     * Picks one display mode by priority: number, then name and number, then name. Example: number
     * and name both set gives NUMBER; with no flag set the cells are left as built. Fixed and
     * dynamic processes are handled the same way, on the workbook after refresh.
     */
    private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
        boolean isShowDimName = request.isShowDimName();
        boolean isShowDimNumber = request.isShowDimNumber();
        boolean isShowDimNameNumber = request.isShowDimNameNumber();
        if(abstractReportPlugin instanceof POIDynamicReportProcess ){
            POIDynamicReportProcess abstractReportPlugin1 = (POIDynamicReportProcess) abstractReportPlugin;
            abstractReportPlugin1.setWorkbook(spreadContainer.getWorkbook());
            //从这里进来预示着把已经拉过数据并刷新的单元格表格给做维度转换了，注意这里并没有调用POIHelper组件
            if(isShowDimNumber){
                abstractReportPlugin1.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(),null);
            }else if(isShowDimNameNumber){
                abstractReportPlugin1.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(),null);
            }else if(isShowDimName){
                abstractReportPlugin1.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(),null);
            }

        }
        else if(abstractReportPlugin instanceof POIFixReportProcess ){
            POIFixReportProcess abstractReportPlugin1 = (POIFixReportProcess) abstractReportPlugin;
            abstractReportPlugin1.setWorkbook(spreadContainer.getWorkbook());
            //从这里进来预示着把已经拉过数据并刷新的单元格表格给做维度转换了，注意这里并没有调用POIHelper组件
            if(isShowDimNumber){
                abstractReportPlugin1.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(),null);
            }else if(isShowDimNameNumber){
                abstractReportPlugin1.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(),null);
            }else if(isShowDimName){
                abstractReportPlugin1.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(),null);
            }
        }
    }

    /**
     * Only dynamic reports are handled. Empty rows and columns are hidden according to the
     * request, then number or name-and-number display is applied; name-only display is left to
     * `setShowDimNameAndNumberInfo`, which runs right after.
     */
    private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
            //从这里进来预示着把已经拉过数据并刷新的单元格表格给做维度转换了，注意这里并没有调用POIHelper组件
            poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
            poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());
            if(request.isShowDimNumber()){
                poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(),null);
            }else if(request.isShowDimNameNumber()){
                poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(),null);
            }

        }
    }

    /**
     * Unmerges the named sheet, or the first sheet when the name is empty, copying each region's
     * anchor value into every existing cell of the region. Example: A1:B2 holding "Sales" leaves
     * A1, A2, B1 and B2 each holding "Sales"; cells that do not exist stay absent.
     */
    private void divideCell(Workbook workbook,String sheetName) {
        Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
        List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
        // Every region index is collected up front, so regions skipped below for a blank or
        // missing anchor are still removed.
        Set<Integer> removeIndex=new HashSet<>(16);
        for (int i=0;i<mergedRegions.size();i++){
            removeIndex.add(i);
        }
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int lastRow = mergedRegion.getLastRow();
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();
            Row row = sheetAt.getRow(firstRow);
            if (row == null) {
                continue;
            }
            Cell cell = row.getCell(firstColumn);
            if (cell == null) {
                continue;
            }
            Object cellValue = POIHelper.getCellValue(cell);
            if(cellValue==null||StringUtils.isBlank(cellValue.toString())){
                continue;
            }
            for (int i=firstRow;i<=lastRow;i++){
                for (int j=firstColumn;j<=lastColumn;j++){
                    Row row1 = sheetAt.getRow(i);
                    if (row1 != null) {
                        Cell cell1 = row1.getCell(j);
                        if (cell1 != null) {
                            // The cast means the sheet must be an XSSF sheet, that is, an xlsx
                            // workbook.
                            POIHelper.setCellValue((XSSFSheet) sheetAt,i,j,cellValue);
                        }
                    }
                }
            }
        }
        sheetAt.removeMergedRegions(removeIndex);
    }



    /**
     * Inserts two header rows at the top: row 0 holds the dimension names and row 1 the first
     * member name of each page dimension, one column per entry in list order. Example: entries
     * [Entity, Year] fill A1 and B1 with dimension names and A2 and B2 with member names.
     */
    private void includePageDim(Workbook workbook, String sheetName, ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry, long orgViewId, IModelCacheHelper modelCacheHelper) {
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        //先把所有单元格下移两行
        int lastRowNum = sheet.getLastRowNum();
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        // Every region is removed before the shift and re-added two rows lower afterwards;
        // single-cell regions are dropped. Example: a region over rows 3 to 4 comes back over rows
        // 5 to 6.
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn() && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstRow(cellAddresses.getFirstRow() + 2);
            cellAddresses.setLastRow(cellAddresses.getLastRow() + 2);
            newMergedRegions.add(cellAddresses);
        }
        sheet.removeMergedRegions(deleteIndex);
        sheet.shiftRows(0, lastRowNum, 2);
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }
        // A frozen pane is moved down by the two inserted rows so that it still covers the same
        // header. Example: a split at row 3 becomes row 5.
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition + 2, paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow() + 2);
            }

        }
        Row dimRow = sheet.getRow(0);
        if (dimRow == null) {
            dimRow = sheet.createRow(0);
        }
        Row memberRow = sheet.getRow(1);
        if (memberRow == null) {
            memberRow = sheet.createRow(1);
        }
        // POI row heights are in twentieths of a point, so 300 gives 15-point rows.
        dimRow.setHeight((short) 300);
        memberRow.setHeight((short) 300);
        for (int i = 0; i < pagemembentry.size(); i++) {
            IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
            IDimension dimension = pageDimensionEntry.getDimension();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            // Only the first member is shown, so each page entry must hold at least one member.
            IDimensionMember dimensionMember = members.get(0);
            Cell cell = dimRow.createCell(i);
            Dimension dimension1 = modelCacheHelper.getDimension(dimension.getNumber());
            cell.setCellValue(dimension1 == null ? "" : dimension1.getName());
            cell.setCellStyle(cellStyle);
            Cell memberCell = memberRow.createCell(i);
            memberCell.setCellStyle(cellStyle);
            // The member is read in the template's view for its dimension; an unknown dimension or
            // member leaves the cell empty.
            Member member = modelCacheHelper.getMember(dimension.getNumber(), dimemsionViews.get(dimension.getNumber()), dimensionMember.getNumber());
            //题头维度是组织维度时，改用导出的组织视图id取成员
            if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimension.getNumber())){
                member = modelCacheHelper.getMember(dimension.getNumber(), orgViewId, dimensionMember.getNumber());
            }
            memberCell.setCellValue(member == null ? "" : member.getName());
        }
    }


    /**
     * Writes the workbook through the export utility and sends the returned URL as a download
     * action. The workbook is closed in every case; a write failure is rethrown as `KDException`,
     * while a close failure is only logged. A null workbook is ignored.
     */
    public void downloadWorkBook(Workbook workbook, String fileName) {
        if (workbook == null) {
            return;
        }
        try {
            String url = ImportAndExportUtil.writeFile(workbook, fileName);
            this.formView.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException ex) {
            throw new KDException(ex.getMessage());
        } finally {
            try {
                workbook.close();
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    /**
     * Serializes each workbook to bytes and stores it as a zip entry named after its first sheet,
     * copied in 1 KB chunks. Two workbooks with the same first sheet name make `putNextEntry`
     * throw, which surfaces as `KDBizException`. The zip is finished in `finally` before its bytes
     * are read and saved to the temporary file cache.
     */
    private void zipDownloadWorkBook(List<Workbook> workbooks, String fileName) {
        if (CollectionUtils.isEmpty(workbooks)) {
            return;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            for (Workbook workbook : workbooks) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                workbook.write(out);
                out.flush();
                String sheetName = workbook.getSheetName(0);
                zipOutputStream.putNextEntry(new ZipEntry(sheetName + ".xls"));
                ByteArrayInputStream inStream = new ByteArrayInputStream(out.toByteArray());
                while ((len = inStream.read(buf)) > 0) {
                    zipOutputStream.write(buf, 0, len);
                }
                zipOutputStream.closeEntry();
                inStream.close();

            }
        } catch (Exception exception) {
            log.error("epm-eb:exportdata");
            log.error(exception);
            throw new KDBizException("system is error, please call manager." + exception.getMessage());
        } finally {
            try {
                // Closing a `ByteArrayOutputStream` has no effect, so the zip stream can still
                // write its closing data into it afterwards.
                outStream.close();
                zipOutputStream.close();
            } catch (IOException e) {
                log.error("epm-eb:exportdata");
                log.error(e);
            }
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName+".zip", inStream, 10000);
        this.formView.getService(IClientViewProxy.class).addAction("download", url);
    }


    /**
     * Loads only the fields that `buildTemplateModel` reads, matching on the template id.
     */
    public DynamicObject queryTemplateDynamicObj(Long templateId) {
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        return BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, (new QFilter("id", "=", templateId)).toArray());
    }

    /**
     * Copies the record's fields into a `BgTemplate`, takes the layout from the stored JSON when
     * present or else a blank model for the template type, and attaches the base info. The
     * var-base value is also put into the page cache, so the pass-one copy in `doExecute` includes
     * it.
     */
    public ITemplateModel buildTemplateModel(DynamicObject dyna, IPageCache pageCache, Long entityViewId) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = (List) dimrelationinfos.stream().map((e) -> {
            return e.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        if (templateModel != null) {
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            // The entity view is overridden only for a positive view id and only when the template
            // has an Entity page dimension.
            if (IDUtils.isNotEmptyLong(entityViewId)) {
                long currentEntityViewId = entityViewId;
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter((entry) -> {
                    return SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber());
                }).findFirst();
                if (currentEntityViewId > 0L  && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
        }
        return templateModel;
    }

    /**
     * For each dimension-to-member-number pair, the member is looked up in the template's view for
     * that dimension, or without a view if none is set; unknown members are skipped. An existing
     * page entry for the dimension has its members replaced by this one, otherwise a new entry is
     * added. Example: {Entity: X} with Entity already a page dimension leaves that entry holding
     * only X. The same model instance is returned.
     */
    public ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> defaultDimMemberMap, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        if (defaultDimMemberMap != null && !defaultDimMemberMap.isEmpty()) {
            for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
                Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
                Member member = null;
                if (IDUtils.isNotEmptyLong(dimViewId)) {
                    member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
                } else {
                    member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                }

                if (member == null) {
                    continue;
                }

                IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
                DefaultDimension defaultDimension = new DefaultDimension();
                defaultDimension.setNumber(entry.getKey());
                pageDimensionEntry.setDimension(defaultDimension);
                IDimensionMember dimensionMember = new DefaultDimMember();
                dimensionMember.setId(member.getId());
                dimensionMember.setNumber(member.getNumber());
                pageDimensionEntry.addOneMember(dimensionMember);
                boolean flag = false;

                for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                    if (StringUtils.equals(dimensionEntry.getDimension().getNumber(), entry.getKey())) {
                        dimensionEntry.getMembers().clear();
                        dimensionEntry.addOneMember(dimensionMember);
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    templateModel.addPagemembentry(pageDimensionEntry);
                }
            }
        }
        return templateModel;
    }

    /**
     * Empty hook that runs after `doExecute`.
     */
    protected void afterExecute() {
    }

    public IFormView getFormView() {
        return this.formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IPageCache getPageCache() {
        return this.pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {
        return this.exportDataRequests;
    }

    /**
     * The list is kept by reference, so clearing it in `beforeExecute` also empties the caller's
     * list.
     */
    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }
}
