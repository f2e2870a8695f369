package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;

/**
 * What the model export and import share.
 */
public class DataModelCommon {

    /** Seconds a written file stays in the temp file cache. */
    private static final int TIMEOUT = 10000;

    private static final DataModelCommon INSTANCE = new DataModelCommon();

    public static DataModelCommon getInstance() {
        return INSTANCE;
    }

    /** Keeps the JSON text as fileName.json in the temp file cache and returns its download URL. */
    public String downloadJsonFile(String json, String fileName) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".json", json.getBytes(StandardCharsets.UTF_8), TIMEOUT);
    }
}
