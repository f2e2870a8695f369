package kd.epm.eb.common.cache.control;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The caches the budget control checks read.
 */
public class BgControlCache {

    private BgControlCache() {
    }

    /** Drops the cached centralized control schemes (eb_centralized_entity), so the checks read them anew. */
    public static void clearCentralized(Long modelId) {
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("eb_centralized_entity"));
    }
}
