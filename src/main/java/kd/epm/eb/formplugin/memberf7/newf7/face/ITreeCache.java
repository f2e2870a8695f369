package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.form.IPageCache;

/**
 * The tree node last clicked on a picker page, kept in its page cache.
 */
public interface ITreeCache {

    String NODE_ID = "f7_tree_nodeid";

    default void cacheNodeId(IPageCache pageCache, String nodeId) {
        pageCache.put(NODE_ID, nodeId);
    }

    /** The cached node id; null when no node was clicked. */
    default String getCacheNodeId(IPageCache pageCache) {
        return pageCache.get(NODE_ID);
    }
}
