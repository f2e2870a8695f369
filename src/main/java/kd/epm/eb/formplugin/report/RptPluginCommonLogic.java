/*
 * Wraps one page plug-in (IReportBySchemePlugin) and works through its view, page cache and report
 * plug-in. getInstance builds a fresh wrapper each time, so state lives in the page cache under
 * the keys below and survives between requests only there. Opening reports adds TabInfo entries to
 * a TabManager that is read lazily from the cache and written back by cacheTabManager. loadReport
 * records the current report, template and entity in the cache, and getBillStatus,
 * currentUserIsAuditor and openWeaveDesPage read them later. Attachment and currency dialogs call
 * back to the page plug-in under fixed callback ids, which confirmCallBack and closedCallBack
 * recognise.
 */
package kd.epm.eb.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * What a page that opens reports in tabs (report preparation) shares: the report tabs and their
 * cell selections, loading a report into the page's report plug-in, attachments, the
 * approval-bill review state, and the dialogs a report opens.
 */
public class RptPluginCommonLogic {

    private static final String TAB_MANAGER = "rptTabManager";
    private static final String LAST_ACTIVE_TAB = "lastActiveTab";
    /**
     * A prefix: each tab's cell selection is kept under this plus the tab key, e.g.
     * lastSelectCell_1001 for the tab of report process 1001.
     */
    private static final String LAST_SELECT_CELL = "lastSelectCell_";
    private static final String AUDIT_LIST = "auditList";
    private static final String HIDE_PAGE_DIMS = "hidePageDims";
    private static final String REPORT_TAB = "reporttab";

    /**
     * The page plug-in this logic serves. It supplies the view, the report plug-in, the model id
     * and the refresh, and it receives the dialog callbacks.
     */
    private final IReportBySchemePlugin plugin;

    /**
     * Loaded from the page cache at most once per instance; changes reach the cache only through
     * cacheTabManager.
     */
    private TabManager tabManager;

    private RptPluginCommonLogic(IReportBySchemePlugin plugin) {
        this.plugin = plugin;
    }

    public static RptPluginCommonLogic getInstance(IReportBySchemePlugin plugin) {
        return new RptPluginCommonLogic(plugin);
    }

    private IFormView getView() {
        return plugin.getView();
    }

    private IPageCache getPageCache() {
        return getView().getPageCache();
    }

    private AbstractReportPlugin getReportPlugin() {
        return plugin.getReportProcessPlugin();
    }

    // ---------------------------------------------------------------- tabs

    /** The open report tabs, as the page cache keeps them. */
    public TabManager getTabManager() {
        // A missing cache entry gives an empty manager. Nothing is written to the cache until
        // cacheTabManager is called.
        if (tabManager == null) {
            String cached = getPageCache().get(TAB_MANAGER);
            tabManager = cached == null ? new TabManager() : ObjectSerialUtil.deSerializedBytes(cached);
        }
        return tabManager;
    }

    public void cacheTabManager() {
        getPageCache().put(TAB_MANAGER, ObjectSerialUtil.toByteSerialized(getTabManager()));
    }

    /** Forgets every open report tab. */
    public void clearTabManager() {
        List<String> keys = new ArrayList<>();
        // The tab keys are gathered before the manager is replaced, because each key names a
        // cached cell selection that must be removed too.
        getTabManager().iterator().forEachRemaining(tab -> keys.add(tab.getTabKey()));
        clearSelects(keys);
        tabManager = new TabManager();
        getPageCache().remove(TAB_MANAGER);
        getPageCache().remove(LAST_ACTIVE_TAB);
        getPageCache().remove(AUDIT_LIST);
    }

    /**
     * Opens a tab for each report process (one already open is kept) and selects the last one,
     * which loads it through the page's tab selection.
     */
    public void batchOpenReports(Collection<Long> reportProcessIds) {
        // The ids go through a HashSet, so a repeated id yields one tab. If the service returns no
        // process, only a tip is shown and no tab changes.
        List<ReportProcess> processes = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(reportProcessIds));
        if (processes.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TabManager manager = getTabManager();
        String lastKey = null;
        for (ReportProcess process : processes) {
            // The tab key is the report process id as text, the same value loadReport later caches
            // as current_report_id.
            String key = String.valueOf(process.getId());
            if (manager.searchTab(key) == null) {
                TabInfo tabInfo = new TabInfo(key, process.getTemplateName() + "-" + process.getEntityName());
                tabInfo.putUserObject("reportProcess", process);
                manager.addTabInfo(tabInfo);
            }
            // lastKey follows every process, whether its tab was already open or not, so the
            // selection lands on the last one the service returned.
            lastKey = key;
        }
        // The manager is written back before the selection, so the cached tabs already include the
        // new ones.
        cacheTabManager();
        selectTab(lastKey);
    }

