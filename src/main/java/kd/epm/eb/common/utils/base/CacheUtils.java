/*
 * Offers helpers over a form's IPageCache, where every value lives as a string, and one static
 * Guava cache shared by every caller in the JVM. The static cache holds up to 1000 entries, each
 * dropped ten minutes after it was written.
 */
package kd.epm.eb.common.utils.base;

import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.bos.form.IPageCache;

/**
 * Objects kept in a page cache as JSON, and a process-wide cache of computed values that expire
 * after ten minutes.
 */
public class CacheUtils {

    /**
     * Shared by all requests in the process, so a key must carry whatever makes its value
     * distinct.
     */
    private static final Cache<String, Object> LOADING_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(1000).build();

    private CacheUtils() {
    }

    /** Puts text as it is, other objects as JSON. */
    public static void put(IPageCache pageCache, String key, Object value) {
        // A String is stored without JSON quoting, so read it back with the plain get rather than
        // a typed one.
        pageCache.put(key, value instanceof String ? (String) value : JsonUtils.getJsonString(value));
    }

    public static String get(IPageCache pageCache, String key) {
        return pageCache.get(key);
    }

    public static <T> T get(IPageCache pageCache, String key, Class<T> clazz) {
        return JsonUtils.readValue(pageCache.get(key), clazz);
    }

    public static <T> T get(IPageCache pageCache, String key, TypeReference<T> type) {
        return JsonUtils.readValue(pageCache.get(key), type);
    }

    public static String getAndRemove(IPageCache pageCache, String key) {
        String value = pageCache.get(key);
        // Removal follows the read, so the value is returned once and a second call finds none.
        pageCache.remove(key);
        return value;
    }

    public static void setBoolean(IPageCache pageCache, String key, boolean value) {
        pageCache.put(key, String.valueOf(value));
    }

    public static boolean getBoolean(IPageCache pageCache, String key) {
        // A missing key reads as false, since Boolean.parseBoolean(null) is false.
        return Boolean.parseBoolean(pageCache.get(key));
    }

    public static Object loadingCacheGet(String key) {
        // Null when absent or expired, because nothing is computed here; the caller loads the
        // value and puts it.
        return LOADING_CACHE.getIfPresent(key);
    }

    public static void loadingCachePut(String key, Object value) {
        LOADING_CACHE.put(key, value);
    }

    public static void loadingCacheInvalidate(String key) {
        LOADING_CACHE.invalidate(key);
    }

    public static void loadingCacheInvalidateAll() {
        LOADING_CACHE.invalidateAll();
    }
}
