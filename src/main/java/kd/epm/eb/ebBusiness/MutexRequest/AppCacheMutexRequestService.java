package kd.epm.eb.ebBusiness.MutexRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * The report mutex locks held in the application: lock key -> id of the user holding it. A page
 * keeps the key of the lock it holds in its page cache under the cache key given here.
 */
public class AppCacheMutexRequestService {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    private final IFormView view;

    private final String cacheKey;

    public AppCacheMutexRequestService(IFormView view, String cacheKey) {
        this.view = view;
        this.cacheKey = cacheKey;
    }

    /**
     * Takes the lock of the given key for the current user, unless another user holds it; the
     * page then keeps the key. True when the current user holds the lock.
     */
    public boolean requestMutexLock(String mutexKey) {
        long userId = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(mutexKey, userId);
        if (holder != null && holder != userId) {
            return false;
        }
        if (view != null) {
            view.getPageCache().put(cacheKey, mutexKey);
        }
        return true;
    }

    /**
     * Releases the lock of the given key; with clearPageCache the page forgets it holds one.
     */
    public void releaseMutexLock(String mutexKey, boolean clearPageCache) {
        if (mutexKey != null) {
            LOCKS.remove(mutexKey);
        }
        if (clearPageCache && view != null) {
            view.getPageCache().remove(cacheKey);
        }
    }

    /**
     * Releases every report lock (all), or those held by the current user.
     */
    public void forceReleaseMutex(boolean all) {
        if (all) {
            LOCKS.clear();
        } else {
            long userId = RequestContext.get().getCurrUserId();
            LOCKS.values().removeIf(holder -> holder != null && holder == userId);
        }
        if (view != null) {
            view.getPageCache().remove(cacheKey);
        }
    }
}