    private void selectTab(String tabKey) {
        Tab tab = getView().getControl(REPORT_TAB);
        // Nothing is selected if the tab control is missing or no key was set.
        if (tab != null && tabKey != null) {
            tab.selectTab(tabKey);
        }
    }

    /** Closes a report tab; when it was the selected one, the first tab left is selected. */
    public void closeTab(String tabKey) {
        TabManager manager = getTabManager();
        // Checked before the release, because once the tab is released the manager may no longer
        // report it as selected.
        boolean wasSelected = manager.getSelectedTabInfo() != null && manager.getSelectedTabInfo().getTabKey().equals(tabKey);
        manager.releaseTabByKey(tabKey);
        cacheTabManager();
        // When the last tab is closed, no tab is selected.
        if (wasSelected && manager.getFirstTabInfo() != null) {
            selectTab(manager.getFirstTabInfo().getTabKey());
        }
    }

    public void closeTabs(Collection<String> tabKeys) {
        for (String tabKey : tabKeys) {
            closeTab(tabKey);
        }
    }

    public void cacheLastActiveTab(String tabKey) {
        getPageCache().put(LAST_ACTIVE_TAB, tabKey);
    }

    /** Keeps the report's cell selection of the tab, to be restored when the tab is shown again. */
    public void cacheLastSelectCell(String tabKey) {
        AbstractReportPlugin reportPlugin = getReportPlugin();
        SpreadSelector selector = reportPlugin == null ? null : reportPlugin.getSpreadSelector();
        if (selector != null) {
            // The selector is stored serialized, one entry per tab. With no report plug-in or no
            // selection nothing is stored, and any earlier selection of the tab stays.
            getPageCache().put(LAST_SELECT_CELL + tabKey, ObjectSerialUtil.toByteSerialized(selector));
        }
    }

    public void restoreCellSelect(String tabKey) {
        String cached = getPageCache().get(LAST_SELECT_CELL + tabKey);
        AbstractReportPlugin reportPlugin = getReportPlugin();
        if (cached == null || reportPlugin == null) {
            return;
        }
        SpreadSelector selector = ObjectSerialUtil.deSerializedBytes(cached);
        reportPlugin.setSpreadSelector(selector);
        // End row and column are inclusive, so each count is end minus start plus one. A selection
        // from row 2 to 4 and column 1 to 1 becomes an area at (2, 1) of 3 rows and 1 column.
        reportPlugin.getspreadContainer().setSelections(new CellArea(selector.getStartRow(), selector.getStartCol(),
                selector.getEndRow() - selector.getStartRow() + 1, selector.getEndCol() - selector.getStartCol() + 1));
    }

    public void clearSelect(String tabKey) {
        getPageCache().remove(LAST_SELECT_CELL + tabKey);
    }

    public void clearSelects(Collection<String> tabKeys) {
        for (String tabKey : tabKeys) {
            clearSelect(tabKey);
        }
    }

    // ---------------------------------------------------------------- the report

    /** The report plug-ins name the page's app as theirs. */
    public void setAppId() {
        AbstractReportPlugin reportPlugin = getReportPlugin();
        if (reportPlugin != null) {
            // Stored under bizAppId in the report plug-in's own page cache, not in this page's
            // cache.
            reportPlugin.getPageCache().put("bizAppId", getView().getFormShowParameter().getAppId());
        }
    }

