package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;

/**
 * The members chosen on a picker page, kept in its page cache: id -> [id, number, name, ...], in the
 * order they were chosen.
 */
public interface ISelectedF7Cache {

    String SELECTED = "f7_selected_members";

    /** Keeps the chosen members; null forgets them all. */
    default void cacheSelectMember(IPageCache pageCache, Map<String, List<String>> selected) {
        if (selected == null) {
            pageCache.remove(SELECTED);
        } else {
            pageCache.put(SELECTED, JSON.toJSONString(selected));
        }
    }

    /** The chosen members; an empty map (that the caller may change) when none are. */
    default Map<String, List<String>> getSelectedIdsFromCache(IPageCache pageCache) {
        String json = pageCache.get(SELECTED);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, List<String>>>() {
        });
    }
}
