// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

/** Opens a list of an entity (billFormId), for lookup (F7) or as a list page. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showApproved;
    private boolean showUsed;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowTitle(Boolean showTitle) {
        super.setShowTitle(Boolean.TRUE.equals(showTitle));
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The rows shown as already selected when the list opens. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setSelectedRow(Object pk) {
        listSelectedRowCollection.clear();
        listSelectedRowCollection.add(new ListSelectedRow(pk));
    }

    public void setSelectedRows(Object[] pks) {
        listSelectedRowCollection.clear();
        for (Object pk : pks) {
            listSelectedRowCollection.add(new ListSelectedRow(pk));
        }
    }
}
