/*
 * Holds one listed report as two parts: a base part of ids, names and numbers for the model,
 * template, process and org, and an other part with the report status and the submitting org and
 * user. Both parts are nested static beans with plain getters and setters and no checks. The outer
 * object only links them, and either part is null until its setter is called. Nothing here ties
 * one field to another, so keeping related values consistent is up to the code that fills them.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

/**
 * A report of a scheme the Excel add-in lists: its template and process, and its state.
 */
public class ExcelReportList {

    /**
     * Not created by default: getBaseInfo returns null on a fresh object, so readers must test it
     * before reaching into it.
     */
    private ExcelReportBaseInfo baseInfo;
    /**
     * The same rule as baseInfo applies: it is null until setOtherInfo is called.
     */
    private ExcelReportOtherInfo otherInfo;

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public ExcelReportOtherInfo getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(ExcelReportOtherInfo otherInfo) {
        this.otherInfo = otherInfo;
    }

    /** The template and process of the report. */
    public static class ExcelReportBaseInfo {

        private Long modelId;
        private Long templateId;
        private String templateName;
        private String templateNumber;
        /**
         * The template type is kept three ways, as a Long id here and as the name and number
         * below. Setting one does not update the others, so all three must be filled together to
         * stay in step.
         */
        private Long templateType;
        private String templateTypeName;
        private String templateTypeNumber;
        /**
         * Every id field is a boxed Long, so a missing id is null rather than 0.
         */
        private Long parentId;
        private Long processId;
        private Long taskProcessId;
        private Long orgId;
        private Long orgViewId;
        /**
         * processType and reportType are free strings with no enum or check, so any value a caller
         * sets is kept as it is.
         */
        private String processType;
        private String reportType;
        /**
         * Integer, so an unset value is null, and no range is enforced.
         */
        private Integer dataUnit;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public String getTemplateNumber() {
            return templateNumber;
        }

        public void setTemplateNumber(String templateNumber) {
            this.templateNumber = templateNumber;
        }

        public Long getTemplateType() {
            return templateType;
        }

        public void setTemplateType(Long templateType) {
            this.templateType = templateType;
        }

        public String getTemplateTypeName() {
            return templateTypeName;
        }

        public void setTemplateTypeName(String templateTypeName) {
            this.templateTypeName = templateTypeName;
        }

        public String getTemplateTypeNumber() {
            return templateTypeNumber;
        }

        public void setTemplateTypeNumber(String templateTypeNumber) {
            this.templateTypeNumber = templateTypeNumber;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public Long getProcessId() {
            return processId;
        }

        public void setProcessId(Long processId) {
            this.processId = processId;
        }

        public Long getTaskProcessId() {
            return taskProcessId;
        }

        public void setTaskProcessId(Long taskProcessId) {
            this.taskProcessId = taskProcessId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Long getOrgViewId() {
            return orgViewId;
        }

        public void setOrgViewId(Long orgViewId) {
            this.orgViewId = orgViewId;
        }

        public String getProcessType() {
            return processType;
        }

        public void setProcessType(String processType) {
            this.processType = processType;
        }

        public String getReportType() {
            return reportType;
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }

        public Integer getDataUnit() {
            return dataUnit;
        }

        public void setDataUnit(Integer dataUnit) {
            this.dataUnit = dataUnit;
        }
    }

    /** The state of the report and who submitted it. */
    public static class ExcelReportOtherInfo {

        /**
         * reportStatus is a free string, and the class does not limit which values it can hold.
         */
        private String reportStatus;
        /**
         * The submitting org is kept as id, number and name side by side. Like the template type
         * above, the three are set separately and nothing keeps them matched.
         */
        private Long submitOrgId;
        private String submitOrgNumber;
        private String submitOrgName;
        private String submitor;

        public String getReportStatus() {
            return reportStatus;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        public Long getSubmitOrgId() {
            return submitOrgId;
        }

        public void setSubmitOrgId(Long submitOrgId) {
            this.submitOrgId = submitOrgId;
        }

        public String getSubmitOrgNumber() {
            return submitOrgNumber;
        }

        public void setSubmitOrgNumber(String submitOrgNumber) {
            this.submitOrgNumber = submitOrgNumber;
        }

        public String getSubmitOrgName() {
            return submitOrgName;
        }

        public void setSubmitOrgName(String submitOrgName) {
            this.submitOrgName = submitOrgName;
        }

        public String getSubmitor() {
            return submitor;
        }

        public void setSubmitor(String submitor) {
            this.submitor = submitor;
        }
    }
}
