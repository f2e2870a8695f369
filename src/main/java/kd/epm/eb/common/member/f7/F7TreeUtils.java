package kd.epm.eb.common.member.f7;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.LogStats;

/**
 * Member trees of the pickers kept in the page cache, and the text a tree node shows.
 */
public class F7TreeUtils {

    private static final String CACHE_KEY = "CACHE_F7_TREE_NODE_DATA";

    private F7TreeUtils() {
    }

    public static void cacheTreeNodeData(IPageCache pageCache, TreeNode root, LogStats stats) {
        cacheTreeNodeData(pageCache, CACHE_KEY, root, stats);
    }

    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode root, LogStats stats) {
        pageCache.put(key, SerializationUtils.toJsonString(root));
        if (stats != null) {
            stats.addInfo("cache-tree-" + key);
        }
    }

    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, LogStats stats) {
        return getCacheTreeNodeData(pageCache, CACHE_KEY, stats);
    }

    /** The tree cached under the key; null when none is. */
    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key, LogStats stats) {
        String json = pageCache.get(key);
        if (stats != null) {
            stats.addInfo("read-tree-" + key);
        }
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /** The text of a node: its number, name, or "number name" as the show type asks (name by default). */
    public static String nodeShowType(Map<String, Object> nodeData, ShowTypeEnum showType) {
        Object number = nodeData.get(F7Constant.DEFAULT_SHOW_FIELDS[0]);
        Object name = nodeData.get(F7Constant.DEFAULT_SHOW_FIELDS[1]);
        if (showType == ShowTypeEnum.NUMBER) {
            return String.valueOf(number);
        }
        if (showType == ShowTypeEnum.NUMNAME) {
            return number + " " + name;
        }
        return String.valueOf(name);
    }
}
