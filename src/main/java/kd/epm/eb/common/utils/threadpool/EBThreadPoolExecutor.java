package kd.epm.eb.common.utils.threadpool;

import kd.bos.context.RequestContext;

/**
 * Runs one task on a thread of its own, with the caller's request context.
 */
public class EBThreadPoolExecutor {

    private EBThreadPoolExecutor() {
    }

    public static void executeOnce(Runnable task, String name) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
