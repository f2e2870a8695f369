package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * The model caches of the current request, kept in the request's thread cache: a model is read
 * from the store the first time it is asked for, and kept until remove() (the end of the request)
 * or removeModel(id) (the model changed).
 */
public class ModelCacheContext {

    private static final String KEY = "kd.epm.eb.common.cache.ModelCacheContext";

    private ModelCacheContext() {
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, IModelCacheHelper> caches() {
        Map<Long, IModelCacheHelper> caches = (Map<Long, IModelCacheHelper>) ThreadCache.get(KEY);
        if (caches == null) {
            caches = new HashMap<>();
            ThreadCache.put(KEY, caches);
        }
        return caches;
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return caches().computeIfAbsent(modelId, ModelCacheHelper::new);
    }

    /** The model cache, read anew from the store when reload is set. */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        if (reload) {
            removeModel(modelId);
        }
        return getOrCreate(modelId);
    }

    public static void remove() {
        ThreadCache.put(KEY, null);
    }

    public static void removeModel(Long modelId) {
        caches().remove(modelId);
    }
}
