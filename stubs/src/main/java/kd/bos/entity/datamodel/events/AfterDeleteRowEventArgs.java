// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
