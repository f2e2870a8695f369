package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The base data of a bill's entry rows: for each row, column key to the base data the cell holds. */
public class ApplyBillEntityData implements Serializable {

    private final List<Map<String, EntityCellBaseData>> rows = new ArrayList<>(16);

    public void setCellBaseData(int rowIndex, String key, EntityCellBaseData data) {
        while (rows.size() <= rowIndex) {
            rows.add(new HashMap<>(16));
        }
        rows.get(rowIndex).put(key, data);
    }

    /** The cell's base data, or null when the row or the cell holds none. */
    public EntityCellBaseData getCellBaseData(int rowIndex, String key) {
        return rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }
}
