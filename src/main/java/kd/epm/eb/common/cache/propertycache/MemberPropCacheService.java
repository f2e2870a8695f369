package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * The custom property caches of the models, read once and read again on rebulid.
 */
public class MemberPropCacheService {

    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    private MemberPropCacheService() {
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(modelId, MemberPropCache::new);
    }

    /** Reads the model's custom properties anew. */
    public static MemberPropCache rebulid(Long modelId) {
        CACHES.remove(modelId);
        return getOrCreate(modelId);
    }
}
