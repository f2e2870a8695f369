/*
 * Lists cross-check reports for the selected model in an entry grid, with refresh, delete, export
 * and drill-through. Whenever the model is set (on open, on refresh or by a field change),
 * putModelNameCache stores its id and name in the page cache and pageRefresh rebuilds the grid.
 * groupByResultId queries the check records, filtered by model and, for users without root
 * permission, by creator, and collapses them into one ReportResultInfoEntity per result id.
 * pageRefresh also caches a serialized copy of the rows, which exportData writes to Excel, so an
 * export reflects the last refresh. Deletion goes through a confirm dialog whose callback removes
 * checks and results in one transaction.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.examine.check.ExamineCheckResult;
import kd.epm.eb.business.examine.check.ExamineResult;
import kd.epm.eb.common.enums.ExamineReportSimpleResultEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.export.EbExportUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Handles toolbar clicks, grid row and hyperlink clicks, and the model F7 filter; the page cache
 * keys "KEY_MODEL_ID", "model_name" and EXAMINE_REPORTS_CACHE are the state shared between its
 * handlers.
 */
public class ExamineReportListPlugin extends AbstractListPlugin implements EntryGridBindDataListener, HyperLinkClickListener,RowClickEventListener, BeforeF7SelectListener {

    private static final String MODEL_KEY = "model";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_EXIT ="btn_exit";
    private static final String TOOLBARAP ="toolbarap";
    private static final String  BTN_DELETE ="btn_delete";
    private static final String ENTRYENTITY = "entryentity";
    private static final String CONFIRM_DELETE = "confirmDelete";
    /**
     * Page cache key for the serialized list of export rows; it is written by pageRefresh, removed
     * when the grid is empty, and read by exportData.
     */
    private static final String EXAMINE_REPORTS_CACHE = "current_examine_reports";
    /**
     * This key and the next two name both grid fields and custom parameters handed to the report
     * form opened from the code hyperlink.
     */
    protected static final String REPORT_RESULT_ID = "resultid";
    protected static final String EXAMINE_REPORT_NUM = "examine_report_num";
    protected static final String MODEL_NAME = "model_name";
    /**
     * Export column keys mapped to their localized titles; the LinkedHashMap keeps insertion
     * order, which sets the Excel column order, and the keys must match the rowMap keys built in
     * pageRefresh.
     */
    private Map<String,String> headers  = new LinkedHashMap<>();

