// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of a mobile table: its index and a value per field. */
public class MobTableRowData {
    private final int rowIndex;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MobTableRowData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setValue(String fieldKey, Object value) {
        values.put(fieldKey, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return rowIndex + " " + values;
    }
}
