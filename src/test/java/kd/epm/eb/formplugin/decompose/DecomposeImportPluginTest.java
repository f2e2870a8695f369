/*
 * Builds an import workbook from the template headers the decomposition service prepares for the
 * Entity dimension, opens the decompose page on task 8 with the import dialog as its child,
 * uploads the file and confirms. importRows returns the whole run's output, ending with a dump of
 * eb_decompose_log. The two tests differ only in E12's amount, which decides whether the details
 * add up to E1's 100.
 */
package kd.epm.eb.formplugin.decompose;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.data.HostData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.ModelCacheTest;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.fileImport.entity.Header;

/** Importing the decomposition of East (E1) into E11 and E12 under the task's starting row; sums that disagree are refused. */
class DecomposeImportPluginTest {

    /**
     * A fresh directory per test, used as the runner's root so that the upload step finds dec.xlsx
     * by its name.
     */
    @TempDir
    Path dir;

    private String importRows(String e11, String e12) throws Exception {
        HostData.reset();
        HostData.loadJsonText(ModelCacheTest.MODEL);
        // Scheme 7 and task 8, which decomposes member E1; log row 900 is the starting row, with
        // pid 0, itself as parent and value 100.
        HostData.loadJsonText("{\"eb_decompose_scheme\": [{\"id\": 7, \"status\": \"1\", \"type\": \"1\"}],"
                + " \"eb_decompose_task\": [{\"id\": 8, \"status\": 1, \"decdimensionjson\": \"[{\\\"dimNumber\\\":\\\"Entity\\\",\\\"dimMember\\\":\\\"E1\\\",\\\"status\\\":0}]\"}],"
                + " \"eb_decompose_log\": [{\"id\": 900, \"task\": 8, \"pid\": 0, \"parent\": 900, \"srcdimensionjson\": \"{\\\"Entity\\\":\\\"E1\\\"}\", \"value\": 100}]}");
        ModelCacheContext.remove();
        Map<String, Header> headers = DecomposeTaskService.getInstance()
                .prepareTemplateData(ModelCacheContext.getOrCreate(9001L), "1", new ArrayList<>(), "Entity", "0").getSheetHeaderMap();
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("dec.xlsx"))) {
            XSSFSheet sheet = book.createSheet();
            // Row 0 names the dimension, row 1 stays empty, the headers go in row 2 and the data
            // rows start at row 3.
            sheet.createRow(0).createCell(0).setCellValue("Entity");
            XSSFRow head = sheet.createRow(2);
            // The header row and each data row walk the same key list, so every value lands under
            // its own header.
            List<String> keys = new ArrayList<>(headers.keySet());
            for (int i = 0; i < keys.size(); i++) {
                head.createCell(i).setCellValue(headers.get(keys.get(i)).getHeader());
            }
            // Each row is number, pid, value and change; E1 starts at 100, and the details carry
            // pid 1 and a change only: 60 + 40 = 100 adds up, 60 + 30 = 90 does not.
            String[][] rows = {{"E1", "0", "100", "100"}, {"E11", "1", "", e11}, {"E12", "1", "", e12}};
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(3 + r);
                Map<String, String> values = new HashMap<>();
                values.put("number", rows[r][0]);
                values.put("pid", rows[r][1]);
                values.put("value", rows[r][2]);
                values.put("change", rows[r][3]);
                for (int i = 0; i < keys.size(); i++) {
                    // A header whose key is not one of the four fields gets an empty cell.
                    row.createCell(i).setCellValue(values.getOrDefault(keys.get(i), ""));
                }
            }
            book.write(out);
        }
        HostRunner runner = new HostRunner(dir);
        runner.step("user 1");
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_decompose");
        FormView parent = FormView.show(FormShowParameter.createFormShowParameter(params), null);
        parent.getModel().setValue("model", 9001L);
        parent.getModel().setValue("scheme", 7L);
        // The current task and the dimension being decomposed are put on the parent page's cache
        // before the dialog is shown.
        parent.getPageCache().put("currentTaskId", "8");
        parent.getPageCache().put("thisDecDimensionCache", "{\"dimNumber\":\"Entity\",\"dimMember\":\"E1\",\"status\":0}");
        params.put("formId", "eb_decomposeimport");
        // The dialog is shown as a child of the decompose page; the runner's "view" step then
        // switches to it.
        FormView.show(FormShowParameter.createFormShowParameter(params), parent);
        for (String step : new String[] {"view eb_decomposeimport", "upload attachmentpanelap dec.xlsx", "click btnok", "dump eb_decompose_log"}) {
            runner.step(step);
        }
        return runner.takeOutput();
    }

    @Test
    void importsTheMembersUnderTheStartingRow() throws Exception {
        String out = importRows("60", "40");
        assertTrue(out.contains("success"), out);
        String dump = out.substring(out.lastIndexOf("> dump"));
        // The E11 row is stored under pid 900 and task 8 with value and change 60; (\\.0+)? lets
        // the value carry decimal places.
        assertTrue(dump.matches("(?s).*\"pid\":900,\"task\":8,\"value\":60(\\.0+)?,\"change\":60.*\\\\\"E11\\\\\".*"), dump);
        assertTrue(dump.contains("E12"), dump);
    }

    @Test
    void refusesDetailsThatDoNotAddUpAndDownloadsTheAnnotatedFile() throws Exception {
        String out = importRows("60", "30");
        // The refused import offers the annotated file as a download, and no E11 row reaches the
        // log table.
        assertTrue(out.contains("download"), out);
        assertFalse(out.contains("E11"), out.substring(out.lastIndexOf("> dump")));
    }
}
