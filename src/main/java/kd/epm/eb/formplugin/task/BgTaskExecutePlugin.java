package kd.epm.eb.formplugin.task;

import java.util.Map;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * The task-execution page (eb_executetask): a task tree (task package, task, org; node ids
 * "taskList_id_type", type "2" an org) and the report of the selected task process, opened in a
 * fixed or dynamic report plug-in. The task commands (submit, cancel) run on it.
 */
public class BgTaskExecutePlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin, ItemClickListener {

    private AbstractReportPlugin reportPlugin;

    /** The user's role on the page (custom param "role"). */
    public String getUserRole() {
        Object role = getView().getFormShowParameter().getCustomParam("role");
        return role == null ? "" : role.toString();
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        if (reportPlugin == null) {
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }
        return reportPlugin;
    }

    @Override
    public void initReportPlugin(String reportType) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reportType)) {
            reportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reportType)) {
            reportPlugin = new DynamicReportProcess(this);
        }
        if (reportPlugin != null) {
            reportPlugin.setView(getView());
            reportPlugin.initialize();
            reportPlugin.setProcessId(IDUtils.toLong(getPageCache().get("current_report_id")));
            reportPlugin.setTaskProcessId(IDUtils.toLong(getPageCache().get("current_processid")));
            reportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
        }
    }

    @Override
    public void clickRefresh() {
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            plugin.refreshSpread();
        }
    }

    /** Save and submit follow the current report's place in the approval flow. */
    @Override
    public void workFlowStatusChanged() {
        Long reportId = IDUtils.toLong(getPageCache().get("current_report_id"));
        int status = IDUtils.isEmptyLong(reportId) ? 0 : BgTaskExecuteHelper.isExistApproveBill(reportId);
        getView().setEnable(status == 0, "save", "btn_import_data", "currency_convert");
        getView().setVisible(status == 0, "commit");
        getView().setVisible(status != 0 && status != 3, "cancelcommit");
    }

    /** Clicks the focused node of the task tree again. */
    @Override
    public void fireCurrTreeNodeClick() {
        TreeView tree = getControl("tasktree");
        if (tree == null) {
            return;
        }
        Map<String, Object> focus = tree.getTreeState().getFocusNode();
        if (focus != null) {
            tree.treeNodeClick((String) focus.get("parentid"), (String) focus.get("id"));
        }
    }

    /** The page's entity F7 keeps to the current org and its subordinates. */
    @Override
    public QFilter setEntityFilter() {
        Long orgId = IDUtils.toLong(getPageCache().get("current_org"));
        return new QFilter("id", "=", orgId).or(new QFilter("parent", "=", orgId));
    }

    @Override
    public void filterCurrentUser(QFBuilder filterBuilder) {
        filterBuilder.add("executor", "=", UserUtils.getUserId());
    }

    @Override
    public void switchShowLeftPanel(boolean show) {
        getView().setVisible(show, "lefttreepanel");
    }
}