    public ExamineReportListPlugin(){
        headers.put("code",ResManager.loadKDString("检查报告编号", "ExamineReportListPlugin_5", "epm-eb-formplugin", new Object[0]));
        headers.put("createdate",ResManager.loadKDString("报告生成时间", "ExamineReportListPlugin_6", "epm-eb-formplugin", new Object[0]));
        headers.put("creatername",ResManager.loadKDString("执行用户", "ExamineReportListPlugin_7", "epm-eb-formplugin", new Object[0]));
        headers.put("result",ResManager.loadKDString("检查结果", "ExamineReportListPlugin_8", "epm-eb-formplugin", new Object[0]));
        headers.put("triggerevent",ResManager.loadKDString("触发执行事件", "ExamineReportListPlugin_9", "epm-eb-formplugin", new Object[0]));
        headers.put("checksource",ResManager.loadKDString("勾稽检查业务源", "ExamineReportListPlugin_10", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only delegates to the interface default; registering as row listener has no further
        // effect here.
        RowClickEventListener.super.entryRowClick(evt);
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks reach itemClick, grid row and hyperlink clicks reach this plugin,
        // and the model F7 filter is attached only when the model field control exists on the
        // form.
        addItemClickListeners(TOOLBARAP);
        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        BasedataEdit dataEdit = this.getControl(MODEL_KEY);
        if (null != dataEdit) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the "modelId" custom parameter when present; otherwise
        // UserSelectUtil picks one for the model field.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().get("modelId"));
        modelId = IDUtils.isNotNull(modelId)
                ? modelId : UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY, false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL_KEY, modelId);
            // The id must be cached before pageRefresh, because groupByResultId reads it from the
            // page cache rather than from the field.
            putModelNameCache(modelId);
        } else {
            // No model was found; pageRefresh still runs and yields an empty grid unless an
            // earlier model id is still cached.
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ExamineReportListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        pageRefresh();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ( ( (BasedataEdit) event.getSource()).getKey().equals(MODEL_KEY) && StringUtils.isNotEmpty(MODEL_KEY) && this.getControl(MODEL_KEY) != null) {
            ListShowParameter showParameter = event.getFormShowParameter();
            // Appends the model filters derived from the parent view to the control's existing
            // filters, or to a new list when it has none, so the F7 list shows only models those
            // filters allow.
            List<QFilter> qFilterList = ( (BasedataEdit) this.getControl(MODEL_KEY)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView().getParentView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        switch (property) {
            case MODEL_KEY:
                // 模型变更，刷新列表
                putModelNameCache(getCurModelId());
                pageRefresh();
                break;
        }
    }

    private void putModelNameCache(Object modelId){
        // Stored as a string; getqFilter parses it back with Long.valueOf, so only real ids should
        // be passed in.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // Only one id is requested, so the loop below stores at most one name; with no match the
        // previous name stays cached.
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache(new Object[]{modelId}, "epm_model");
        if(modelMap != null && modelMap.size() > 0){
            for (Map.Entry<Object, DynamicObject> entry : modelMap.entrySet()) {
                // 模型名称
                getPageCache().put("model_name", entry.getValue().getString("name"));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case BTN_DELETE:
                showExamineReportDeleteForm();
                break;
            case BTN_REFRESH:
                // Refresh re-resolves the model the same way as on open, so it resets the field to
                // the parameter or default model rather than keeping a manually chosen one.
                Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().get("modelId"));
                modelId = IDUtils.isNotNull(modelId)
                        ? modelId : UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY, false);
                if (IDUtils.isNotNull(modelId)) {
                    this.getModel().setValue(MODEL_KEY, modelId);
                    putModelNameCache(modelId);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ExamineReportListPlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                pageRefresh();
                break;
            case BTN_EXPORT:
                exportData();
                break;
            case BTN_EXIT:
                this.getView().close();
                break;
        }

    }

    /**
     * Only checks that rows are selected and asks for confirmation; the selection is read again in
     * deleteExamineReport because the dialog answer arrives in a later callback.
     */
    private void showExamineReportDeleteForm(){
        EntryGrid grid = getControl(ENTRYENTITY);
        int[] rowIndexArr = grid.getEntryState().getSelectedRows();
        if(rowIndexArr == null || rowIndexArr.length == 0){
            getView().showTipNotification(ResManager.loadKDString("请选中要删除的记录。", "ExamineReportListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String msg = ResManager.loadKDString("勾稽检查报告删除将不可恢复，您需要重新运行勾稽检查生成报告，请确认。","ExamineReportListPlugin_1" , "epm-eb-formplugin", new Object[0]);
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELETE, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId){
            case CONFIRM_DELETE:
                // Deletion runs only when the dialog result value equals Yes; any other answer
                // just closes the dialog.
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())){
                    deleteExamineReport();
                }
                break;
        }
    }

    private void deleteExamineReport(){
        EntryGrid grid = getControl(ENTRYENTITY);
        // Selection is re-read here since it may have changed while the confirm dialog was open.
        int[] rowIndexArr = grid.getEntryState().getSelectedRows();
        if(rowIndexArr == null || rowIndexArr.length == 0){
            getView().showTipNotification(ResManager.loadKDString("请选中要删除的记录。", "ExamineReportListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> resultIds = new ArrayList<Long>(rowIndexArr.length);
        for (int rowIndex : rowIndexArr){
            DynamicObject row = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
            // Each grid row carries the result id stored by pageRefresh, so deletion targets whole
            // reports, including all their check records.
            resultIds.add(row.getLong(REPORT_RESULT_ID));
        }
        // Check records point at results through result.id, so they are removed first; both
        // deletes share one transaction, so a failure in either marks a rollback and is rethrown
        // as a business exception, and the success message and refresh are then skipped.
        try (TXHandle th = TX.required()) {
            try {
                //  删除勾稽检查项
                DeleteServiceHelper.delete("eb_examinecheck", new QFilter("result.id", "in", resultIds).toArray());
                // 删除勾稽检查报告
                DeleteServiceHelper.delete("eb_examineresult", new QFilter("id", "in", resultIds).toArray());
            }catch (Exception e){
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ExamineReportListPlugin_2" , "epm-eb-formplugin", new Object[0]));
        pageRefresh();
    }

    private void exportData(){
        // Exports the cached snapshot from the last pageRefresh without re-querying; when nothing
        // is cached, as after an empty refresh, nothing is exported.
        String exportCacheStr = getPageCache().get(EXAMINE_REPORTS_CACHE);
        if(StringUtils.isNotBlank(exportCacheStr)){
            List<Map<String, String>> dataList = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(exportCacheStr);
            EbExportUtils.exportToExcel(getView(), headers, dataList, ResManager.loadKDString("勾稽检查报告列表-导出数据","ExamineReportListPlugin_11", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        String key = arg0.getFieldName();
        DynamicObject row = getModel().getEntryRowEntity(ENTRYENTITY, arg0.getRowIndex());
        if ("code".equals(key)) {
            IFormView MainPageView=getView().getMainView();
            String pkid = row.getString("resultid");
            // The page id combines this view's page id with the result id, so each report has at
            // most one tab; a second click finds that tab in the main view and activates it
            // instead of opening another.
            String pageId = getView().getPageId() + pkid;
            IFormView toshowform = MainPageView == null ? null : MainPageView.getView(pageId);
            if (toshowform ==null) {
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_examinereport");
                openParameter.put("pkId", pkid);
                FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
                param.setCustomParam("KEY_MODEL_ID",getCurModelId());
                param.setCustomParam("pkId",pkid );
                // The result id is passed as pkId and under REPORT_RESULT_ID; the report number
                // and the cached model name go along too, so the report form can show them without
                // querying.
                param.setCustomParam(REPORT_RESULT_ID, pkid);
                param.setCustomParam(EXAMINE_REPORT_NUM, row.getString("code"));
                param.setCustomParam(MODEL_NAME, getPageCache().get(MODEL_NAME));
                param.setParentPageId(getView().getParentView().getPageId());
                param.setPageId(pageId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("parentpageid",getView().getParentView().getPageId());
                getView().showForm(param);
            }else {
                toshowform.activate();
                // Sends the activation to the client so the already open tab comes to the front.
                this.getView().sendFormAction(toshowform);
            }
        }
        if ("checksource".equals(key)) {
            showPointForm(row);
        }
    }

    private void showPointForm(DynamicObject row) {
        // Builds a lookup from trigger event number to the form id of that source; the row's
        // checksourcecode, stored by pageRefresh from the result source, selects the form, and
        // reportid is opened in edit mode.
        TriggerEventEnum[] triggerEventEnums = TriggerEventEnum.values();
        Map<String, Object> map = new HashMap<>(triggerEventEnums.length);
        for (TriggerEventEnum triggerEventEnum : triggerEventEnums) {
            map.put(triggerEventEnum.getNumber(),triggerEventEnum.getFormId());
        }
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String,Object> params=new HashMap<>(16);
        params.put("KEY_MODEL_ID",getCurModelId());
        params.put("model",getCurModelId());
        param.setCustomParams(params);
        param.setPkId(row.getString("reportid"));
        param.setStatus(OperationStatus.EDIT);
        param.setFormId(map.get(row.getString("checksourcecode")).toString());
        getView().showForm(param);
    }
    //列表刷新
    private void pageRefresh(){
        // The grid is cleared first so rows from the previous model or a deleted report never
        // remain.
        getModel().deleteEntryData(ENTRYENTITY);
        Map<Long, ReportResultInfoEntity> map = groupByResultId();
        if(map != null && !map.isEmpty()){
            // Rows are created in one batch and then filled by index i, which follows the map's
            // newest-first order.
            getModel().batchCreateNewEntryRow(ENTRYENTITY, map.size());
            int i=0;
            List<Map<String, String>> exportDatas = new LinkedList<>();
            for (Map.Entry<Long, ReportResultInfoEntity> entryRow : map.entrySet()) {
                Map<String, String> rowMap = new LinkedHashMap<>();
                DynamicObject entry = getModel().getEntryRowEntity(ENTRYENTITY, i++);
                ReportResultInfoEntity result = entryRow.getValue();
                entry.set(REPORT_RESULT_ID, Long.valueOf(result.getResultId()));
                entry.set("code", result.getCode());
                entry.set("createdate", result.getCreatedate());
                entry.set("creatername", result.getCreator());
                entry.set("result", result.getResult());
                entry.set("triggerevent", result.getTriggerevent());
                entry.set("checksource", result.getChecksource());
                entry.set("checksourcecode", result.getChecksourcecode());
                entry.set("reportid", result.getReport());
                // The export row holds only the visible columns named in headers; the hidden ids
                // and source code stay out of the Excel file.
                rowMap.put("code", result.getCode());
                rowMap.put("createdate", result.getCreatedate());
                rowMap.put("creatername", result.getCreator());
                rowMap.put("result", result.getResult());
                rowMap.put("triggerevent", result.getTriggerevent());
                rowMap.put("checksource", result.getChecksource());
                exportDatas.add(rowMap);
            }
            this.getView().updateView(ENTRYENTITY);
            // Caches the export rows as serialized bytes so a later export, which is a separate
            // request, can rebuild the list.
            getPageCache().put(EXAMINE_REPORTS_CACHE, ObjectSerialUtil.toByteSerialized(exportDatas));
            EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
            int pageIndex = control.getEntryState().getCurrentPageIndex();
            if (pageIndex > 1) {
                control.setPageIndex(1);
            }
            // Always returns the grid to its first page, so a refresh made while viewing a later
            // page does not leave the user past the end of the new data.
            control.setPageIndex(1);
        }else {
            // Dropping the cache keeps exportData from writing rows that are no longer in the
            // grid.
            getPageCache().remove(EXAMINE_REPORTS_CACHE);
        }
    }

    private QFilter getqFilter() {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // Expects the cached id to be numeric; groupByResultId calls this only after checking that
        // the cache entry is not empty.
        QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
        // Users without root permission on the model see only reports they created themselves.
        if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), Long.parseLong(modelId))) {
            qf.and("creater.id", "=", getUserId());
        }
        return qf;
    }

    //查询勾稽检查报告
    private Map<Long, ReportResultInfoEntity> groupByResultId() {
        // Without a cached model there is nothing to query, so an empty map is returned and
        // pageRefresh clears the export cache.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID"))) {
            return new LinkedHashMap<>();
        }
        QFilter qf = getqFilter();
        //查询检查结果
        String fileds = "id,createdate,creater.name,report,result.result,result.id";
        // Rows come newest first, so the first row met for each result id supplies that report's
        // date, creator and report id, and later rows with the same id are ignored.
        DynamicObjectCollection examineChecks = QueryServiceHelper.query("eb_examinecheck", fileds,qf.toArray(), "createdate desc");
        Map<Long, ReportResultInfoEntity> map=new LinkedHashMap<>();
        for(DynamicObject examineCheck:examineChecks){
            long resultId = examineCheck.getLong("result.id");
            ReportResultInfoEntity resultRow = map.get(resultId);
            if(resultRow == null){
                resultRow = new ReportResultInfoEntity();
                resultRow.setResultId(resultId);
                resultRow.setReport(examineCheck.getString("report"));
                // The suffix is the count of reports already kept, so the newest report gets
                // 00000, the next 00001, and so on; skipped results do not use up a number.
                resultRow.setCode(convertTimeToCode(examineCheck.getDate("createdate"), map.size()));
                resultRow.setCreatedate(examineCheck.getDate("createdate"));
                resultRow.setCreator(examineCheck.getString("creater.name"));
                // An empty result text throws here, which aborts the whole refresh rather than
                // skipping the row.
                ExamineCheckResult result = convertStringToExamineCheckResult(examineCheck.getString("result.result"));
                resultRow.setResult(result.isVerify() ? ExamineReportSimpleResultEnum.ALL_PASS.getName()
                        : ExamineReportSimpleResultEnum.PARTLY_PASS.getName());
                // Without a source the row is never put into the map, so the result id stays
                // unseen and a later row with the same id is tried again.
                if(StringUtils.isEmpty(result.getSource())){
                    continue;
                }
                resultRow.setTriggerevent(TriggerEventEnum.getTriggerEventEnum(result.getSource()).getName());
                resultRow.setChecksource(getCheckSource(result));
                resultRow.setChecksourcecode(result.getSource());
                map.put(resultId, resultRow);
            }
        }
        return map;
    }

    /**
     * Returns a comma-joined list of examine names when the source is the examine-check trigger,
     * otherwise of report names. Results with a blank examine name fall through to the report
     * names, but those are used only when no examine name exists. Sets remove duplicates and give
     * no fixed order, so names A, A, B yield "A,B" or "B,A".
     */
    private String getCheckSource(ExamineCheckResult examineCheckResult) {
        List<ExamineResult> results = examineCheckResult.getResults();
        Set<String> examineNames = new HashSet<>(16);
        Set<String> reportNames = new HashSet<>(16);
        if(results != null && !results.isEmpty()){
            String sourceCode = examineCheckResult.getSource();
            for (ExamineResult result: results) {
                if(TriggerEventEnum.EXAMINE_CHECK.getNumber().equals(sourceCode) && StringUtils.isNotBlank(result.getExamineName())){
                    examineNames.add(result.getExamineName());
                }else if(StringUtils.isNotBlank(result.getReportName())){
                    reportNames.add(result.getReportName());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        if(!examineNames.isEmpty()){
            examineNames.forEach(examineName -> sb.append(examineName).append(','));
        }else {
            reportNames.forEach(reportName ->sb.append(reportName).append(','));
        }
        if(sb.length() > 0){
            // Drops the trailing comma added after the last name; an empty builder is left as an
            // empty string.
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

    private ExamineCheckResult convertStringToExamineCheckResult(String result) {
        if(StringUtils.isEmpty(result)){
            throw new KDBizException(ResManager.loadKDString("勾稽检查数据获取失败，请联系管理员。","ExamineReportListPlugin_3" , "epm-eb-formplugin", new Object[0]));
        }
        // Parses the stored JSON into the result object; isVerify, getSource and getResults feed
        // the pass state, trigger event and check source columns.
        ExamineCheckResult checkResult = JSONObject.parseObject(result,ExamineCheckResult.class);
        return checkResult;
    }

    /**
     * Builds a report number from the timestamp plus the row index left-padded with zeros to five
     * digits: index 7 gives "<timestamp> 00007", index 123 gives "<timestamp> 00123", and index
     * 123456 gets no padding because zeroSize is clamped at zero.
     */
    private String convertTimeToCode(Date date, int rowIndex) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String prefix = format.format(date);
        StringBuilder suffix = new StringBuilder();
        int zeroSize = 5 - String.valueOf(rowIndex).length();
        zeroSize = zeroSize < 0 ? 0 : zeroSize;
        for (int i = 0; i < zeroSize; i++) {
            suffix.append('0');
        }

        return prefix + " " + suffix + rowIndex;
    }

    /**
     * Prefers the model chosen in the field and falls back to the inherited getModelId when the
     * field is empty.
     */
    private long getCurModelId() {
        DynamicObject curModel = ( DynamicObject ) this.getModel().getValue(MODEL_KEY);
        if (curModel == null) {
            return getModelId();
        } else {
            return curModel.getLong("id");
        }
    }

    /**
     * Holds one grid row per result id while groupByResultId collects rows, before pageRefresh
     * copies them into the entry and the export map.
     */
    static  class ReportResultInfoEntity{
        private long resultId;
        private String code;
        private Date createdate;
        private String creator;
        private String result;
        private String triggerevent;
        private String checksource;
        private String checksourcecode;
        private String report;
        /**
         * Used only by getCreatedate, which returns the creation date as text in this pattern so
         * the grid and the export show the same string.
         */
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public String getReport() {
            return report;
        }

        public void setReport(String report) {
            this.report = report;
        }

        public long getResultId() {
            return resultId;
        }

        public void setResultId(long resultId) {
            this.resultId = resultId;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getCreatedate() {
            // Formats on each call rather than storing text, so the date is kept and the string is
            // built when needed; a date must be set before this is called.
            return format.format(createdate);
        }

        public void setCreatedate(Date createdate) {
            this.createdate = createdate;
        }

        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getTriggerevent() {
            return triggerevent;
        }

        public void setTriggerevent(String triggerevent) {
            this.triggerevent = triggerevent;
        }

        public String getChecksource() {
            return checksource;
        }

        public void setChecksource(String checksource) {
            this.checksource = checksource;
        }

        public String getChecksourcecode() {
            return checksourcecode;
        }

        public void setChecksourcecode(String checksourcecode) {
            this.checksourcecode = checksourcecode;
        }
    }
}
