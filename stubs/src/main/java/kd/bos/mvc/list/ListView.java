// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.list;

import kd.bos.form.FormConfig;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

/**
 * A list page: the rows of an entity in its list control, billlistap. The list plug-ins hear of
 * the list's events; the rows are read once the page's data is bound.
 */
public class ListView extends FormView {
    public static final String BILL_LIST_KEY = "billlistap";

    public ListView(ListShowParameter parameter, FormConfig config) {
        super(parameter, config);
        config.getControlTypes().putIfAbsent(BILL_LIST_KEY, "BillList");
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST_KEY);
    }

    @Override
    protected void afterBind() {
        super.afterBind();
        BillList list = getBillList();
        list.setup(getBillFormId(), config.getListColumns(), ((ListShowParameter) parameter).getListFilterParameter().getQFilters());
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
        list.refresh();
    }
}
