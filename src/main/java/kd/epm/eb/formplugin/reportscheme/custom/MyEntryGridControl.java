package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The report list of the report-preparation page: an entry grid shown page by page, whose rows
 * are the report processes of the list kept under its cache id (DataSetHelper).
 */
public class MyEntryGridControl extends EntryGrid {

    private static final String PROCESS_FIELDS = "id, entity, template, status, submituser, modifier, modifydate, period, version, datatype";

    private boolean splitPage;

    private String cacheId;

    private DynamicObject schemeObj;

    private int pageRowCount;

    private int totalRowCount;

    private int startIndex;

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    /** Removes every row of the grid's entry. */
    public void deleteEntryData() {
        getModel().deleteEntryData(getEntryKey());
    }

    /** The rows on this page, the rows of the whole list, and the index of the page's first row. */
    public void setEntryPageInfo(int pageRowCount, int totalRowCount, int startIndex) {
        this.pageRowCount = pageRowCount;
        this.totalRowCount = totalRowCount;
        this.startIndex = startIndex;
    }

    public int getPageRowCount() {
        return pageRowCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /** The report processes of the ids, by id. */
    public Map<Object, DynamicObject> getReportProcessDynamicList(Set<Long> reportProcessIds) {
        return BusinessDataServiceHelper.loadFromCache("eb_reportprocess", PROCESS_FIELDS,
                new QFilter[]{new QFilter("id", "in", reportProcessIds)});
    }

    /** Fills a row of the page from its report process; the row's scheme is the page's. */
    public void renderEntryByPage(DynamicObject processObj, int row) {
        getModel().setValue("process", processObj, row);
        getModel().setValue("scheme", getModel().getValue("schemecondition"), row);
        getModel().setValue("entity", processObj.get("entity"), row);
        getModel().setValue("template", processObj.get("template"), row);
        getModel().setValue("status", processObj.get("status"), row);
        getModel().setValue("submituser", processObj.get("submituser"), row);
    }

    /** Selects the row, when the page has one. */
    public void selectRow(int row) {
        if (row < getModel().getEntryRowCount(getEntryKey())) {
            selectRows(row);
        }
    }
}
