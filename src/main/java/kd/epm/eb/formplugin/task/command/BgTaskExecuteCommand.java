/*
 * Base for the task execute commands: execute runs beforeExecute, doExecute and afterExecute in
 * that order, and beforeExecute stores the plugin, its view and the view's page cache in protected
 * fields that subclasses read during doExecute. writeLog records an operation log entry through
 * ILogService.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;

public abstract class BgTaskExecuteCommand implements BgTaskExecuteConstant {


    protected IBgTaskExecutePlugin formPlugin = null;

    protected IFormView formView = null;

    protected IPageCache pageCache = null;


    /**
     * Subclasses overriding this must keep these assignments, or formView and pageCache stay null
     * in doExecute.
     */
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = this.formView.getService(IPageCache.class);
    }

    public abstract void doExecute(IBgTaskExecutePlugin formPlugin);

    public void afterExecute(IBgTaskExecutePlugin formPlugin) {

    }

    /**
     * Final, so every command keeps the before, do, after order.
     */
    public final void execute(IBgTaskExecutePlugin formPlugin) {

        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }

    /**
     *
     * 功能描述: 记录系统操作日志
     * @param opName 操作名称
     * @param opDescriotion 操作详细描述
     * @param formView 当前视图
     */
    public void writeLog(String opName, String opDescriotion, IFormView formView){
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The entry carries the id of the app named in the view's show parameter and the name of
        // the view model's entity type.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
                AppMetadataCache.getAppInfo(formView.getFormShowParameter().getAppId()).getId() ,  formView.getModel().getDataEntityType().getName());
        logService.addLog(logInfo);
    }
}
