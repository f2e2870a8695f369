package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * The columns of a bill, or of one of its entries (groupKey = the entry's key), in sheet order,
 * with the entries' groups below it. A group not kept in the database (noDb) is filled by an
 * export handler.
 */
public class BillColGroup {

    private final String groupKey;
    private String title;
    private boolean noDb;
    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>();
    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>();

    public BillColGroup(String groupKey, String title) {
        this.groupKey = groupKey;
        this.title = title;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNoDb() {
        return noDb;
    }

    public void setNoDb(boolean noDb) {
        this.noDb = noDb;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }
}
