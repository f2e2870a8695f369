// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private final List<RowDataEntity> rows;
    private final int startIndex;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, int startIndex) {
        super(source);
        this.rows = rows;
        this.startIndex = startIndex;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
