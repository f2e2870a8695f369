/*
 * Base class for work run by Lock.doLock. A subclass supplies the lock type and key, prepares data
 * outside the lock in beforeLock, and consumes that data under the lock in lockDo. Locking is on
 * by default and can be switched off with setNeedLock, and the stats log is created on first use.
 */
package kd.epm.eb.common.utils.lock;

import kd.epm.eb.common.utils.LogStats;

/**
 * 加锁处理：锁外准备（beforeLock），锁内处理（lockDo）；锁由类型和键确定
 */
public abstract class LockHandler {

    private boolean needLock = true;

    private LogStats stats = null;

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }

    public boolean isNeedLock() {
        return needLock;
    }

    public LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("lock-log : ");
        }
        return stats;
    }

    public abstract String getLockType();

    public abstract Long getLockKey();

    /**
     * 锁外准备，返回值交给 lockDo
     */
    public abstract Object beforeLock();

    /**
     * 持锁处理
     */
    public abstract void lockDo(Object lockObject);
}
