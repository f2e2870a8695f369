package kd.epm.eb.spread.report.excel.constant;

/**
 * How report data is imported: one report, or a batch of reports.
 */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE,
    IMPORT_BATCH
}
