package kd.epm.eb.formplugin.report.excel.controller;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/**
 * Runs the export of reports into workbooks for a page.
 */
public class ReportExportDataController {

    private static final ReportExportDataController INSTANCE = new ReportExportDataController();

    private ReportExportDataController() {
    }

    public static ReportExportDataController getInstance() {
        return INSTANCE;
    }

    /** Exports the reports asked for, one sheet each, and downloads the file on the page. */
    public void exportReportData(List<ReportExportDataRequest> requests, IFormView view) {
        POIExportCommand command = new POIExportCommand(view);
        command.setExportDataRequests(requests);
        command.execute();
    }
}
