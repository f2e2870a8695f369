/*
 * Keeps one shared fixed-size executor for parallel tasks. The pool is built once when the class
 * loads, and every call to getCentralAppProPool returns that same instance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 集中审批、执行分析的并行任务线程池（共用一个，空闲线程 60 秒后退出）
 */
public class CentralAppThreadManager {

    /**
     * The pool has at least 2 threads. For example, a 1-core host gets 2 and an 8-core host gets
     * 8.
     */
    private static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static final ExecutorService POOL = createPool();

    private static ExecutorService createPool() {
        AtomicInteger count = new AtomicInteger(0);
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, "centralAppPool-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of adding threads or being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
        // Without this, the 60-second keep-alive would not apply to core threads, because here the
        // core size equals the maximum size.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static ExecutorService getCentralAppProPool() {
        return POOL;
    }
}
