// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

/**
 * The list of an entity's rows. A refresh asks the listeners for columns, filters and a data
 * provider, reads the rows from the store and records them for the runner.
 */
public class BillList extends AbstractGrid {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<String> columns = new ArrayList<>();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final List<QFilter> commonFilters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private String billFormId;
    private String orderBy;
    private QFilter filter;
    private boolean clearSelection;
    private boolean multi = true;

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * The entity whose rows the list shows, its list columns and the filters it opened with; a list
     * whose metadata names no columns shows the number and name of its rows, as a base-data list does.
     */
    public void setup(String billFormId, List<String> columnKeys, List<QFilter> filters) {
        this.billFormId = billFormId;
        columns.clear();
        columns.addAll(columnKeys.isEmpty() ? Arrays.asList("number", "name") : columnKeys);
        if (filters != null) {
            queryFilterParameter.getQFilters().addAll(filters);
        }
    }

    public void setEntityId(String entityId) {
        this.billFormId = entityId;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Rows shown as selected before the user picks any. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        rowDoubleClickListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearSelectionListeners.add(listener);
    }

    /** The values of the common filter of the list's filter container, from its last search. */
    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    /** The filter the list applies beside those it opened with; a later one replaces it. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** The list's own filters: those it opened with and those its page added. */
    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** The rows read by the last refresh. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void clearSelection() {
        selectedRows.clear();
        for (ClearSelectionListener listener : new ArrayList<>(clearSelectionListeners)) {
            listener.clearSelection(new EventObject(this));
        }
    }

    /** The plug-in restores the row's selection state: the row with the given primary key is no longer ticked; no user event. */
    public void restoreSelection(String pk) {
        selectedRows.removeIf(row -> String.valueOf(row.getPrimaryKeyValue()).equals(pk));
        record("selected " + selectedRows);
    }

    /** The plug-in selects the row at this index; no user event is fired. */
    public void selectRows(Integer row) {
        if (row != null && row >= 0 && row < rows.size()) {
            selectRowsByPk(rows.get(row).getPkValue());
        }
    }

    /** The plug-in selects the rows with these primary keys; no user event is fired. */
    public void selectRowsByPk(Object... pks) {
        selectedRows.clear();
        for (Object pk : multi ? pks : Arrays.copyOf(pks, Math.min(1, pks.length))) {
            ListSelectedRow selected = new ListSelectedRow(pk);
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    if (row.containsProperty("number")) {
                        selected.setNumber(row.getString("number"));
                    }
                    if (row.containsProperty("name")) {
                        selected.setName(row.getString("name"));
                    }
                }
            }
            selectedRows.add(selected);
        }
        record("selected " + selectedRows);
    }

    /** The user selects the rows with these primary keys; the row click listeners hear of it. */
    public void userSelectRowsByPk(Object... pks) {
        selectRowsByPk(pks);
        ListRowClickEvent event = new ListRowClickEvent(this, getCurrentSelectedRowInfo(), selectedRows);
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(event);
        }
        if (selectedRows.size() == rows.size() && !rows.isEmpty()) {
            for (ListRowSelectAllListener listener : new ArrayList<>(selectAllListeners)) {
                listener.listRowSelectAll(new ListRowSelectAllEvent(this));
            }
        }
    }

    public void refreshData() {
        refresh();
    }

    /** Reads the rows again: columns, filters and data provider from the listeners, rows from the store. */
    public void refresh() {
        List<IListColumn> listColumns = new ArrayList<>();
        for (String column : columns) {
            ListColumn listColumn = new ListColumn();
            listColumn.setKey(column);
            listColumn.setListFieldKey(column);
            listColumns.add(listColumn);
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (CreateListColumnsListener listener : new ArrayList<>(columnsListeners)) {
            listener.createListColumns(columnsArgs);
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>(queryFilterParameter.getQFilters()));
        filterEvent.getQFilters().addAll(commonFilters);
        if (filter != null) {
            filterEvent.getQFilters().add(filter);
        }
        filterEvent.setOrderBy(orderBy);
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(filterEvent);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener listener : new ArrayList<>(providerListeners)) {
            listener.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityName(billFormId);
        provider.setOrderBy(filterEvent.getOrderBy());
        for (IListColumn column : listColumns) {
            if (column.getListFieldKey() != null) {
                provider.getListFields().add(new ListField(column.getListFieldKey()));
            }
        }
        provider.getQFilters().addAll(filterEvent.getQFilters());
        provider.getQFilters().addAll(filterEvent.getCustomQFilters());
        if (filterEvent.getMainOrgQFilter() != null) {
            provider.getQFilters().add(filterEvent.getMainOrgQFilter());
        }
        rows = provider.getData(0, Integer.MAX_VALUE);
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(new ListModel(billFormId), rows);
        for (BeforePackageDataListener listener : new ArrayList<>(beforePackageDataListeners)) {
            listener.beforePackageData(packageEvent);
        }
        for (DynamicObject row : rows) {
            for (PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
                listener.packageData(new PackageDataEvent(this, row));
            }
        }
        if (clearSelection) {
            selectedRows.clear();
        }
        StringBuilder text = new StringBuilder(rows.size() + " row(s)");
        for (DynamicObject row : rows) {
            text.append("\n    ").append(row.getValues());
        }
        record(text.toString());
    }
}
