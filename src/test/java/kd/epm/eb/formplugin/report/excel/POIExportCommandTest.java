/*
 * Each test builds an export command on a page shown for eb_reportqueryprocess, adds one export
 * request per sheet name and runs execute, expecting it to throw. With one name the innermost
 * cause is the licence error and no download is logged. With a repeated name the command throws a
 * KDBizException that names it.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.junit.jupiter.api.Test;

/**
 * The export of reports into a workbook, run as the export dialog runs it: it stops at the
 * spreadsheet library's licence, which has no key here, and names repeated sheets first.
 */
public class POIExportCommandTest {

    private static POIExportCommand command(String... sheetNames) {
        FormView.reset();
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        host.getFormConfig().getPlugins().clear();
        POIExportCommand command = new POIExportCommand(FormView.show(host, null));
        for (String sheetName : sheetNames) {
            // The requests are identical except for their sheet names, so only the names set them
            // apart.
            command.getExportDataRequests().add(new ReportExportDataRequest(900L, 101L, 0L, 0L, 0L, ProcessTypeEnum.REPORT, 1L,
                    false, true, new HashMap<>(), "export", sheetName, ReportExportTypeEnum.EXPORT_DATA, true));
        }
        return command;
    }

    @Test
    public void exportStopsAtTheSpreadsheetLicence() {
        // With a single sheet no name repeats, so the run gets past the name check to the licence.
        Throwable refused = assertThrows(Throwable.class, command("FIX01")::execute);
        Throwable cause = refused;
        // Walks to the innermost cause, because the licence error can come wrapped in other
        // exceptions.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // String.valueOf turns a null message into "null", so a missing message fails the
        // assertion instead of throwing.
        assertTrue(String.valueOf(cause.getMessage()).contains("license"), String.valueOf(cause));
        // No download line shows that the failed run produced no file.
        assertTrue(FormView.takeLog().stream().noneMatch(line -> line.contains("download")));
    }

    @Test
    public void repeatedSheetNamesAreRefusedBeforeTheExport() {
        KDBizException error = assertThrows(KDBizException.class, command("FIX01", "FIX02", "FIX01")::execute);
        // FIX01 appears twice and FIX02 once, so the message names FIX01 only.
        assertTrue(error.getMessage().contains("FIX01") && !error.getMessage().contains("FIX02"), error.getMessage());
    }
}
