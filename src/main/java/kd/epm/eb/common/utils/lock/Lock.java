/*
 * Runs a handler's work under a distributed data mutex keyed by the handler's lock type and lock
 * key. doLock first calls beforeLock outside any lock. If the handler has turned locking off, it
 * passes the result straight to lockDo. Otherwise it retries the mutex every 100 ms for up to 30
 * seconds, runs lockDo with the prepared object, and releases the mutex in a finally block. The
 * lock and the unlock are both recorded in the handler's stats.
 */
package kd.epm.eb.common.utils.lock;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

/**
 * 按 类型!键 互斥执行：先在锁外调用 beforeLock，再取得互斥锁执行 lockDo，最后释放。
 * 锁被占用时每 100 毫秒重试，超过等待时间报错。
 */
public class Lock {

    private static final String ENTITY_KEY = "eb_lock";
    private static final String OPERATION_KEY = "lock";
    private static final long WAIT_MILLIS = 30000L;

    public static void doLock(LockHandler handler) {
        if (handler == null) {
            return;
        }
        Object lockObject = handler.beforeLock();
        if (!handler.isNeedLock()) {
            handler.lockDo(lockObject);
            return;
        }
        // The mutex key joins type and key with "!". For example, type "ctrl" and key 42 give
        // "ctrl!42". The group is the key alone.
        String key = handler.getLockType() + "!" + handler.getLockKey();
        String group = String.valueOf(handler.getLockKey());
        long begin = System.currentTimeMillis();
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            while (!mutex.require(key, group, ENTITY_KEY, OPERATION_KEY, true)) {
                // The elapsed time is checked only after a failed attempt, so the total wait can
                // pass 30 seconds by up to one sleep and one more require call.
                if (System.currentTimeMillis() - begin > WAIT_MILLIS) {
                    throw new KDBizException(ResManager.loadResFormat("数据(%1)正被其他操作处理，请稍后再试。", "Lock_0", "epm-eb-common", key));
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is turned into a
                    // business exception, so callers up the stack can still see it.
                    Thread.currentThread().interrupt();
                    throw new KDBizException(e.getMessage());
                }
            }
            handler.getStats().addInfo("lock " + key);
            try {
                handler.lockDo(lockObject);
            } finally {
                mutex.release(key, ENTITY_KEY, OPERATION_KEY);
                handler.getStats().addInfo("unlock " + key);
            }
        } catch (IOException e) {
            // The try-with-resources close of the mutex can throw IOException, which is rethrown
            // unchecked.
            throw new RuntimeException("IOException when closing data mutex!", e);
        }
    }
}
