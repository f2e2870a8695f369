/*
 * Builds an xlsx file with Apache POI, uploads it to the mapping import dialog through HostRunner
 * and reads the stored mapping 5 (MAP1) back with a dump. importRows resets the host data and
 * seeds the mapping with B1→E1 and B3→E3 before each import, so both tests start from the same
 * entries.
 */
package kd.epm.eb.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.data.HostData;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMappingImportPlugin;

/** Importing base-data to member mappings: rows replace the mapping of their business number; a row without a member number saves nothing. */
class EbDimMappingImportTest {

    /**
     * JUnit makes a fresh directory for each test; the workbook is written into it, and the runner
     * is given the same directory, in which the upload step names map.xlsx.
     */
    @TempDir
    Path dir;

    private String importRows(String[][] rows) throws Exception {
        HostData.reset();
        // The seeded entries: B1 is overwritten by an import row in both tests, and B3 is never
        // named in a row.
        HostData.loadJsonText("{\"eb_dimmembermapping\": [{\"id\": 5, \"number\": \"MAP1\","
                + " \"entryentity\": [{\"showbizmember\": \"B1\", \"dimmemnumber\": \"E1\"}, {\"showbizmember\": \"B3\", \"dimmemnumber\": \"E3\"}]}]}");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("map.xlsx"))) {
            XSSFSheet sheet = book.createSheet();
            // Row 0 takes the header that the plugin itself exposes, so the sheet follows its
            // column order; data rows start at sheet row 1.
            String[] head = EbDimMappingImportPlugin.getHeadInfo();
            XSSFRow headRow = sheet.createRow(0);
            for (int i = 0; i < head.length; i++) {
                headRow.createCell(i).setCellValue(head[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(r + 1);
                for (int i = 0; i < rows[r].length; i++) {
                    row.createCell(i).setCellValue(rows[r][i]);
                }
            }
            book.write(out);
        }
        // The dialog learns the target mapping's id 5 from a serialized map passed as
        // importMessageMap.
        HashMap<String, String> message = new HashMap<>();
        message.put("id", "5");
        HostRunner runner = new HostRunner(dir);
        for (String step : new String[] {"user 1",
                "open eb_dimmappingimport {\"importMessageMap\": \"" + SerializationUtils.serializeToBase64(message) + "\"}",
                "upload attachmentpanelap map.xlsx", "click btnok", "dump eb_dimmembermapping"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // Drops the output of the steps before the upload, so the assertions only see the import
        // and the dump.
        return out.substring(out.indexOf("> upload"));
    }

    @Test
    void rowsReplaceTheMappingOfTheirBusinessNumber() throws Exception {
        // The second column carries the business number and the fourth the member number, as the
        // dump's showbizmember and dimmemnumber show.
        String out = importRows(new String[][] {{"Cash", "B1", "West", "E2"}, {"Bank", "B2", "East 1", "E11"}});
        assertTrue(out.contains("closed, returns success"), out);
        String dump = out.substring(out.lastIndexOf("> dump"));
        assertTrue(dump.contains("\"showbizmember\":\"B3\",\"dimmemnumber\":\"E3\""), dump);
        assertTrue(dump.contains("\"showbizmember\":\"B1\",\"dimmemnumber\":\"E2\""), dump);
        assertTrue(dump.contains("\"showbizmember\":\"B2\",\"dimmemnumber\":\"E11\""), dump);
        // No entry keeps E1, so B1's entry was replaced rather than joined by a second one.
        assertTrue(!dump.contains("\"dimmemnumber\":\"E1\""), dump);
    }

    @Test
    void aRowWithoutMemberNumberSavesNothing() throws Exception {
        String out = importRows(new String[][] {{"Cash", "B1", "West", "E2"}, {"Bank", "B2", "East 1", ""}});
        // Row 3 counts the header as row 1: header (1), the Cash row (2), the Bank row without a
        // member number (3).
        assertTrue(out.contains("第3行：业务基础资料编码和维度成员编码必填。"), out);
        assertTrue(!out.contains("closed"), out);
        // B1 still maps to E1, so the valid Cash row was not saved either.
        assertTrue(out.substring(out.lastIndexOf("> dump")).contains("\"showbizmember\":\"B1\",\"dimmemnumber\":\"E1\""), out);
    }
}
