/*
 * Checks a submission's report templates before they go for approval. Both overloads, one for each
 * submission type, pass their templates to checkRptTemps. That method records an error for each
 * template already submitted or audited, then sets the result's success flag. The return value is
 * true when the submission is blocked, the opposite of success.
 */
package kd.epm.eb.business.approveBill;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;

/**
 * The checks before reports are submitted for approval.
 */
public class CommitCheck {

    /** Report status: submitted. */
    private static final String SUBMITTED = "3";

    /** Report status: audited. */
    private static final String AUDITED = "5";

    /** True when a report of the submission was already submitted or audited; each such report is named in the result. */
    public boolean checkCommitRptTempNotValiad(ApproveBillSubMitInfo bill, OperationResult result) {
        return checkRptTemps(bill.getRptTemps(), result);
    }

    public boolean checkCommitRptTempNotValiad(ApproveBillSubMitInfoEB bill, OperationResult result) {
        return checkRptTemps(bill.getRptTemps(), result);
    }

    private static boolean checkRptTemps(Collection<ApproveBillRptTemp> rptTemps, OperationResult result) {
        // The loop does not stop at the first hit, so every blocked report is named in the result.
        boolean notValid = false;
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // Any other status passes, null included.
            if (SUBMITTED.equals(rptTemp.getStatus()) || AUDITED.equals(rptTemp.getStatus())) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                error.setTitle(ResManager.loadKDString("报表不能提交", "CommitCheck_0", "epm-eb-business"));
                // The %s is replaced by the template's name.
                error.setMessage(String.format(ResManager.loadKDString("报表【%s】已提交或已审核，无需再次提交。", "CommitCheck_1", "epm-eb-business"),
                        rptTemp.getTempName()));
                result.addErrorInfo(error);
                notValid = true;
            }
        }
        // Overwrites success: it is true when no template was blocked, even if the result held
        // earlier errors. An empty collection gives success and returns false.
        result.setSuccess(!notValid);
        return notValid;
    }
}
