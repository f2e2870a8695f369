// Stand-in for the host platform's API: a shared cache region, read per key.
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {

	/** All entries stored under the key, or null when there are none. */
	Map<String, String> getAll(String key);
}