    /**
     * Loads the report process into the page: its template (fixed or dynamic) picks the report
     * plug-in, which is given the template and the process's entity, period, version and data type.
     */
    public void loadReport(ReportProcess reportProcess) {
        // One query by the process's template id. A missing template stops the load with a
        // business exception before anything is cached.
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity",
                "id, name, number, templatetype, dataunit, model.id, templatecatalog.id, dataset.id, dataset.businessmodel.id, isrelation, varbaseforeb, data",
                new QFilter[]{new QFilter("id", "=", reportProcess.getTemplateId())});
        if (template == null) {
            throw new kd.bos.exception.KDBizException(ResManager.loadKDString("报表模板不存在。", "RptPluginCommonLogic_0", "epm-eb-formplugin", new Object[0]));
        }
        IPageCache pageCache = getPageCache();
        // These four keys describe the report now shown; getBillStatus, currentUserIsAuditor and
        // openWeaveDesPage read them back.
        pageCache.put("current_report_id", String.valueOf(reportProcess.getId()));
        pageCache.put("current_rpt", String.valueOf(reportProcess.getTemplateId()));
        pageCache.put("current_rpt_type", template.getString("templatetype"));
        pageCache.put("current_org", String.valueOf(reportProcess.getEntityId()));
        ITemplateModel templateModel = TemplateHelper.parseTemplateModel(template);
        AbstractReportPlugin reportPlugin = getReportPlugin();
        // A missing report plug-in or a template that cannot be parsed throws the same not-found
        // message, after the keys above were already written.
        if (reportPlugin == null || templateModel == null) {
            throw new kd.bos.exception.KDBizException(ResManager.loadKDString("报表模板不存在。", "RptPluginCommonLogic_0", "epm-eb-formplugin", new Object[0]));
        }
        reportPlugin.setProcessId(reportProcess.getId());
        reportPlugin.setTemplateModel(templateModel);
        // Maps dimension numbers to member ids taken from the process, so the report opens on its
        // entity, period, version and data type.
        Map<String, Long> defaultDimMember = new java.util.HashMap<>(8);
        defaultDimMember.put("Entity", reportProcess.getEntityId());
        defaultDimMember.put("BudgetPeriod", reportProcess.getPeriodId());
        defaultDimMember.put("Version", reportProcess.getVersionId());
        defaultDimMember.put("DataType", reportProcess.getDataTypeId());
        reportPlugin.setDefaultDimMember(defaultDimMember);
        // The report is marked unmodified first; afterCreateNewData is then invoked directly, with
        // no event, to build it.
        reportPlugin.setModified(false);
        reportPlugin.afterCreateNewData(null);
    }

    /** The cell menu of a report: attachments, the adjustment notes and the computing process. */
    public void addContextMenuItems() {
        AbstractReportPlugin reportPlugin = getReportPlugin();
        if (reportPlugin == null) {
            return;
        }
        ISpreadContainer container = reportPlugin.getspreadContainer();
        // All four items are added to the viewport area of the sheet, each under its own key.
        container.addContextMenuItems("showAttchement", ResManager.loadKDString("附注及附件", "AbstractReportPlugin_19", "epm-eb-spread", new Object[0]), ContextMenuWorkArea.VIEWPORT);
        container.addContextMenuItems("deleteAttchement", ResManager.loadKDString("删除附件", "RptPluginCommonLogic_1", "epm-eb-formplugin", new Object[0]), ContextMenuWorkArea.VIEWPORT);
        container.addContextMenuItems("modifyNote", ResManager.loadKDString("修改记录", "RptPluginCommonLogic_2", "epm-eb-formplugin", new Object[0]), ContextMenuWorkArea.VIEWPORT);
        container.addContextMenuItems("viewComputeProcess", ResManager.loadKDString("计算过程", "RptPluginCommonLogic_3", "epm-eb-formplugin", new Object[0]), ContextMenuWorkArea.VIEWPORT);
    }

    /**
     * The report's state in the approval flow (BgTaskExecuteHelper.isExistApproveBill): 0 none,
     * otherwise submitted or audited, when the report can no longer be saved or submitted.
     */
    public void workFlowStatusChangedRpt(int status) {
        // Status 0 enables save, import and currency conversion and shows commit. Any other status
        // disables those and hides commit, and cancelcommit is shown for every non-zero status
        // except 3.
        boolean inFlow = status != 0;
        getView().setEnable(!inFlow, "save", "btn_import_data", "currency_convert");
        getView().setVisible(!inFlow, "commit");
        getView().setVisible(inFlow && status != 3, "cancelcommit");
        // Kept as text under workFlowStatus for later requests.
        getPageCache().put("workFlowStatus", String.valueOf(status));
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change of the change set is looked at.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A picked base-data object is remembered by field key for the user. A cleared field
        // (null) or a plain value is not remembered.
        if (newValue instanceof DynamicObject) {
            BgTaskExecuteHelper.cacheUserSelectF7(getView(), key, ((DynamicObject) newValue).getString("id"));
        }
        AbstractReportPlugin reportPlugin = getReportPlugin();
        if (reportPlugin != null) {
            // The report plug-in sees the change after the pick was cached.
            reportPlugin.propertyChanged(e);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        AbstractReportPlugin reportPlugin = getReportPlugin();
        if (reportPlugin != null) {
            reportPlugin.beforeF7Select(e);
        }
    }

    /** Shows or hides the page dimensions above the report. */
    public void switchHideShowPageDims() {
        // A missing key counts as shown. The first call stores true and hides the panel; the next
        // stores false and shows it again.
        boolean hidden = "true".equals(getPageCache().get(HIDE_PAGE_DIMS));
        getPageCache().put(HIDE_PAGE_DIMS, String.valueOf(!hidden));
        getView().setVisible(hidden, "flexpanelap10");
    }

    // ---------------------------------------------------------------- approval bill

    /** Whether the page shows the reports of an approval bill (custom param approveBill "1" or "2"). */
    public boolean isApproveBill() {
        Object approveBill = getView().getFormShowParameter().getCustomParam("approveBill");
        // The custom param is compared as a string; null or any other value means the page is not
        // an approval bill.
        return "1".equals(approveBill) || "2".equals(approveBill);
    }

    /** The status of the current report's approval bill; "" without one. */
    public String getBillStatus() {
        Long reportId = IDUtils.toLong(getPageCache().get("current_report_id"));
        // Without a loaded report the id is null and the status is empty.
        return reportId == null ? "" : BgTaskExecuteHelper.getBillStatus(reportId);
    }

    /** Whether the user is one of the approvers of the current report's approval bill. */
    public boolean currentUserIsAuditor() {
        Long reportId = IDUtils.toLong(getPageCache().get("current_report_id"));
        DynamicObject process = reportId == null ? null
                : QueryServiceHelper.queryOne("eb_reportprocess", "approvebill", new QFilter[]{new QFilter("id", "=", reportId)});
        // A value of 0 in approvebill means the process has no approval bill; a process that
        // cannot be found is treated the same way.
        if (process == null || process.getLong("approvebill") == 0L) {
            return false;
        }
        String billId = String.valueOf(process.getLong("approvebill"));
        // Approvers come back per business key, here the bill id as text, and the current user
        // must be among them.
        List<Long> approvers = WorkflowServiceHelper.getApproversMapByBusinessKeys(new String[]{billId}).get(billId);
        return approvers != null && approvers.contains(UserUtils.getUserId());
    }

    /** The reports the auditor opened for review (their ids). */
    public List<String> getCacheAuditList() {
        String cached = getPageCache().get(AUDIT_LIST);
        // Returns null rather than an empty list when nothing was cached. Otherwise it returns a
        // fresh list that the caller may change.
        return cached == null ? null : new ArrayList<>(JSON.parseArray(cached, String.class));
    }

    public void cacheAuditList(String reportId) {
        List<String> audits = getCacheAuditList();
        if (audits == null) {
            audits = new ArrayList<>();
        }
        // A null id is ignored and a known id is not added twice, but the list is written back
        // either way, so the first call creates it.
        if (reportId != null && !audits.contains(reportId)) {
            audits.add(reportId);
        }
        getPageCache().put(AUDIT_LIST, SerializationUtils.toJsonString(audits));
    }

    public void removeAuditId(String reportId) {
        List<String> audits = getCacheAuditList();
        // The cache is rewritten only when the id was actually in the list.
        if (audits != null && audits.remove(reportId)) {
            getPageCache().put(AUDIT_LIST, SerializationUtils.toJsonString(audits));
        }
    }

    // ---------------------------------------------------------------- attachments and dialogs

    /** The attachments of the whole report. */
    public void showAttchement(boolean readOnly) {
        AbstractReportPlugin reportPlugin = getReportPlugin();
        if (reportPlugin != null) {
            // An empty key with the template type addresses the report as a whole. Closing the
            // dialog comes back as callback_upload_attchement, which refreshes the report.
            reportPlugin.showAttchement("", "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue(), readOnly);
        }
    }

    /** Asks before the report's attachments are deleted ("callback_delete_attachement"). */
    public void deleteAttachment() {
        if (getReportPlugin() == null) {
            return;
        }
        // Nothing is deleted here; a Yes answer comes back to the page plug-in under
        // callback_delete_attachement.
        getView().showConfirm(ResManager.loadKDString("是否要删除报表的附件和描述，删除后数据将无法恢复，请确认", "RptPluginCommonLogic_4", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("callback_delete_attachement", plugin));
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        AbstractReportPlugin reportPlugin = getReportPlugin();
        // A No answer or a missing report plug-in ends both callbacks here.
        if (e.getResult() != MessageBoxResult.Yes || reportPlugin == null) {
            return;
        }
        if ("callback_delete_attachement".equals(e.getCallBackId())) {
            int deleted = reportPlugin.doDeleteAttchement("", AttachementTypeEnum.TEMPLATE.getValue());
            // A positive count reports success; zero means there was nothing to delete.
            if (deleted > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RptPluginCommonLogic_5", "epm-eb-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有附件信息", "AbstractReportPlugin_18", "epm-eb-spread", new Object[0]));
            }
        } else if ("callback_delete_cell_attachement".equals(e.getCallBackId())) {
            // The keys and cell ranges of the chosen cell attachments must already be in the page
            // cache under these two keys.
            List<String> keys = JSON.parseArray(getPageCache().get("ContextMenuItems_Del_CellAttachement"), String.class);
            List<Map> ranges = JSON.parseArray(getPageCache().get("ContextMenuItems_Del_CellAttachement_Range"), Map.class);
            reportPlugin.batchDeleteAttchement(keys, AttachementTypeEnum.CELL.getValue());
            List<Map<String, String>> rangeList = new ArrayList<>();
            // Copies the raw maps into the typed list that resetCellTags takes, so the tags of
            // those cells are reset.
            for (Map range : ranges) {
                rangeList.add(range);
            }
            reportPlugin.resetCellTags(rangeList);
        }
    }

    /** The currency conversion scheme of the model is picked; the report refreshes afterwards. */
    public void openCurrencyCounvertParamPage() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_currencyconvertschem");
        param.setFormId("bos_listf7");
        param.setLookUp(true);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Only schemes of the page plug-in's model are listed. The list opens as a modal lookup
        // whose pick returns to the plug-in under currency_convert.
        param.getListFilterParameter().setQFilters(java.util.Collections.singletonList(new QFilter("model", "=", plugin.getModelId())));
        param.setCloseCallBack(new CloseCallBack(plugin, "currency_convert"));
        getView().showForm(param);
    }

    /** The weave description of the current report's template, read-only. */
    public void openWeaveDesPage() {
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        // Found by the template id that loadReport cached as current_rpt; only the first matching
        // description is opened.
        DynamicObject weave = QueryServiceHelper.queryOne("eb_weavedescentity", "id", new QFilter[]{new QFilter("template", "=", templateId)});
        if (weave == null) {
            getView().showTipNotification(ResManager.loadKDString("当前报表没有编制说明。", "RptPluginCommonLogic_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Opened as the bill itself, by its id, in view status.
        FormShowParameter param = new kd.bos.bill.BillShowParameter();
        param.setFormId("eb_weavedescentity");
        ((kd.bos.bill.BillShowParameter) param).setPkId(weave.getLong("id"));
        param.setStatus(kd.bos.bill.OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * A report attachment dialog closed ("callback_upload_attchement") or a currency conversion
     * scheme was picked ("currency_convert"): the report is read again.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // The upload dialog refreshes the report on every close. The scheme lookup refreshes only
        // when something was picked, because closing it without a pick returns no data.
        if ("callback_upload_attchement".equals(key) || ("currency_convert".equals(key) && evt.getReturnData() != null)) {
            plugin.clickRefresh();
        }
    }
}
