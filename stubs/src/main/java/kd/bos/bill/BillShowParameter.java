// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form on one data entity (pkId), in a bill status. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public int getBillStatusValue() {
        return billStatus.getValue();
    }
}
