/*
 * Keeps the selected area of the member selector in step with two sources: rows picked in the
 * member list and period variables picked in an entry grid. The shared state is a page-cache map
 * from id to a five-slot list: id, number, name, an unused null, and a type flag, "A" for list
 * members and "B" for period variables. initData seeds the map from the parameter's preselected
 * ids. The click, select-all, grid and remove handlers each rebuild or edit the map, write it back
 * with cacheSelectMember, and then call updateSelected, which turns the cached map into
 * "name(number)" items.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

/**
 * 成员选择控件的已选区域，支持成员与期间变量
 **/
public class MemberSelectedF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache {


    private MemberF7Parameter f7Parameter = null;

    /**
     * Lazy fallback that reads the parameter from the page cache, or uses a new empty parameter;
     * initialize normally sets the field before this is needed.
     */
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());

            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
        }
        return f7Parameter;
    }

    // region 初始化
    @Override
    public void initialize() {
        super.initialize();
        // Replaces whatever the lazy getter may have cached with the parameter loaded from the
        // view and page cache.
        f7Parameter = loadF7Parameter(getView(), getPageCache());
    }


    @Override
    protected void initData() {
        MemberF7Parameter _f7Param = getF7Parameter();

        // With no preselected ids, the cache is not written and the area is not refreshed.
        if (_f7Param.getSelectIds() == null || _f7Param.getSelectIds().isEmpty()) {
            return;
        }

        // 构造成员数据
        Map<String, List<String>> selectedIds = new LinkedHashMap<>(_f7Param.getSelectIds().size());
        // One filter serves both queries, because the preselected ids may mix members and period
        // variables.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", _f7Param.getSelectIds())};
        Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(_f7Param.baseEntityNumber(), "id,name,number", filters, "longnumber");
        if (members != null) {
            for (DynamicObject _member : members.values()) {
                String pk = _member.getString("id");
                String number = _member.getString("number");
                String name = _member.getString("name");
                // updateSelected reads slots 0, 1 and 2, and rowClick reads slot 4, so new entries
                // must keep this order.
                selectedIds.put(pk, Arrays.asList(pk, number, name, null, "A"));
            }
        }

        // 构造期间变量数据
        if (_f7Param.getSelectIds().size() != selectedIds.size()) {
            Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable", "id,name,number", filters, "number");
            if (vars != null) {
                for (DynamicObject _var : vars.values()) {
                    String pk = _var.getString("id");
                    String number = _var.getString("number");
                    String name = _var.getString("name");
                    selectedIds.put(pk, Arrays.asList(pk, number, name, null, "B"));
                }
            }
        }
        cacheSelectMember(getPageCache(), selectedIds);
        updateSelected();
    }
    // endregion 初始化

    // region 点击选择

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        rowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        rowClick(evt);
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        super.ListRowSelectAllEvent(event);
        BillList billList = (BillList) event.getSource();
        // getSelectRows marks every row as "A".
        Map<String, List<String>> selectedIds = getSelectRows(billList.getSelectedRows());
        cacheSelectMember(getPageCache(), selectedIds);
        updateSelected();
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);
        cacheSelectMember(getPageCache(), null);
        updateSelected();
    }

    // endregion 点击选择

    // region 选择成员

    private void rowClick(ListRowClickEvent evt) {
        MemberF7Parameter _f7Param = getF7Parameter();
        Map<String, List<String>> selectedIds = getSelectedIdsFromCache(getPageCache());
        // In single-select mode, everything, period variables included, is dropped before the
        // clicked rows are added.
        if (!_f7Param.isMultiSelect()) {
            selectedIds.clear();
        }
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            if (billList != null) {
                // 清理已选中的成员
                Set<String> removeIds = new HashSet<>(selectedIds.size());
                for (Map.Entry<String, List<String>> entry : selectedIds.entrySet()) {
                    // Only list members are cleared, so grid-picked variables survive. For
                    // example, cache {m1:A, v1:B} with the list now showing m2 selected gives {v1,
                    // m2}.
                    if ("A".equals(entry.getValue().get(4))) {
                        removeIds.add(entry.getKey());
                    }
                }
                for (String removeId : removeIds) {
                    selectedIds.remove(removeId);
                }
                // 添加当前选择的行
                selectedIds.putAll(getSelectRows(evt.getListSelectedRowCollection()));
            }
        }
        cacheSelectMember(getPageCache(), selectedIds);
        updateSelected();
    }

    /**
     * Null or empty rows give an empty map; callers only read from it or pass it to putAll or to
     * cacheSelectMember.
     */
    private Map<String, List<String>> getSelectRows(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> selectedIds = Maps.newLinkedHashMapWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
            // The primary key is turned into a string so it matches the string ids that initData
            // stores as keys.
            String pk = IDUtils.toString(row.getPrimaryKeyValue());
            String number = row.getNumber();
            String name = row.getName();
            selectedIds.put(pk, Arrays.asList(pk, number, name, null, "A"));
        }
        return selectedIds;
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        MemberF7Parameter _f7Param = getF7Parameter();
        Map<String, List<String>> selectedIds = getSelectedIdsFromCache(getPageCache());

        if (!_f7Param.isMultiSelect()) {
            selectedIds.clear();
        }


        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (entryGrid != null) {
            DynamicObjectCollection vars = getModel().getEntryEntity("entryentity");
            if (vars != null) {
                // Old rows minus new rows leaves only the rows that were deselected. For old {0,1}
                // and new {1,2}, row 0's variable is removed, then rows 1 and 2 are put.
                Set<Integer> newSel = new HashSet<>(evt.getNewRows());
                Set<Integer> oldSel = new HashSet<>(evt.getOldRows());
                oldSel.removeAll(newSel);
                for (int rowIndex : oldSel) {
                    DynamicObject var = vars.get(rowIndex);
                    if (var != null) {
                        selectedIds.remove(var.getString("var_id"));
                    }
                }
                // Every currently selected row is put again; an entry with the same var_id is
                // overwritten, not duplicated.
                for (int rowIndex : evt.getNewRows()) {
                    DynamicObject var = vars.get(rowIndex);
                    if (var != null) {
                        String id = var.getString("var_id");
                        String number = var.getString("var_number");
                        String name = var.getString("var_name");
                        selectedIds.put(id, Arrays.asList(id, number, name, null, "B"));
                    }
                }
            }
        }
        cacheSelectMember(getPageCache(), selectedIds);
        updateSelected();
    }
    // endregion 选择成员

    // region 删除

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        Object _param = evt.getParam();
        // A null parameter means remove everything: the cached selection and the list and grid
        // selections are all cleared.
        if (_param == null) {
            cacheSelectMember(getPageCache(), null);
            removeSelectRowState(null, null);
        } else {
            Map<String, List<String>> selectedIds = getSelectedIdsFromCache(getPageCache());
            String removeId = _param.toString();
            selectedIds.remove(removeId);
            cacheSelectMember(getPageCache(), selectedIds);
            removeSelectRowState(removeId, selectedIds.keySet());
        }
    }


    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        MemberF7Parameter f7Param = getF7Parameter();
        BillList list;
        // The plugin works with whichever list control the parameter's view flag chooses,
        // viewmembers or billlistap.
        if (f7Param.isView()) {
            list = (BillList) getControl("viewmembers");
        } else {
            list = (BillList) getControl("billlistap");
        }
        if (rowId == null) {
            list.clearSelection();
        } else {
            list.restoreSelection(rowId);
            new ListCache(getPageCache()).savePageCache();
        }

        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.clearEntryState();
            // After a remove-all, or when nothing is left selected, the grid stays cleared;
            // otherwise the surviving variable rows are selected again.
            if (rowId != null && selectIds != null && !selectIds.isEmpty()) {
                // The array is sized for every remaining id, but only grid rows whose var_id
                // matches are filled. For example, {m1, v2} with v2 at row 3 gives [3, 0], which
                // is then trimmed to [3].
                int selRows[] = new int[selectIds.size()];
                DynamicObjectCollection vars = getModel().getEntryEntity("entryentity");
                int index = 0;
                for (int i = 0, in = vars.size(); i < in; i++) {
                    if (selectIds.contains(vars.get(i).getString("var_id"))) {
                        selRows[index++] = i;
                    }
                }
                // 只选中实际匹配到的变量行
                entryGrid.selectRows(Arrays.copyOf(selRows, index), 0);
            }
        }
    }


    // endregion 删除

    /**
     * 更新已选区域
     */
    protected void updateSelected() {
        // Each cached entry becomes one item whose value is the id and whose text is name followed
        // by number in brackets, such as "Sales(S01)".
        F7SelectedList selectedF7 = (F7SelectedList) getControl("rightselect");
        Map<String, List<String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (List<String> member : selectedMembers.values()) {
            valueTextItems.add(new ValueTextItem(member.get(0), member.get(2) + "(" + member.get(1) + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }
}
