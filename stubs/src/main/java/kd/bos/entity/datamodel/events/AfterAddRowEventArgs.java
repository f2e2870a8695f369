// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
