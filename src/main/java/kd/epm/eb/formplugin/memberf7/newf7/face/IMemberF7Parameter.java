package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The member F7 parameter of a picker page: handed in by its opener as the custom parameter
 * "Member_F7_Param" (JSON, see NewF7Utils) and kept in the page cache under the same key; the version
 * of the latest change is kept beside it.
 */
public interface IMemberF7Parameter {

    String F7_PARAM = "Member_F7_Param";
    String F7_PARAM_VERSION = "Member_F7_Param_version";

    /**
     * The page's cached parameter; while none is cached (a closed page's cache is released), the one
     * the page (or a page above it) was opened with, cached.
     */
    default MemberF7Parameter loadF7Parameter(IFormView view, IPageCache pageCache) {
        MemberF7Parameter cached = getF7FromCache(pageCache);
        if (cached != null) {
            return cached;
        }
        for (IFormView v = view; v != null; v = v.getParentView()) {
            Object json = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getCustomParam(F7_PARAM);
            if (json != null) {
                MemberF7Parameter f7Parameter = JSON.parseObject(json.toString(), MemberF7Parameter.class);
                cacheF7Parameter(pageCache, f7Parameter);
                return f7Parameter;
            }
        }
        return null;
    }

    default MemberF7Parameter getF7FromCache(IPageCache pageCache) {
        String json = pageCache.get(F7_PARAM);
        return json == null ? null : JSON.parseObject(json, MemberF7Parameter.class);
    }

    default void cacheF7Parameter(IPageCache pageCache, MemberF7Parameter f7Parameter) {
        pageCache.put(F7_PARAM, JSON.toJSONString(f7Parameter));
    }

    /** Marks the parameter as changed: a page whose parameter has another version loads it again. */
    default void cacheF7ParamVersion(IPageCache pageCache, String version) {
        pageCache.put(F7_PARAM_VERSION, version);
    }

    /** The version of the cached parameter; null when none is cached. */
    default String getF7ParamVersion(IPageCache pageCache) {
        return pageCache.get(F7_PARAM_VERSION);
    }
}
