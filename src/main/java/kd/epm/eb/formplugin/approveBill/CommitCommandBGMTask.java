/*
 * Collects the budget report instances a task page wants to submit or withdraw, wraps them in an
 * ApproveBillSubMitInfo, and then either cancels the submission or runs checks and opens the
 * dimension-range selection form. doExecute is the entry point. getRptTemps picks the report
 * source from the button key: selected grid rows, an organization node in a tree, or the single
 * report open in the page. updateRptInfos then refreshes each report's status and approval bill
 * from the backend, and getApproveBillParams fills the submission dimensions from page-cache
 * values and a task-list query. The steps share the inherited formView, formPlugin and pageCache.
 * Problems are shown to the user as notifications, messages or a modal operation-result form.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

public class CommitCommandBGMTask extends BgTaskExecuteCommand {

    /**
     * Button or operation key given to the constructor. It selects both the report source and the
     * branch taken: "cancelcommit" withdraws, "commit" is the single-report path, the batch name
     * from getCommitBTNName is the grid path, and "orgcommit" is the whole-organization path.
     */
    private String key;
    public CommitCommandBGMTask(String key) {
        this.key = key;
    }

    /**
     * Stored on the bill as its report process type; this command always reports the task process
     * type.
     */
    protected int getProcessType() {
        return ProcessTypeEnum.TASK.getIndex();
    }

    /**
     * Key of the batch-submit button, compared case-insensitively with the operation key in
     * getRptTemps and checkExamineisNotOk. Being protected, it can be overridden so a different
     * button counts as the batch path.
     */
    protected String getCommitBTNName() {
        return "batch_commit";
    }

    /**
     * Entry grid key used both to read the selected rows and to read row values in
     * batchGetTempInfo.
     */
    protected String getFormEntity() {
        return "entryentity";
    }

    /**
     * Casts the host plugin to BgTaskExecutePlugin, so the single-report path only works when the
     * command runs inside that plugin.
     */
    protected ITemplateModel getTemplateModel() {
        return ((BgTaskExecutePlugin) formPlugin).getReportProcessPlugin().getTemplateModel();
    }

    /**
     * Reads the task id from the "current_task" cache entry. When that task is closed it shows the
     * error and returns true, so the caller stops before any checks.
     */
    protected boolean isClosed() {
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(pageCache.get("current_task")))) {
            formView.showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。",
                    "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // A null result means the source method has already shown its own message; an empty result
        // also ends the command silently.
        Collection<ApproveBillRptTemp> rptTemps = getRptTemps(key, formView, formPlugin, pageCache);
        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }
        ApproveBillSubMitInfo bgmBill = getApproveBillParams(key, rptTemps);
        // Every key other than "cancelcommit", compared case-insensitively, goes down the submit
        // path. Withdrawal skips the closed-task check and the examine check.
        if (!key.equalsIgnoreCase("cancelcommit")) {
            if (this.isClosed()) {
                return;
            }
            // Collects validation errors. When the report check reports a problem they are shown
            // and nothing else happens. The range form opens only when the examine check passes.
            OperationResult result = new OperationResult();
            if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill, result)) {
                CommitCommandUtil.showErrInfo(result, formView);
            } else if (!checkExamineisNotOk(formPlugin, bgmBill)) {
                //弹出维度范围选择
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, formView, "bgm_dimrangeselect", formPlugin);
            }
        } else {
            // 撤回提交时不需要检查审批
            new CommitCancel(formPlugin).cancelCommit(bgmBill);
        }
    }

    /**
     * Returns true when the examine rules fail, which blocks the submission. Keys other than the
     * three handled here return false, meaning no block.
     */
    protected boolean checkExamineisNotOk(IBgTaskExecutePlugin formPlugin, ApproveBillSubMitInfo bgmBill) {
        if ("commit".equalsIgnoreCase(bgmBill.getBtnKey())) {
            // 保存操作
            formPlugin.itemClick(new ItemClickEvent(this, "btn_save", ""));
            BgExamineCheckCommand examineCheckCommand = new BgExamineCheckCommand("examine_check");
            examineCheckCommand.execute(formPlugin);
            // The examine command leaves its verdict as the view's return data; a null verdict
            // counts as passing.
            return (Boolean) formPlugin.getView().getReturnData() != null ? (Boolean) formPlugin.getView().getReturnData() : false;
        } else if (getCommitBTNName().equalsIgnoreCase(bgmBill.getBtnKey())) {
            // The batch path and the organization path use the same batch examine check on every
            // report in the bill.
            return new CommitExaminCheck().checkExamineBatchisNotOk(bgmBill, formView, formPlugin);
        } else if ("orgcommit".equalsIgnoreCase(bgmBill.getBtnKey())) {
            return new CommitExaminCheck().checkExamineBatchisNotOk(bgmBill, formView, formPlugin);
        }
        return false;
    }

    /**
     * Builds the bill and attaches its submit-dimension object before filling it.
     * getPeiodVersionDataTypeInfo reads the dimensions back through the bill, so it must run after
     * setSubmitDims.
     */
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());
        bgmBill.setRptTemps(rptTemps);
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        submitDims.setModelId(formPlugin.getModelId());
        submitDims.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
        this.getPeiodVersionDataTypeInfo(bgmBill);
        //传递组织视图
        submitDims.setViewId(getOrgViewId());
        // The organization commit looks up the member number of the current org, marks commit type
        // "2" and passes the "select_org" cache value on. Every other key gets commit type "1".
        if ("orgcommit".equals(key)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "number", new QFilter("id", "=", submitDims.getOrgId()).toArray());
            submitDims.setOrgNumber(dynamicObject.getString("number"));
            submitDims.setCommitType("2");
            String selectOrg = formView.getPageCache().get("select_org");
            submitDims.setSelectOrg(selectOrg);
        } else {
            submitDims.setCommitType("1");
        }
        return bgmBill;
    }

    /**
     * Returns 0 when the task or org is missing from the page cache or when no dispatch record
     * matches. Otherwise it takes the org view of the eb_taskdispatchsave row for that task and
     * distributed org and passes it through CommitCommandUtil.changeViewId.
     */
    private Long getOrgViewId() {
        String task = pageCache.get("current_task");
        if (StringUtils.isEmpty(task)) {
            return 0L;
        }
        Long taskId = IDUtils.toLong(task);
        String org = pageCache.get("current_org");
        if (StringUtils.isEmpty(org)) {
            return 0L;
        }
        long orgId = IDUtils.toLong(org);

        String entityName = "eb_taskdispatchsave";
        String selects = "id,distorg,orgview";
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entityName, selects, qfilter.toArray());
        if (dy == null) {
            return 0L;
        }
        Long viewId = dy.getLong("orgview.id");
        return CommitCommandUtil.changeViewId(viewId);
    }

    /**
     * Runs one query on eb_tasklist, using the id from the "current_taskp" cache entry, and copies
     * the year-period, data-type, version and business-model ids, plus the numbers of the first
     * three, into the bill's submit dimensions.
     */
    private void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        String taskListId = pageCache.get("current_taskp");
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist",
                "year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,bizmodel.id bizmodelid ",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(taskListId))});
        bgmBill.getSubmitDims().setDataTypeId(taskList.getLong("datatypeid"));
        bgmBill.getSubmitDims().setVersionId(taskList.getLong("versionid"));
        bgmBill.getSubmitDims().setYearPeriodId(taskList.getLong("yearid"));
        bgmBill.getSubmitDims().setBizModelId(taskList.getLong("bizmodelid"));
        bgmBill.getSubmitDims().setDataTypeNumber(taskList.getString("datatypenumber"));
        bgmBill.getSubmitDims().setVersionNumber(taskList.getString("versionnumber"));
        bgmBill.getSubmitDims().setYearPeriodNumber(taskList.getString("yearnumber"));
    }

    /**
     * The initial empty list is replaced in every branch. The batch key is matched
     * case-insensitively but "orgcommit" only exactly; anything else falls to the single-report
     * source. updateRptInfos then overwrites status and approval bill from the backend and accepts
     * a null collection.
     */
    private Collection<ApproveBillRptTemp> getRptTemps(String key, IFormView formView, IFormPlugin formPlugin, IPageCache pageCache) {
        Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
        if (getCommitBTNName().equalsIgnoreCase(key)) {
            //前端批量提交
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
        } else if ("orgcommit".equals(key)) {
            rptTemps = getBGMOrgTempRPTFromViewBatch(formView);
        } else {
            rptTemps = getBGMSelectedTempRPTFromViewSingle(formPlugin, pageCache);
        }
        //提交信息也直接后台获取更新了
        updateRptInfos(rptTemps);
        return rptTemps;
    }

    /**
     * Handles two host kinds: a ReportPreparationListPlugin page uses the ORGTREE control, and a
     * BgTaskExecutePlugin page uses tasktree. Any other host returns null without a message.
     */
    private Collection<ApproveBillRptTemp> getBGMOrgTempRPTFromViewBatch(IFormView formView) {
        if (formPlugin instanceof ReportPreparationListPlugin) {
            TreeView orgtree = formView.getControl("ORGTREE");
            List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
            // Exactly one node must be selected, and it must not be the node whose id is "-1".
            if (selectedNodes == null || selectedNodes.size() != 1) {
                formView.showMessage(ResManager.loadKDString("请选择一个组织",
                        "CommitCommand_10", "epm-eb-formplugin"));
                return null;
            }
            Map<String, Object> orgMap = selectedNodes.get(0);
            if ("-1".equals(orgMap.get("id"))) {
                formView.showMessage(ResManager.loadKDString("请选择具体组织",
                        "CommitCommand_11", "epm-eb-formplugin"));
                return null;
            }
            // Any message collected by orgGetTempInfo aborts the submission and shows every
            // message in a modal result titled with the node's text.
            List<String> errorInfo = new ArrayList<>(16);
            Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView, errorInfo);
            if (CollectionUtils.isNotEmpty(errorInfo)) {
                String title = ResManager.loadResFormat("组织“%1”按组织提交不成功。",
                        "CommitCommand_12", "epm-eb-formplugin", orgMap.get("text"));
                //展示错误信息
                OperationResult result = new OperationResult();
                for (String msg : errorInfo) {
                    addErrInoResult(result, msg);
                }
                showOperationResult(title, result, formPlugin);
                return null;
            }
            return approveBillRptTemps;
        } else if (formPlugin instanceof BgTaskExecutePlugin) {
            TreeView tasktree = formView.getControl("tasktree");
            List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
            // Unlike the ORGTREE branch, this size check assumes the selected-node list is
            // non-null.
            if (selectedNodes.size() != 1) {
                formView.showMessage(ResManager.loadKDString("请选择一个组织",
                        "CommitCommand_10", "epm-eb-formplugin"));
                return null;
            }

            Map<String, Object> map = selectedNodes.get(0);
            String nodeId = (String) map.get("id");
            // Only a node id whose last character is "2" counts as an organization. For example,
            // "100_200_2" passes and "100_200_1" is rejected with the same message.
            String type = nodeId.substring(nodeId.length() - 1);
            if (!"2".equals(type)) {
                formView.showMessage(ResManager.loadKDString("请选择一个组织",
                        "CommitCommand_10", "epm-eb-formplugin"));
                return null;
            }
            List<String> errorInfo=new ArrayList<>(10);
            Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView,errorInfo);
            if (CollectionUtils.isNotEmpty(errorInfo)){
                String title = ResManager.loadResFormat("组织“%1”按组织提交不成功。",
                        "CommitCommand_12", "epm-eb-formplugin", map.get("text"));
                //展示错误信息
                OperationResult result = new OperationResult();
                for (String msg : errorInfo){
                    addErrInoResult(result,msg);
                }
                showOperationResult(title, result, formPlugin);
                return null;
            }
            return approveBillRptTemps;
        } else {
            return null;
        }
    }

    /**
     * Only a BgTaskExecutePlugin host with at least one selected tree node yields reports. Any
     * other host returns an empty list. It returns null after showing a message when the
     * organization has no reports, or when all of them are already submitted or approved.
     */
    protected Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView,List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if (formPlugin instanceof BgTaskExecutePlugin) {
            TreeView tasktree = ((BgTaskExecutePlugin) formPlugin).getControl("tasktree");
            List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
            if (CollectionUtils.isNotEmpty(selectedNodes)) {
                Map<String, Object> map = selectedNodes.get(0);
                String nodeId = (String) map.get("id");
                // The first part of a three-part node id is taken as the task-list id. For
                // example, "100_200_2" gives "100", which is later parsed into every report's
                // task-list id.
                String[] split = nodeId.split("_");
                String taskList = "";
                if (split.length == 3) {
                    taskList = split[0];
                }
                ListPanelDraw listPanelDraw = new ListPanelDraw(formPlugin.getModelId(),
                        ((BgTaskExecutePlugin) formPlugin).getUserRole(),
                        formView.getPageCache().get("current_taskp"),
                        formView.getPageCache().get("current_org"),
                        formView.getPageCache().get("current_task"),
                        formView.getPageCache().get("filterCache"),
                        formView, false);
                // Building the panel with the current task, org, role and filter fills both
                // listData and reportProcessMap, which the loops below read.
                listPanelDraw.build(false);
                List<ListPanelDraw.ListItemInfo> listItemInfos = listPanelDraw.listData;
                if (CollectionUtils.isEmpty(listItemInfos)) {
                    formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。",
                            "CommitCommandBGMReport_1", "epm-eb-formplugin"));
                    return null;
                }
                //如果选择的下级组织不存在，或者该组织下所有报表为已提交或已审核  弹出提示，无需再次提交
                //过滤掉没有报表实例以及已提交、已审核的报表
                for (Iterator<ListPanelDraw.ListItemInfo> iterator = listItemInfos.iterator(); iterator.hasNext(); ) {
                    ListPanelDraw.ListItemInfo next = iterator.next();
                    String reportProcessKey = next.getReportProcessKey();
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(reportProcessKey);
                    if (reportProcess == null) {
                        iterator.remove();
                        continue;
                    }

                    String status = reportProcess.getStatus();
                    if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status) ||
                            BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                        iterator.remove();
                    }
                }
                if (CollectionUtils.isEmpty(listItemInfos)) {
                    formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。",
                            "CommitCommandBGMReport_1", "epm-eb-formplugin"));
                    return null;
                }
                // 一个报表实例有可能会对应多个任务。
                // 重复出现的报表实例复制一份给对应任务
                Map<ListPanelDraw.ListItemInfo, ReportProcess> taskToReportProcessMap = new HashMap<>(16);
                List<ReportProcess> processList = new ArrayList<>(16);
                for (ListPanelDraw.ListItemInfo listItemInfo : listItemInfos) {
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(listItemInfo.getReportProcessKey());
                    if (taskToReportProcessMap.containsValue(reportProcess)) {
                        try {
                            reportProcess = reportProcess.clone();
                        } catch (CloneNotSupportedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    taskToReportProcessMap.put(listItemInfo, reportProcess);
                    processList.add(reportProcess);
                }
                //批量加载报表实例
                Object[] load = BusinessDataServiceHelper.load(processList.stream().map(ReportProcess::getId).distinct().toArray(), (IDataEntityType) BusinessDataServiceHelper.newDynamicObject("eb_reportprocess").getDataEntityType());
                Map<Object, DynamicObject> reportProcessDynamicMap = new HashMap<>(16);
                for (Object o : load) {
                    DynamicObject dynamicObject = (DynamicObject) o;
                    reportProcessDynamicMap.put(dynamicObject.getLong("id"), dynamicObject);
                }
                for (ReportProcess reportProcess : processList) {
                    Long id = reportProcess.getId();
                    DynamicObject processObj = reportProcessDynamicMap.get(id);
                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                    approveBillRptTemp.setTempName(processObj.getString("template.name"));
                    approveBillRptTemp.setTempId(processObj.getLong("template.id"));
                    approveBillRptTemp.setRptId(id);
                    //获取模板类型
                    DynamicObject dataTypeObject = BusinessDataServiceHelper.loadSingle(approveBillRptTemp.getTempId(), "eb_templateentity");
                    String templateType = dataTypeObject.getString("templatetype");
                    approveBillRptTemp.setRptType(templateType);
                    approveBillRptTemp.setTaskListId(Long.parseLong(taskList));
                    approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                    // An empty status defaults to unstarted and a missing approval bill to 0.
                    approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ? BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());
                    approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? 0L : reportProcess.getApproveBillId());
                    // Matches by object identity rather than equals, so a cloned process picks up
                    // the sub-task of the list item it was cloned for.
                    for (Map.Entry<ListPanelDraw.ListItemInfo, ReportProcess> entry : taskToReportProcessMap.entrySet()) {
                        if (reportProcess == entry.getValue()) {
                            approveBillRptTemp.setSubTaskId(entry.getKey().getTaskId());
                        }
                    }
                    returns.add(approveBillRptTemp);
                }
            }
        }
        return returns;
    }

    /**
     * 添加错误信息
     */
    private void addErrInoResult(OperationResult result, String errorMsg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(ResManager.loadKDString("报表未编辑",
                "CommitCommand_4", "epm-eb-formplugin"));
        operateErrorInfo.setLevel(ErrorLevel.Warning);
        operateErrorInfo.setMessage(errorMsg);
        result.addErrorInfo(operateErrorInfo);
        result.setBillCount(result.getAllErrorInfo().size());
    }

    /**
     * Opens the bos_operationresult form as a modal dialog. It passes only the first five
     * messages, with hasMore set when there are more: seven messages show five, with hasMore true.
     * It also serializes the full result, complex properties included, into the command's page
     * cache under "operationresult".
     */
    private void showOperationResult(String title, OperationResult result, IFormPlugin plugin) {
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", "");//操作名称
        parameters.setCustomParam("title", title);//标题

        List<String> list = new ArrayList<>();
        //只显示前五条数据
        int len = errorInfos.size();
        for (int i = 0; i < 5 && i < len; i++) {
            list.add(errorInfos.get(i).getMessage());
        }

        HashMap<Object, Object> pkNumbers = new HashMap<>();
        //获取各提交单据的单据编号
        if (result.getSuccessPkIds() == null || result.getSuccessPkIds().isEmpty()) {
            //没成功的其他操作，不执行获取单据编号操作
        } else if (!result.getBillNos().isEmpty()) {
            pkNumbers.putAll(result.getBillNos());
        } else {
            //获取编号显示
            pkNumbers = getNumberById(result.getSuccessPkIds());
        }

        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(result, option);

        pageCache.put("operationresult", serialResult);
        parameters.setCustomParam("pkNumbers", pkNumbers);
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);//是否有更多操作信息
        parameters.setCustomParam("errorMsg", list);//操作信息内容

        formView.showForm(parameters);
    }

    /**
     * Maps each id to itself, so 1001 becomes 1001 -> 1001. Duplicate ids collapse into one entry.
     */
    protected HashMap<Object, Object> getNumberById(List<Object> pkIds) {
        //以Id作为编号
        HashMap<Object, Object> map = new HashMap<>();
        Iterator<Object> iterator = pkIds.iterator();
        while (iterator.hasNext()) {
            Object pkId = iterator.next();
            map.put(pkId, pkId);
        }
        return map;
    }

    private void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps) {
        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }
        // Duplicate report ids collapse in the set, so each instance is queried once.
        Set<Long> rptIds = new HashSet<>(rptTemps.size());
        rptTemps.forEach(e -> rptIds.add(e.getRptId()));
        ApproveBillQuery approveBillQuery = new ApproveBillQuery();
        Map<Long, String> processOtherInfos = approveBillQuery.getProcessOtherInfos(rptIds);
        // When the backend returns nothing, the reports keep the status and bill values their
        // source method gave them.
        if (processOtherInfos == null || processOtherInfos.size() == 0) {
            return;
        }
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            String processOtherInfo = processOtherInfos.get(rptTemp.getRptId());
            // The backend value is read as "status!billId". For example, "X!123" gives status "X"
            // and bill 123, while "X!" gives bill 0. A missing or empty value gives an unstarted
            // status and bill 0.
            String bill = StringUtils.isEmpty(processOtherInfo) ? "0" : StringUtils.isEmpty(processOtherInfo.split("!", -1)[1]) ? "0" : processOtherInfo.split("!", -1)[1];
            rptTemp.setStatus(StringUtils.isEmpty(processOtherInfo) ? BgTaskStateEnum.UNSTARTED.getNumber() : processOtherInfo.split("!")[0]);
            rptTemp.setApproveBillId(IDUtils.toLong(bill));
        }
    }

    /**
     * 前端界面选中的模板多报表
     */
    private Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        // With no rows selected it shows a message and returns null, which ends doExecute.
        // Otherwise it converts rows in selection order.
        EntryGrid reportLs = formView.getControl(this.getFormEntity());
        int[] selectRows = reportLs.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            formView.showMessage(ResManager.loadKDString("请选择报表", "CommitCommandCommon_1", "epm-eb-formplugin"));
            return null;
        }
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            ApproveBillRptTemp rptTemp = this.batchGetTempInfo(selectRows[i], formView);
            returns.add(rptTemp);
        }
        return returns;
    }

    /**
     * Hook for the single-report path: it takes the report id and org from the "current_report_id"
     * and "current_org" cache entries and can be overridden by subclasses.
     */
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        rptTemp.setRptId(IDUtils.toLong(formView.getPageCache().get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));
    }

    /**
     * 前端界面选中的模板单一报表
     */
    private Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IFormPlugin formPlugin, IPageCache pageCache) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>();
        ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
        // Template id, name and type come from the open template model.
        ITemplateModel templateModel = getTemplateModel();
        rptTemp.setTempId(templateModel.getTemplateBaseInfo().getId());
        rptTemp.setTempName(templateModel.getTemplateBaseInfo().getName());
        rptTemp.setRptType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
        // Prefers the "current_taskp" cache value and falls back to the form's custom parameter
        // when the cache gives a null id.
        Long taskId = IDUtils.toLong(formView.getPageCache().get("current_taskp"));
        if (IDUtils.isNull(taskId)) {
            taskId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
        }
        rptTemp.setTaskListId(taskId);
        Long subTaskId = IDUtils.toLong(formView.getPageCache().get("subtaskid"));
        // The sub-task is set only when one is cached; otherwise it keeps the object's default.
        if (IDUtils.isNotNull(subTaskId)) {
            rptTemp.setSubTaskId(subTaskId);
        }

        setOtherParamFromViewSingle(rptTemp);

        returns.add(rptTemp);
        return returns;
    }

    /**
     * Builds one report from a grid row, reading the ls_* fields and the row's reportprocess
     * reference. The task-list id comes from the page cache, not the row.
     */
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(this.getFormEntity(), row);
        returns.setTempId(IDUtils.toLong(formView.getModel().getValue("ls_reportid", row).toString()));
        returns.setTempName(formView.getModel().getValue("ls_reportname", row).toString());
        DynamicObject process = entryRowEntity.getDynamicObject("reportprocess");
        // A row without a report instance throws KDBizException, which aborts the whole batch, not
        // just this row.
        if(process == null){
            throw new KDBizException(ResManager.loadKDString("报表实例不存在","ExportCommand_22","epm-eb-formplugin"));
        }
        returns.setRptId(process.getLong("id"));
        returns.setRptType(formView.getModel().getValue("ls_reporttype", row).toString());
        returns.setTaskListId(IDUtils.toLong(formView.getPageCache().get("current_taskp")));
        returns.setOrgId(IDUtils.toLong(formView.getModel().getValue("ls_orgid", row).toString()));
        // An empty task-state cell defaults to unstarted, and a process without an approval bill
        // gets bill id 0.
        returns.setStatus(StringUtils.isEmpty(formView.getModel().getValue("ls_taskstate", row).toString()) ? BgTaskStateEnum.UNSTARTED.getNumber() : formView.getModel().getValue("ls_taskstate", row).toString());
        returns.setApproveBillId(process.getDynamicObject("approvebill") == null?0L:process.getDynamicObject("approvebill").getLong("id"));
        returns.setSubTaskId(IDUtils.toLong(formView.getModel().getValue("ls_taskid", row).toString()));
        return returns;
    }
}
