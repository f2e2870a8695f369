// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A page's data model: one data entity of the form's entity. A field that stands in an entry grid
 * of the form metadata is read and written on the entry's rows; each change is told to the page's
 * plug-ins (propertyChanged) unless the model is initialising.
 */
public class FormDataModel implements IDataModel {
    private final FormView view;
    private final String entityName;
    private final FormConfig config;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(FormView view, String entityName, FormConfig config) {
        this.view = view;
        this.entityName = entityName;
        this.config = config;
    }

    /** A new data entity of the form's entity; its primary key is 0 until it is saved. */
    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        if (dataEntity.get("id") == null) {
            dataEntity.set("id", 0L);
        }
    }

    /** The stored data entity with the given primary key, or a new one if there is none. */
    public void loadData(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityName);
        if (dataEntity == null) {
            createNewData();
        }
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? dataEntity.getDynamicObjectType() : getEntryEntity(entry).getDynamicObjectType();
        DynamicProperty property = type == null ? null : type.getProperty(key);
        return property != null ? property : new DynamicProperty(key, Object.class, null);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? unsetAsHost(key, dataEntity.get(key)) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return unsetAsHost(key, dataEntity.get(key));
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? unsetAsHost(key, rows.get(row).get(key)) : null;
    }

    /** An unset field reads as the host gives it by its type in the form metadata: a text field "", a check box false, a decimal 0. */
    private Object unsetAsHost(String key, Object value) {
        String type = value == null ? config.getControlTypes().get(key) : null;
        if ("CheckBoxEdit".equals(type) || "DecimalEdit".equals(type)) {
            return "CheckBoxEdit".equals(type) ? Boolean.FALSE : BigDecimal.ZERO;
        }
        return "TextEdit".equals(type) || "LargeTextEdit".equals(type) ? "" : value;
    }

    /** A value set holds its field's type in the form metadata, as on the host: an integer, a decimal, a combo's text, a check box's boolean. */
    private Object typedAsHost(String key, Object value) {
        String type = value == null ? null : config.getControlTypes().get(key);
        DynamicObject typed = new DynamicObject();
        typed.set(key, value);
        switch (type == null ? "" : type) {
            case "IntegerEdit":
                return typed.getInt(key);
            case "DecimalEdit":
                return typed.getBigDecimal(key);
            case "ComboEdit":
                return typed.getString(key);
            case "CheckBoxEdit":
                return typed.getBoolean(key);
            default:
                return value;
        }
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = dataEntity;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        if (value instanceof CharSequence && !(value instanceof String)) {
            // a text field holds the text (a plug-in may set a StringBuilder)
            value = value.toString();
        }
        value = typedAsHost(key, value);
        Object old = target.get(key);
        if (sameValue(old, value)) {
            return;
        }
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(key);
        if (property instanceof MulBasedataProp && !isMulBasedataRows(value)) {
            value = toMulBasedataRows((MulBasedataProp) property, target, value == null ? new Object[0] : value);
        }
        target.set(key, value);
        // a reference set by id holds the referenced data entity from now on
        Object held = target.get(key);
        dataChanged = true;
        view.recordAction(key + (entry == null ? "" : "[" + row + "]") + " = " + value);
        if (initLevel == 0) {
            ChangeData change = new ChangeData(target, entry == null ? 0 : row, old, held);
            PropertyChangedArgs args = new PropertyChangedArgs(this, getProperty(key), new ChangeData[] {change});
            for (IFormPlugin plugin : view.plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /**
     * Whether a field holding old already holds value: an equal value, or the id of the row it
     * refers to. A data entity handed in is a change unless it is the one the field holds.
     */
    private static boolean sameValue(Object old, Object value) {
        if (value instanceof DynamicObject) {
            return old == value;
        }
        Object a = old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old;
        Object b = value;
        if (a == null || b == null || a instanceof Collection || b instanceof Collection) {
            return a == b;
        }
        // numbers by value; a reference's id given as text is that id (the host converts it to the id's type)
        return a.equals(b) || (a instanceof Number && b instanceof Number || old instanceof DynamicObject) && a.toString().equals(b.toString());
    }

    /** Whether the value is already a multi-select reference's rows (each with fbasedataid). */
    private static boolean isMulBasedataRows(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return false;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            if (!row.hasValue("fbasedataid")) {
                return false;
            }
        }
        return true;
    }

    /** A multi-select reference holds one row a picked item (none when cleared), each with the item under fbasedataid. */
    private static DynamicObjectCollection toMulBasedataRows(MulBasedataProp property, DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), owner);
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }

    /** The entry rows of the given entry; an entry that the entity metadata does not name is made here. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        Object rows = dataEntity.get(entryKey);
        if (!(rows instanceof DynamicObjectCollection)) {
            rows = new DynamicObjectCollection(new DynamicObjectType(entryKey), dataEntity);
            dataEntity.set(entryKey, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    /** The row the user is on, as when the user clicks a row of the grid. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    /** A new last row holding the values of the given row. */
    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        beginInit();
        int index;
        try {
            index = insertRow(entryKey, getEntryRowCount(entryKey));
            DynamicObject row = getEntryEntity(entryKey).get(index);
            rowData.getValues().forEach(row::set);
        } finally {
            endInit();
        }
        fireAfterAddRow(entryKey, new int[] {index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        beginInit();
        try {
            for (int i = 0; i < count; i++) {
                rows[i] = insertRow(entryKey, getEntryRowCount(entryKey));
            }
        } finally {
            endInit();
        }
        fireAfterAddRow(entryKey, rows);
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        int index = insertRow(entryKey, row);
        fireAfterAddRow(entryKey, new int[] {index});
        return index;
    }

    private int insertRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, newRow);
        newRow.setParent(dataEntity);
        currentRows.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    private void fireAfterAddRow(String entryKey, int[] indexes) {
        if (initLevel > 0) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey), added);
        for (IFormPlugin plugin : view.plugins()) {
            plugin.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryProp(entryKey), new int[] {row});
            for (IFormPlugin plugin : view.plugins()) {
                plugin.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        rows.remove(row);
        dataChanged = true;
        if (initLevel == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryProp(entryKey), new int[] {row});
            for (IFormPlugin plugin : view.plugins()) {
                plugin.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void updateCache() {
        // the model lives in memory: there is no page cache to write back to
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the model lives in memory: there is no page cache to write back to
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    private String entryOf(String key) {
        for (Map.Entry<String, List<String>> entry : config.getEntryFields().entrySet()) {
            if (entry.getValue().contains(key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(entryKey);
        return property instanceof EntryProp ? (EntryProp) property : new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType());
    }
}
