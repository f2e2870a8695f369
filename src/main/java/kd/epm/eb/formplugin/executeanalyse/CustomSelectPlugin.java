/*
 * afterCreateNewData reads the CustomShowParam once and writes one grid row per item, storing the
 * group key beside each value. click later reads those cells back from the selected rows, so the
 * row columns are the only state shared between the two steps.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomShowParam;

/**
 * The custom select page (eb_customselect, opened through CustomSelectUtil): one row per choice of
 * each select group of its CustomShowParam; OK returns "group key -> values of the chosen rows".
 */
public class CustomSelectPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered here, and click does not check the source key, so every click
        // this plugin receives is treated as OK.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CustomShowParam param = SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam(CustomSelectUtil.PARAM_KEY));
        for (CustomSelectGroup group : param.getSelectGroups()) {
            for (CustomSelectItem item : group.getCustomSelectItems()) {
                int row = this.getModel().createNewEntryRow(ENTRY);
                this.getModel().setValue("groupkey", group.getKey(), row);
                this.getModel().setValue("groupname", group.getName(), row);
                this.getModel().setValue("itemvalue", item.getValue(), row);
                this.getModel().setValue("itemname", item.getName(), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        HashMap<String, List<String>> selected = new HashMap<>(16);
        // With no rows selected the map is empty. Rows are grouped by their stored group key:
        // selecting (g1,a), (g1,b) and (g2,c) returns {g1:[a,b], g2:[c]}, and a repeated value
        // would be kept twice.
        for (int row : ((EntryGrid) this.getControl(ENTRY)).getSelectRows()) {
            selected.computeIfAbsent((String) this.getModel().getValue("groupkey", row), k -> new ArrayList<>(16))
                    .add((String) this.getModel().getValue("itemvalue", row));
        }
        // The data is handed back before the view closes, so the parent's close callback receives
        // it.
        this.getView().returnDataToParent(selected);
        this.getView().close();
    }
}
