// Stand-in for the host platform's API: parts of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
