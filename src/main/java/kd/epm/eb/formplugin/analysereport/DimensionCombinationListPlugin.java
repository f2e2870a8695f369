/*
 * Opens the clicked list row's dimension combination in a modal edit form instead of the default
 * hyperlink action. It passes the row's primary key, edit status and an f7 flag, which makes the
 * edit form lock its account field.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class DimensionCombinationListPlugin extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default link handling is always cancelled; a row without a focused primary key opens
        // nothing.
        args.setCancel(true);
        Object focusRowPkId = ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        if (focusRowPkId == null) {
            return;
        }
        String formId = "eb_dimensioncombination";
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", formId);
        openParameter.put("pkId", focusRowPkId.toString());
        openParameter.put("Status", String.valueOf(OperationStatus.EDIT.getValue()));
        openParameter.put("f7", "1");
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
}
