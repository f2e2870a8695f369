// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

/** The rows of an analysis data set and the column index of each field. */
public class QingData {
    private List<Object[]> rows;
    private Map<String, Integer> dataindex;

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }
}
