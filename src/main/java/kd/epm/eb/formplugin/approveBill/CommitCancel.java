/*
 * Undoes the submission of approval bills from either a report-by-scheme form or a task-execution
 * form. The constructor resolves the form view and page cache from the plugin. cancelCommit
 * collects the bill ids and refuses the undo when the stored bill organization differs from the
 * submitting organization. Otherwise it runs the unsubmit operation on all ids at once, and on
 * success a task-execution plugin refreshes its workflow status and, for process type 1, its tree
 * and status panel.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;

/**
 * 执行审批单的撤销提交操作
 **/
public class CommitCancel {

    private IFormView formView = null;
    private IFormPlugin formPlugin = null;
    private IPageCache pageCache = null;

    public CommitCancel(IFormPlugin formPlugin){
        // 将界面使用统一参数，方便操作
        this.formPlugin = formPlugin;
        // The plugin must implement one of the two plugin interfaces; anything that is not a
        // report-scheme plugin is cast to the task-execution type.
        formView = formPlugin instanceof IReportBySchemePlugin ?
                ((IReportBySchemePlugin)formPlugin).getView() : ((IBgTaskExecutePlugin)formPlugin).getView();
        // 缓存处理
        pageCache = formView.getService(IPageCache.class);
    }

    /**
     * 撤销提交主操作
     */
    public void cancelCommit(ApproveBillSubMitInfo bgmBill) {
        Set<Long> approveBillIds = ApproveBillCommon.getApproveBillIds(bgmBill.getRptTemps());
        // With no bill ids found, nothing runs and no message is shown.
        if(approveBillIds!=null&&approveBillIds.size()>0){
            // The organization check runs before any change, so a blocked undo leaves every bill
            // untouched.
            if (checkParentSubmit(approveBillIds,bgmBill)) {
                this.formView.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveBillStatusCheck_02", "epm-eb-business", new Object[0]));
                return;
            }
            doUnsubmit(bgmBill,approveBillIds.toArray());
        }
    }



    /**
     * 判断 上级组织是否提交
     * @return
     */
    private Boolean checkParentSubmit(Set<Long> approveBillIds,ApproveBillSubMitInfo bgmBill) {
        QFilter qFilter=new QFilter("id", "in",approveBillIds);
        // Only one matching bill is read, and its eborgid stands for the whole id set.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill","eborgid",qFilter.toArray());
        // When no bill is found, the undo is not blocked.
        if(dynamicObject==null){
            return false;
        }
        Long billOrgId = dynamicObject.getLong("eborgid");
        ApproveBillSubMitDim approveBillSubMitDim=bgmBill.getSubmitDims();
        Long subOrgId = approveBillSubMitDim.getOrgId();
        // Values are compared, not Long references; bill org 100 against submit org 200 returns
        // true and blocks the undo.
        if(subOrgId.longValue()!=billOrgId.longValue()){
            return true;
        }
        return false;
    }


    /**
     * 执行逐个撤销提交操作
     *
     * @param approveBills
     */
    private void doUnsubmit(ApproveBillSubMitInfo bgmBill,Object[] approveBills) {
        if(approveBills==null||approveBills.length==0){
            return;
        }
        OperateOption op=OperateOption.create();
        op.setVariableValue("currbizappid", "bgm");
        op.setVariableValue("fromreport", "fromreport");
        // Every id goes into one unsubmit01 call, so a single result covers the whole batch.
        OperationResult operationResult= OperationServiceHelper.executeOperate("unsubmit01" ,"eb_approvebill" ,approveBills,op);
        if (operationResult.isSuccess()){
            formView.showSuccessNotification(ResManager.loadKDString("撤销成功", "CommitCommand_0", "epm-eb-formplugin", new Object[0]));
            // The follow-up steps run only after a successful operation.
            doSpecOperation(bgmBill);
        }else {
            this.formView.showOperationResult(operationResult);
        }
    }

    /**
     * 撤销单据成功后，执行特殊操作。
     * 来自任务执行界面时通知流程状态变化；报表过程类型为1时，重新触发当前树节点点击并刷新状态面板。
     */
    private void doSpecOperation(ApproveBillSubMitInfo rptInfo) {
        // Report-scheme plugins get only the success message.
        if(this.formPlugin instanceof  IBgTaskExecutePlugin) {
            ((IBgTaskExecutePlugin) this.formPlugin).workFlowStatusChanged();
            if (rptInfo.getRptProcessType() == 1) {
                ((IBgTaskExecutePlugin) this.formPlugin).fireCurrTreeNodeClick();
                // The panel is rebuilt from the model id, the "role" show parameter and the cached
                // "filterCache" string.
                TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(rptInfo.getSubmitDims().getModelId(),
                        (String) this.formView.getFormShowParameter().getCustomParam("role"),
                        (String) this.pageCache.get("filterCache"),this.formView);
                taskTreePanelDraw.refreshStatusPanel();
            }
        }
    }
}
