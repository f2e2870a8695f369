/*
 * A process-wide singleton holding one lock cache per model and business model pair, keyed
 * "modelId_bizModelId". ConcurrentHashMap.computeIfAbsent builds each cache at most once per
 * absent key even under concurrent calls; remove, reachable only within the package, makes the
 * next call load a fresh one.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out the data-lock cache of a model and business model, loading it on first use. */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    private final Map<String, IBgmdDataLockCache> caches = new ConcurrentHashMap<>(16);

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        return caches.computeIfAbsent(key(modelId, bizModelId), k -> new BgmdDataLockCache(modelId, bizModelId));
    }

    void remove(Long modelId, Long bizModelId) {
        caches.remove(key(modelId, bizModelId));
    }

    private static String key(Long modelId, Long bizModelId) {
        return modelId + "_" + bizModelId;
    }
}
