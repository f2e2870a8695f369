/*
 * Locks all data of a fill-in report when the approval bill query says the process is locked, and
 * then sets the context's stop flag. The model id comes from the spread manager's model cache and
 * the app id from the parent view's show parameters, and both are passed to the query with the
 * report process id.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixApproveNeedLockCellController implements ISpreadLockControl {
    private static final long serialVersionUID = 1L;

    /**
     * Report process id sent to the approval query; only the constructor sets it.
     */
    private  String reportProcessId  = "";

    private final static Log log = LogFactory.getLog(FixApproveNeedLockCellController.class);

    private IFormView view;
    public FixApproveNeedLockCellController(String reportProcessId ,IFormView view){
        this.reportProcessId = reportProcessId;
        this.view = view;
    }
    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {

        String appId = "";
        Long modelId = 0L;
        // If reading either id throws, only the message is logged and the query still runs, with
        // the defaults 0 and empty string, or with the model id already read when only the app id
        // fails.
        try {
            IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
            IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
            modelId = modelCacheHelper.getModelobj().getId();
            appId = this.view.getParentView().getFormShowParameter().getAppId();
        }catch (Exception e){
            log.error(e.getMessage());
        }

        boolean isLock = new ApproveBillQuery().getIsLock(reportProcessId,modelId ,appId);

        if(isLock){
            // Both areas are passed as null, and the stop flag set next goes on the same context.
            styleControlContext.lockAllData(null,null);
            styleControlContext.setStopcommand(true);
            log.info("locked by FixApproveNeedLockCellController");
        }

    }
}
