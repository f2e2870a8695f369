// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import kd.bos.form.IPageCache;

/** The list state kept in a page cache. */
public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void savePageCache() {
        // the page cache lives in memory: every put is already saved
    }
}
