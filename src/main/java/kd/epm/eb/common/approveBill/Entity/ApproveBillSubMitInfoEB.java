/*
 * The same request shape as ApproveBillSubMitInfo, a button key, process type and report list, but
 * with ApproveBillSubMitDimEB ids for its dimensions. ApproveBillCommon.getOrgMember takes only
 * the other type, so this one's organisation has to be read from getSubmitDims().getOrgId(), after
 * checking submitDims for null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Collection;

public class ApproveBillSubMitInfoEB implements Serializable {

    private String btnKey;
    private int rptProcessType;
    private Collection<ApproveBillRptTemp> rptTemps;
    private ApproveBillSubMitDimEB submitDims;

    public String getBtnKey() {
        return btnKey;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public int getRptProcessType() {
        return rptProcessType;
    }

    public void setRptProcessType(int rptProcessType) {
        this.rptProcessType = rptProcessType;
    }

    public Collection<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public ApproveBillSubMitDimEB getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDimEB submitDims) {
        this.submitDims = submitDims;
    }
}
