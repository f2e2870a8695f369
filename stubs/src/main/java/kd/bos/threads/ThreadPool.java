// Stand-in for the host platform's API: a named pool of worker threads.
package kd.bos.threads;

public interface ThreadPool {

	void execute(Runnable task);
}
