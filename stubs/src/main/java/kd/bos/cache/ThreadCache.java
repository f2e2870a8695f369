// Stand-in for the host platform's API: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private ThreadCache() {
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	/** Forgets every value of the current thread (the end of a request). */
	public static void clear() {
		VALUES.get().clear();
	}
}
