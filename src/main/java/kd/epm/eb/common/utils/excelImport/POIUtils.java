/*
 * Writes a workbook into memory as bytes, stores them in the platform's temporary file cache and
 * returns the address the cache gives for the download.
 */
package kd.epm.eb.common.utils.excelImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

/**
 * Workbooks written to downloadable temporary files.
 */
public class POIUtils {

    /**
     * Handed to saveAsUrl as its timeout argument.
     */
    private static final int TIMEOUT = 10000;

    private POIUtils() {
    }

    /** The download address of the workbook saved as "name.xlsx". */
    public static String writeFile(Workbook book, String name) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.write(out);
            // Adds the extension only when it is missing, so "report" becomes "report.xlsx" while
            // "report.xlsx" stays as it is.
            String fileName = name.endsWith(".xlsx") ? name : name + ".xlsx";
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        } catch (IOException e) {
            // An IOException from writing or closing the stream is rethrown unchecked, with the
            // original kept as the cause.
            throw new UncheckedIOException(e);
        }
    }
}
