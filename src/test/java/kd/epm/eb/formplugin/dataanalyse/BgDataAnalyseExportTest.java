/*
 * Runs one scripted host session that loads the test model without view entries, writes one cube
 * cell (E11, Account, 10), opens data maintenance for model 9001 and business model 70, queries,
 * then exports. The workbook stored under the download key found in the output is opened with POI
 * and its first two rows are compared as text.
 */
package kd.epm.eb.formplugin.dataanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.cache.ModelCacheTest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Data maintenance (BgDataAnalysePlugin, eb_bgdataanalyse): the queried cells exported to a
 * workbook, each column under the header of its grid field.
 */
public class BgDataAnalyseExportTest {

    @Test
    public void exportWritesEachColumnUnderItsHeader() throws IOException {
        String out = HostRunner.run(Path.of("."), "data " + ModelCacheTest.MODEL.replace("\"viewentry\":[{\"view\":50,\"dimension\":11}]", "\"viewentry\":[]"),
                "user 1", "cubedata M1 {\"dims\": [\"Entity\", \"Account\"], \"cells\": [[\"E11\", \"Account\", 10]]}", "open eb_bgdataanalyse",
                "set model 9001", "set busmodel 70", "item toolbarap btnquerydata", "item toolbarap btnexportfile");
        // The key is the text after the first "download " up to the next whitespace.
        String url = out.substring(out.indexOf("download ") + "download ".length()).split("\\s")[0];
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // The header row holds the fixed columns first, then one column per dimension in the
            // order the cube was written.
            assertEquals("[数据表, 主键, 度量值, Entity, Account]", cells(book.getSheetAt(0).getRow(0)), out);
            // Each member cell holds two lines split by CRLF, as "East 1" over "E11" and "Account"
            // over "Account"; the key column is empty.
            assertEquals("[shrek, , 10, East 1\r\nE11, Account\r\nAccount]", cells(book.getSheetAt(0).getRow(1)), out);
        }
    }

    /**
     * getStringCellValue fails on a numeric cell, so the measure value 10 passing here shows it is
     * written as text.
     */
    private static String cells(Row row) {
        List<String> cells = new ArrayList<>();
        for (Cell cell : row) {
            cells.add(cell.getStringCellValue());
        }
        return cells.toString();
    }
}
