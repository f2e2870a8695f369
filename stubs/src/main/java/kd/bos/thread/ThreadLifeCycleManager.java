// Stand-in for the host platform's API: hands back the executor as it is (the host would track its threads).
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public final class ThreadLifeCycleManager {

	private ThreadLifeCycleManager() {
	}

	public static ExecutorService wrapExecutorService(ExecutorService executor) {
		return executor;
	}
}
