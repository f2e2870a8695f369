package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * The model caches of the current request (thread): a model is read from the store the first time
 * it is asked for, and kept until remove() (the end of the request) or removeModel(id) (the model
 * changed).
 */
public class ModelCacheContext {

    private static final ThreadLocal<Map<Long, IModelCacheHelper>> CACHES = ThreadLocal.withInitial(HashMap::new);

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return CACHES.get().computeIfAbsent(modelId, ModelCacheHelper::new);
    }

    /** The model cache, read anew from the store when reload is set. */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        if (reload) {
            removeModel(modelId);
        }
        return getOrCreate(modelId);
    }

    public static void remove() {
        CACHES.remove();
    }

    public static void removeModel(Long modelId) {
        CACHES.get().remove(modelId);
    }
}
