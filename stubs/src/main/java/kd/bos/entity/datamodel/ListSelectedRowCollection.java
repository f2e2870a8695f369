// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows the user selected in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
    private boolean clearFlag;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }
}
