/*
 * Extends DynamicReportProcess with a workbook, file name, sheet name and a refresh flag. When no
 * container is passed in, it builds a POISpreadContainer lazily from these values. When the flag
 * is false, it skips the parent's cell-data refresh.
 */
package kd.epm.eb.formplugin.report.excel;

import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A dynamic report written into a workbook (export, import): the sheet is laid out as on the
 * page, and the values are queried only when asked to.
 */
public class POIDynamicReportProcess extends DynamicReportProcess {

    /**
     * This is read when the container is built, so setWorkbook must be called before the first
     * getspreadContainer call to take effect.
     */
    private XSSFWorkbook workbook = null;

    private String fileName = null;

    private String sheetName = null;

    /**
     * Both constructors overwrite this default.
     */
    private boolean isRefreshData = true;

    public POIDynamicReportProcess(String fileName, String sheetName, boolean isRefreshData) {
        super();
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.isRefreshData = isRefreshData;
    }

    /**
     * A container passed in here is returned as-is by getspreadContainer, and fileName stays null.
     */
    public POIDynamicReportProcess(ISpreadContainer spreadContainer, String sheetName, boolean isRefreshData) {
        super();
        this.spreadContainer = spreadContainer;
        this.sheetName = sheetName;
        this.isRefreshData = isRefreshData;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getSheetName() {
        return sheetName;
    }

    /** Values are queried only when data is exported. */
    @Override
    protected void refreshCellData(boolean needPageLock, OlapQuerySync.ViewArea viewArea, boolean querylastdata) {
        // When the flag is false the call does nothing, so the sheet keeps its layout without any
        // queried values.
        if (this.isRefreshData) {
            super.refreshCellData(needPageLock, viewArea, querylastdata);
        }
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // The container is built once and cached, so a later setWorkbook does not reach it.
        if (this.spreadContainer == null) {
            this.spreadContainer = new POISpreadContainer(workbook, fileName, sheetName);
        }
        return this.spreadContainer;
    }
}
