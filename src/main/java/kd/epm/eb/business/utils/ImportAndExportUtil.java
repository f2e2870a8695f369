package kd.epm.eb.business.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

/**
 * Excel files handed to the user.
 */
public class ImportAndExportUtil {

    /** Seconds a written file stays in the temp file cache. */
    private static final int TIMEOUT = 10000;

    private ImportAndExportUtil() {
    }

    /** Writes the workbook as fileName.xlsx into the temp file cache and returns its download URL. */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, out.toByteArray(), TIMEOUT);
    }
}
