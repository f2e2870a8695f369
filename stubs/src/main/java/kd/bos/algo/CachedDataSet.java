// Stand-in for the host platform's API: a row set kept in memory under an id, read back in pages.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

	private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

	private final String cacheId;
	private final List<Row> rows;
	private final long expiresAt;

	private CachedDataSet(List<Row> rows, long timeout) {
		this.cacheId = UUID.randomUUID().toString();
		this.rows = rows;
		this.expiresAt = System.currentTimeMillis() + timeout;
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Rows from start, at most length of them. */
	public List<Row> getList(int start, int length) {
		int from = Math.max(0, Math.min(start, rows.size()));
		return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Math.max(0, length))));
	}

	static CachedDataSet get(String cacheId) {
		CachedDataSet cached = CACHE.get(cacheId);
		if (cached == null || cached.expiresAt < System.currentTimeMillis()) {
			CACHE.remove(cacheId);
			throw new AlgoException("Cached data set " + cacheId + " not found or expired");
		}
		return cached;
	}

	public static class Builder {

		private final List<Row> rows = new ArrayList<>();
		private final long timeout;

		Builder(CacheHint hint) {
			this.timeout = hint == null ? new CacheHint().getTimeout() : hint.getTimeout();
		}

		public void append(Row row) {
			rows.add(row);
		}

		public CachedDataSet build() {
			CachedDataSet cached = new CachedDataSet(new ArrayList<>(rows), timeout);
			CACHE.put(cached.cacheId, cached);
			return cached;
		}
	}
}
