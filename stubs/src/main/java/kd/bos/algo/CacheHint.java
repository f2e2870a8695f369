// Stand-in for the host platform's API: how long a cached row set lives.
package kd.bos.algo;

public class CacheHint {

	private long timeout = 3600000L;

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
