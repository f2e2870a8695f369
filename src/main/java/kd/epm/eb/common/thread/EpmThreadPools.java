package kd.epm.eb.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The worker pools of the budgeting app. A task runs with the caller's request context, and the
 * model caches it read are dropped when it ends (a pool thread serves many requests).
 */
public class EpmThreadPools {

    public static final EpmThreadPool CommPools = new EpmThreadPool(8);
    public static final EpmThreadPool RULE_POOL_MEMBER = new EpmThreadPool(4);
    public static final EpmThreadPool RULE_EXECUTION_POOL = new EpmThreadPool(4);
    public static final EpmThreadPool RULE_CONVERT_POOL = new EpmThreadPool(4);

    private EpmThreadPools() {
    }

    /** A pool of daemon worker threads; a task may run with a given request context. */
    public static class EpmThreadPool {

        private final ExecutorService executor;

        EpmThreadPool(int threads) {
            executor = Executors.newFixedThreadPool(threads, r -> {
                Thread thread = new Thread(r, "epm-pool");
                thread.setDaemon(true);
                return thread;
            });
        }

        public void execute(Runnable task) {
            execute(task, RequestContext.get());
        }

        /** Runs the task with the request context of the caller. */
        public void execute(Runnable task, RequestContext context) {
            executor.execute(() -> {
                RequestContext.set(context);
                try {
                    task.run();
                } finally {
                    ModelCacheContext.remove();
                }
            });
        }

        public <T> Future<T> submit(Callable<T> task) {
            RequestContext context = RequestContext.get();
            return executor.submit(() -> {
                RequestContext.set(context);
                try {
                    return task.call();
                } finally {
                    ModelCacheContext.remove();
                }
            });
        }
    }
}
