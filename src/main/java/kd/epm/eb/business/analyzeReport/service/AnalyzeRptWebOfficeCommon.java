package kd.epm.eb.business.analyzeReport.service;

import kd.bos.logging.Log;

/**
 * What the analysis-report (Word) pages share.
 */
public class AnalyzeRptWebOfficeCommon {

    private AnalyzeRptWebOfficeCommon() {
    }

    /** Writes a step of the report generation to the given log. */
    public static void doLog(String info, Log log) {
        log.info("analyse-report-log : " + info);
    }
}
