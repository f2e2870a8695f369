package kd.epm.eb.spread.report.excel.constant;

/**
 * What a report export writes: the data of the reports, or their templates.
 */
public enum ReportExportTypeEnum {
    EXPORT_DATA,
    EXPORT_TEMPLATE
}
