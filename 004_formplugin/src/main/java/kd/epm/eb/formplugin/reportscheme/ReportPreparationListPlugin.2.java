package kd.epm.eb.formplugin.reportscheme;
import java.util.Iterator;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. The org and template tabs reload the list page, and report
 * tabs load a report process into the spread view. It also routes confirm and closed callbacks
 * either to its own handling or to the common logic and the report process plugin.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener {
    private AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    /**
     * Hidden in approve-bill mode when the bill status is "C"; BTNKEY_STATUS_REJECT is used for
     * every other status.
     */
    private static final String[] BTNKEY_STATUS_NOTREJECT = {"commit", "approved", "cancelcommit", "addrow",
            "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};
    private static final String[] BTNKEY_STATUS_REJECT = {"save", "approved", "examine_check", "currency_convert",
            "commit", "cancelcommit", "addrow", "drillthrough", "btn_import_data", "btn_export_template",
            "delattachement"};

    /**
     * False only while this class sets orgallchilden itself; every such block restores it to true
     * right after setValue.
     */
    private boolean isNeedPropertyChange = true;

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        setExportBtnEnableByNodeId(getFocusNodeId());
        // The org and template tabs take the else branch; any other key is handled only when the
        // event comes from the "reporttab" control.
        if (!"orgtab".equals(tabKey) && !"templatetab".equals(tabKey)) {
            if (tabKey == null || !"reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
                return;
            }
            // The cache key joins the current org, "lastselect_" and the entity dimension number,
            // so only the current org's entry is dropped.
            getPageCache().remove(getPageCache().get("current_org") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
            // The switch stops here and resumes in confirmCallBack. By then the report has been
            // saved or marked unmodified, so the re-fired event passes this check.
            if (isModified() && canSaveReport()) {
                // the switch is resumed in confirmCallBack once the user has answered
                getPageCache().put("pendingSwitchTabKey", tabKey);
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabSelectedCallback");
                return;
            }
            // The outgoing tab's cell selection must be cached before the selection moves, so
            // restoreCellSelect can bring it back when the user returns to that tab.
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
            ReportProcess reportProcess = (ReportProcess) reportProcessObj;
            // The same ids are cached for the page and put in the process quote, so both always
            // refer to the same assignment and org view.
            Long schemeAssignId = getSchemeAssignInHyperLink();
            Long schemeOrgViewId = getSchemeOrgViewId();
            getRptPluginCommonLogic().setAppId();
            cacheMutexKey(reportProcess);
            getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));
            getPageCache().put("current_processid", String.valueOf(schemeAssignId));
            reportProcess.setProcessQuote(new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(), getSchemeId(), schemeAssignId, schemeOrgViewId));
            try {
                // The panels are shown before loading; a KDBizException hides them again and skips
                // all remaining setup for this tab.
                getView().setVisible(true, new String[]{"flexpanelap9", "flexpanelap10"});
                getRptPluginCommonLogic().loadReport(reportProcess);
            } catch (KDBizException ex) {
                getView().setVisible(false, new String[]{"flexpanelap9", "flexpanelap10"});
                getView().showErrorNotification(ex.getMessage());
                return;
            }
            getRptPluginCommonLogic().addContextMenuItems();
            getRptPluginCommonLogic().workFlowStatusChangedRpt(BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id"))));
            // A read-only process keeps the tab viewable but hides commit and disables save,
            // import and currency conversion.
            if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcess.getStatus())) {
                getView().setVisible(false, new String[]{"commit"});
                getView().setEnable(Boolean.valueOf(false), new String[]{"save", "btn_import_data", "currency_convert"});
            }
            BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
            // The empty-row buttons are shown only when abstractReportPlugin is a
            // DynamicReportProcess; a null field hides them.
            getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, new String[]{"btn_hideemptyrows", "btn_showemptyrows"});
            if (!getRptPluginCommonLogic().isApproveBill()) {
                // Opened from the relation graph, the report is view-only, so every editing and
                // workflow button is hidden.
                if (isFromRelationGraph()) {
                    getView().setVisible(false, new String[]{"save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "btn_auditreview"});
                } else {
                    getView().setVisible(false, new String[]{"btn_auditreview"});
                }
            } else {
                if (!StringUtils.equals(getRptPluginCommonLogic().getBillStatus(), "C")) {
                    getView().setVisible(false, BTNKEY_STATUS_REJECT);
                } else {
                    getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                }
                // Auditors always get save enabled, but it is shown only when approveEdit allows
                // it for this model and the parent view's app.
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
            // This runs after processMutex and the other visibility steps, so for bill status B or
            // E these settings win: import is shown but disabled, and export is shown and enabled.
            String billStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId());
            if (StringUtils.isNotBlank(billStatus) && ("B".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus))) {
                getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                getView().setEnable(Boolean.valueOf(false), new String[]{"btn_import_data"});
                getView().setEnable(Boolean.valueOf(true), new String[]{"btn_export_template"});
            }
        } else {
            SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap");
            // The template tab hides the left panel and clears templateEntityIds; both tabs also
            // reset the paging caches.
            if ("templatetab".equals(tabKey)) {
                splitContainer.hidePanel(SplitDirection.left, true);
                getPageCache().put("templateEntityIds", "");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
            }
            getPageCache().put("totalSelect", "");
            getPageCache().put("currentPageIndex", "");
            // The template tree is built only on the first visit, while its cache map is empty;
            // later visits reuse it.
            if ("templatetab".equals(tabKey) && getTemplateTreeNodesCacheMap().size() == 0) {
                initPageData(true, true);
            } else {
                initPageData(false, false);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Yes closes at once when there is nothing to save; otherwise a second prompt,
        // "confirmexit", asks about saving and is handled further down.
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
                // Yes turns on orgallchilden, caches it and reloads the list. Any other answer
                // reverts the checkbox without a reload.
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
        // This runs after the chain above for the four save prompts. Yes saves, and any other
        // result only clears the modified flag. The interrupted action then continues.
        if ("tabSelectedCallback".equals(callBackId) || "confirmexit".equals(callBackId) || "btn_close".equals(callBackId) || "treepanelswitchrpt".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
            } else {
                getReportProcessPlugin().setModified(false);
            }
            switch (callBackId) {
                case "tabSelectedCallback":
                    // This re-enters tabSelected with the key stashed before the prompt.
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
        // Keys with this prefix match no branch above, so they reach the report process plugin
        // only here.
        if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        }
    }

    private void fireReportTabSelectedEvent(String tabKey) {
        // The source must be the "reporttab" control, or tabSelected returns before loading the
        // report.
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        tabSelected(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            // Only the first selected row is used; a missing or empty selection changes nothing.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData == null || returnData.size() <= 0) {
                    return;
                }
                Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                // The open report tabs and selection caches are kept only when the same model is
                // picked again.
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
                // currentTab reads "orgtab" only for the duration of initPageData and is blanked
                // afterwards.
                Tab lefttab = (Tab) getControl("lefttab");
                lefttab.activeTab("orgtab");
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
                    // A non-null return value must be a Boolean, or the cast fails.
                    if (res != null && ((Boolean) res).booleanValue()) {
                        getView().showSuccessNotification(ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                    workFlowStatusChanged();
                } else if ("importData".equals(key)) {
                    Object backData = evt.getReturnData();
                    // A null return leaves the report untouched and an empty string returns early.
                    // "success" shows the success message and any other text is shown as a tip;
                    // both cases refresh the report.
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
                    // Refreshing is skipped while abstractReportPlugin is null.
                    if (abstractReportPlugin != null) {
                        clickRefresh();
                    }
                } else if ("commit".equals(key)) {
                    String submitType = (String) evt.getReturnData();
                    // A null or empty submit type means nothing was submitted, so the status and
                    // message stay unchanged.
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

    private void setCellTag(Object backData) {
        log.info("setCellTag:{}", backData);
        if (backData != null) {
            // The return value must be a Base64 string holding a serialized map with "memberskey"
            // and "remark". An empty memberskey leaves the tags unchanged.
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
                // Only the single most recently modified cell attachment of the whole report is
                // read. If that row belongs to another cell, no tag is cleared.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> {
                        // This is a substring match: the cached key matches any stored key that
                        // contains it.
                        return e.getString("memberskey") != null && e.getString("memberskey").contains(cachedMembersKey);
                    }).iterator();
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        String rowRemark = next.getString("remark");
                        int attachmentcount = next.getInt("attachmentcount");
                        String rowMembersKey = next.getString("memberskey");
                        // A tag is cleared only when the record has neither a remark nor any
                        // attachment left.
                        if (kd.bos.util.StringUtils.isEmpty(rowRemark) && attachmentcount == 0) {
                            getReportProcessPlugin().refreCellTags(rowMembersKey, "", false);
                        }
                    }
                }
            }
        }
    }
}
