/*
 * Calls the two log writers of DataModelFormCommon against a shown import page and reads back the
 * JSON files they store. Each writer puts a file in the temp-file cache and leaves a log line
 * holding "download <key>", which the download helper turns back into the file's text. The form
 * view's log is drained with takeLog before each check, so every assertion sees only the lines of
 * one call.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;

import org.junit.jupiter.api.Test;

/**
 * The logs of a model import handed to the user as JSON downloads: the tips (with an error notice)
 * and the SQL rows; an import without tips downloads nothing.
 */
public class DataModelFormCommonTest {

    /**
     * The greedy regex keeps the token after the last "download " and drops all else, newlines
     * included through (?s); that token is the temp-file cache key, and the bytes are read as
     * UTF-8.
     */
    private static String download(String log) throws IOException {
        String url = log.replaceAll("(?s).*download (\\S+).*", "$1");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void tipsAndSqlRowsAreDownloaded() throws IOException {
        FormView.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_datamodelimport");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_datamodelimport");
        parameter.setFormConfig(config);
        FormView page = FormView.show(parameter, null);
        DataModelImportResult result = new DataModelImportResult();
        // Drains whatever showing the page logged, so the next check sees only what the first
        // write leaves.
        FormView.takeLog();
        DataModelFormCommon.logTipInfoToFile(result, "M1", page);
        // With no tip infos set, the writer leaves no log line, so nothing is offered for
        // download.
        assertEquals("", String.join("\n", FormView.takeLog()));

        result.setTipInfos(Arrays.asList("member E9 not found", "period FY2030 not found"));
        DataModelFormCommon.logTipInfoToFile(result, "M1", page);
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("存在可能会引起数据错误的数据"), log);
        // The tips are written as an array under "tipInfo", in list order.
        assertEquals("{\"tipInfo\":[\"member E9 not found\",\"period FY2030 not found\"]}", download(log));

        Map<String, List<Object[]>> sql = new LinkedHashMap<>();
        sql.put("insert into t_eb_x values (?, ?)", Collections.singletonList(new Object[]{1, "a"}));
        result.setSqlValues(sql);
        DataModelFormCommon.logSqlToFile(result, "M1", page);
        // Each SQL entry becomes its statement followed by one string per parameter row, the
        // values joined by commas: the row {1, "a"} gives "1,a".
        assertEquals("{\"sql\":[\"insert into t_eb_x values (?, ?)\",\"1,a\"]}", download(String.join("\n", FormView.takeLog())));
    }
}
