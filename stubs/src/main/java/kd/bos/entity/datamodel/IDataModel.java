// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** A page's data: one data entity of the form's entity, with its fields and entry rows. */
public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
