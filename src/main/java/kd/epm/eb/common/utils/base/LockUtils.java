package kd.epm.eb.common.utils.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Runs a block under a named lock; a lock another run holds refuses at once.
 */
public class LockUtils {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private LockUtils() {
    }

    public static void lock(String key, LambdaUtils.Block block) {
        lock(key, () -> {
            block.run();
            return null;
        });
    }

    /** The block's result, computed under the lock. */
    public static <T> T lock(String key, LambdaUtils.Getter<T> getter) {
        ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        if (!lock.tryLock()) {
            throw new KDBizException(ResManager.loadKDString("其他用户正在操作，请稍后再试。", "LockUtils_0", "epm-eb-common"));
        }
        try {
            return LambdaUtils.get(getter);
        } finally {
            lock.unlock();
        }
    }

    /** Drops the lock of the key, so that the next run may take it. */
    public static void forceUnlock(String key) {
        LOCKS.remove(key);
    }
}
