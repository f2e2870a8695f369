/*
 * Locks every data cell of a dynamic report and sets the context's stop-command flag when
 * ApproveBillQuery reports a lock for the report process, model and app of the parent view.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the whole dynamic sheet while the report's approval bill requires it (the dynamic-sheet
 * twin of FixApproveNeedLockCellController).
 */
public class ApproveNeedLockCellController implements ISpreadLockControl {

    private static final Log log = LogFactory.getLog(ApproveNeedLockCellController.class);

    private final String reportProcessId;

    private final IFormView view;

    public ApproveNeedLockCellController(String reportProcessId, IFormView view) {
        this.reportProcessId = reportProcessId;
        this.view = view;
    }

    @Override
    public void control(SpreadLockContext spreadLockContext) {
        String appId = "";
        Long modelId = 0L;
        // Any failure reading the model id or the parent view's app id is only logged; the lock
        // query still runs with the values set above.
        try {
            modelId = spreadLockContext.getEbSpreadManager().getModelCacheHelper().getModelobj().getId();
            appId = view.getParentView().getFormShowParameter().getAppId();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        if (new ApproveBillQuery().getIsLock(reportProcessId, modelId, appId)) {
            spreadLockContext.lockAllData(null, null);
            // Set only together with the full lock.
            spreadLockContext.setStopcommand(true);
            log.info("locked by ApproveNeedLockCellController");
        }
    }
}
