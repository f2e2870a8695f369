// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/** A page's cache: a string map kept per page id, so a new PageCache(pageId) sees what the page stored. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    /** Drops the cache of a closed page. */
    public static void release(String pageId) {
        PAGES.remove(String.valueOf(pageId));
    }

    @Override
    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(this::remove);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
