package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.model.Member;

/**
 * The cursor of a tree search (the last hit or clicked member), kept in the page cache so that the
 * next search goes on from it.
 */
public interface ISearchTreeCache {

    String SEARCH_MEMBER = "f7_search_member";

    /** Keeps the cursor; null clears it. */
    default void cacheSearchTree(IPageCache pageCache, Member member) {
        if (member == null) {
            clearSearchTreeCache(pageCache);
        } else {
            pageCache.put(SEARCH_MEMBER, JSON.toJSONString(member));
        }
    }

    default Member getSearchTreeByCache(IPageCache pageCache) {
        String json = pageCache.get(SEARCH_MEMBER);
        return json == null ? null : JSON.parseObject(json, Member.class);
    }

    default void clearSearchTreeCache(IPageCache pageCache) {
        pageCache.remove(SEARCH_MEMBER);
    }
}
