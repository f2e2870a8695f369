/*
 * Carries the settings of one report export as a serializable value. The constructor fixes what is
 * exported and for which template, organization, process and model. Data unit, open-report mode
 * and the member display flags are filled in afterwards through setters. Empty rows and columns
 * are shown unless a caller turns them off, while every other flag starts false and dataUnit
 * starts null.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * One report to export: the template, organization and process it is opened for, its page
 * members, file and sheet names, what is exported and how members are shown.
 */
public class ReportExportDataRequest implements Serializable {

    /**
     * A fixed serialization id; changing it makes requests serialized with the old id unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The final fields have no setters and keep whatever the constructor received, nulls included;
     * no argument is checked.
     */
    private final Long templateId;
    private final Long entityId;
    private final Long entityViewId;
    private final Long reportProcessId;
    private final Long processId;
    private final ProcessTypeEnum processType;
    private final Long modelId;
    private final boolean divideCell;
    private final boolean includePageDim;
    /**
     * Held by reference: the constructor does not copy the map, so later changes made by the
     * caller are seen here and through getDefaultDimMemberMap.
     */
    private final Map<String, String> defaultDimMemberMap;
    private final String fileName;
    private final String sheetName;
    /**
     * The export type and the exportData flag are separate constructor inputs and are stored
     * independently of each other.
     */
    private final ReportExportTypeEnum exportTypeEnum;
    private final boolean exportData;
    /**
     * From here on the fields are mutable options, so a request can still change after it is
     * built.
     */
    private String dataUnit;
    private boolean openReport;
    /**
     * The display flags are independent booleans and nothing here makes them exclusive, so code
     * that reads the request decides which one applies when several are true.
     */
    private boolean showDimName;
    private boolean showDimNumber;
    private boolean showDimNameNumber;
    private boolean showDimSimNameNumber;
    private boolean showSimName;
    /**
     * Empty rows and columns default to shown, so an export that never calls the setters keeps
     * them.
     */
    private boolean showEmptyRow = true;
    private boolean showEmptyCol = true;

    /**
     * Only stores its arguments; the Long ids may be null and come back unchanged from the
     * getters.
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long reportProcessId, Long processId,
                                   ProcessTypeEnum processType, Long modelId, boolean divideCell, boolean includePageDim,
                                   Map<String, String> defaultDimMemberMap, String fileName, String sheetName,
                                   ReportExportTypeEnum exportTypeEnum, boolean exportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.reportProcessId = reportProcessId;
        this.processId = processId;
        this.processType = processType;
        this.modelId = modelId;
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.exportData = exportData;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getProcessId() {
        return processId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Returns the primitive flag, so unlike the id getters it never yields null.
     */
    public boolean getDivideCell() {
        return divideCell;
    }

    public boolean getIncludePageDim() {
        return includePageDim;
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public boolean isExportData() {
        return exportData;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public boolean isOpenReport() {
        return openReport;
    }

    public void setOpenReport(boolean openReport) {
        this.openReport = openReport;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    public boolean isShowDimNumber() {
        return showDimNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        this.showDimNumber = showDimNumber;
    }

    public boolean isShowDimNameNumber() {
        return showDimNameNumber;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        this.showDimNameNumber = showDimNameNumber;
    }

    public boolean isShowDimSimNameNumber() {
        return showDimSimNameNumber;
    }

    public void setShowDimSimNameNumber(boolean showDimSimNameNumber) {
        this.showDimSimNameNumber = showDimSimNameNumber;
    }

    public boolean isShowSimName() {
        return showSimName;
    }

    public void setShowSimName(boolean showSimName) {
        this.showSimName = showSimName;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return showEmptyCol;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        this.showEmptyCol = showEmptyCol;
    }
}
