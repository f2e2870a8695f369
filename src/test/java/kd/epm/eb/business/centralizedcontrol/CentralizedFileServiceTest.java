/*
 * Loads the control model and gives user 1 a permission row on one account member. It then shows
 * the centralized-control form and calls downLoadExcel. It takes the download URL from the view
 * log, opens the file from the temp file cache with POI and reads the second sheet.
 */
package kd.epm.eb.business.centralizedcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.data.HostData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.centralizedcontrol.service.impl.CentralizedFileServiceImpl;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The centralized-control import template: the classpath workbook with the model's dimensions and
 * the leaf members the user may read listed on its second sheet, offered as a download.
 */
public class CentralizedFileServiceTest {

    @Test
    public void templateListsTheDimensionsMembers() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // This single permission row covers Account member 1201 for user 1, with permtype 1.
        HostData.loadJsonText("{\"eb_dimmembperm\":[{\"id\":71,\"model\":1,\"dimension\":\"Account\",\"user\":1,\"member\":1201,\"permtype\":1}]}");
        ModelCacheContext.getOrCreate(1L, true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_centralizedcontrol");
        FormView view = FormView.show(parameter, null);
        // Drops what showing the form logged, so the search below finds the download line that
        // downLoadExcel writes.
        FormView.takeLog();
        CentralizedFileServiceImpl.getInstance().downLoadExcel(view, view.getPageCache(), 1L);
        FormView.flush();
        String url = null;
        for (String line : FormView.takeLog()) {
            // The URL is the rest of the line after the 9 characters of "download ", and the last
            // such line found is the one kept.
            if (line.contains("download ")) {
                url = line.substring(line.indexOf("download ") + 9).trim();
            }
        }
        assertNotNull(url);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet ranges = book.getSheetAt(1);
            List<String> dims = new ArrayList<>();
            Row dimRow = ranges.getRow(1);
            // Row 1 of the second sheet names one dimension in every third column from column 1.
            for (int col = 1; col < dimRow.getLastCellNum(); col += 3) {
                dims.add(dimRow.getCell(col).getStringCellValue());
            }
            // A dimension's members sit in its name's column, so Account at list index 1 would
            // give column 1 × 3 + 1 = 4.
            int account = dims.indexOf("Account") * 3 + 1;
            List<String> members = new ArrayList<>();
            // Reads down from row 2 until a row or its cell is missing.
            for (int r = 2; ranges.getRow(r) != null && ranges.getRow(r).getCell(account) != null; r++) {
                members.add(ranges.getRow(r).getCell(account).getStringCellValue());
            }
            assertEquals(true, dims.contains("Entity"), dims.toString());
            // Account lists only A1, matching the single granted account member.
            assertEquals("[A1]", members.toString());
        }
    }
}
