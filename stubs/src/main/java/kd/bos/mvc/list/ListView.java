// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * A list page: the rows of an entity in its list control, billlistap. The list plug-ins hear of
 * the list's events and of its toolbar's (toolbarap) items; the rows are read once the page's
 * data is bound.
 */
public class ListView extends FormView {
    public static final String BILL_LIST_KEY = "billlistap";
    public static final String TOOLBAR_KEY = "toolbarap";

    public ListView(ListShowParameter parameter, FormConfig config) {
        super(parameter, config);
        config.getControlTypes().putIfAbsent(BILL_LIST_KEY, "BillList");
        config.getControlTypes().putIfAbsent(TOOLBAR_KEY, "Control");
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST_KEY);
    }

    /** A lookup list returns the selected rows to the page that opened it, and closes. */
    public void returnSelection() {
        returnDataToParent(getBillList().getSelectedRows());
        close();
    }

    /**
     * The list's operations: new and modify open the bill (the list plug-ins' beforeShowBill may
     * change or cancel that), delete removes the selected rows, refresh reads the rows again.
     */
    @Override
    protected OperationResult doOperation(FormOperate operate) {
        BillList list = getBillList();
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        switch (operate.getType()) {
            case "new":
                showBill(null, OperationStatus.ADDNEW);
                break;
            case "modify":
            case "view":
                if (pks.length > 0) {
                    showBill(pks[0], "view".equals(operate.getType()) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                break;
            case "delete":
                DeleteServiceHelper.delete(list.getEntityType(), pks);
                list.clearSelection();
                list.refresh();
                break;
            case "refresh":
                list.refresh();
                break;
            default:
                return super.doOperation(operate);
        }
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(Arrays.asList(pks));
        result.setSuccess(true);
        return result;
    }

    /**
     * The user searches with the list's filter container: the main orgs chosen and the values of
     * its common filter (field = value). The list plug-ins hear of the search, then the list reads
     * its rows with those values.
     */
    public void filterContainerSearch(List<Long> mainOrgIds, Map<String, Object> commonValues) {
        BillList list = getBillList();
        list.getCommonFilters().clear();
        commonValues.forEach((field, value) -> list.getCommonFilters().add(new QFilter(field, "=", value)));
        FilterParameter filter = new FilterParameter();
        filter.getQFilters().addAll(list.getCommonFilters());
        SearchClickEvent search = new SearchClickEvent(this, filter, new ArrayList<>());
        search.getSelectMainOrgIds().addAll(mainOrgIds);
        for (IFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(new FilterContainerSearchClickArgs(this, search));
            }
        }
        list.refresh();
    }

    /** A click on a hyperlink of the list: the list plug-ins hear of it first, then the bill of the row opens. */
    public void billListHyperLinkClick(String fieldName, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, new HyperLinkClickEvent(getBillList(), fieldName, row));
        for (IFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        getBillList().hyperLinkClick(fieldName, row);
        if (!args.isCancel() && row >= 0 && row < getBillList().getRows().size()) {
            showBill(getBillList().getRows().get(row).getPkValue(), OperationStatus.EDIT);
        }
    }

    private void showBill(Object pk, OperationStatus status) {
        // a base-data list opens its form with the base-data show parameter
        BillShowParameter parameter = "base".equals(FormMetadataCache.getFormConfig(getBillFormId()).getFormType())
                ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.setBillStatus(status == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
                : status == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.VIEW);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        for (IFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(event);
            }
        }
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    /** The list control knows its entity, columns and filters from the start. */
    @Override
    protected Control newControl(String key) {
        Control control = super.newControl(key);
        if (BILL_LIST_KEY.equals(key) && control instanceof BillList) {
            ((BillList) control).setup(getBillFormId(), config.getListColumns(), ((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        return control;
    }

    /** The list plug-ins hear of the list's events and of its toolbar's items. */
    @Override
    protected void listen(Control control) {
        if (TOOLBAR_KEY.equals(control.getKey())) {
            // the list's toolbar items reach the list plug-ins
            for (IFormPlugin plugin : plugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    control.addItemClickListener((AbstractListPlugin) plugin);
                }
            }
        }
        if (!BILL_LIST_KEY.equals(control.getKey()) || !(control instanceof BillList)) {
            return;
        }
        BillList list = (BillList) control;
        for (IFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
                list.addCreateListColumnsListener(listPlugin::beforeCreateListColumns);
                list.addSetFilterListener(listPlugin::setFilter);
                list.addCreateListDataProviderListener(listPlugin::beforeCreateListDataProvider);
                list.addBeforePackageDataListener(listPlugin::beforePackageData);
                list.addPackageDataListener(listPlugin::packageData);
                list.addListRowClickListener(new ListRowClickListener() {
                    @Override
                    public void listRowClick(ListRowClickEvent evt) {
                        listPlugin.listRowClick(evt);
                    }
                });
            }
        }
    }

    @Override
    protected void afterBind() {
        super.afterBind();
        getBillList().refresh();
    }
}
