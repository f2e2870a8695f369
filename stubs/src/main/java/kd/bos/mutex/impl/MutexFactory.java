// Stand-in for the host platform's API: data locks kept in memory, shared by all mutex instances.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public final class MutexFactory {

	private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

	private MutexFactory() {
	}

	public static DataMutex createDataMutex() {
		return new DataMutex() {
			@Override
			public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
				String userId = RequestContext.get().getUserId();
				Map<String, String> info = new HashMap<>();
				info.put("userid", userId);
				info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
				info.put("groupid", groupId);
				info.put("operationkey", operationKey);
				Map<String, String> held = LOCKS.putIfAbsent(entityKey + "/" + dataObjId, info);
				return held == null || userId.equals(held.get("userid"));
			}

			@Override
			public boolean release(String dataObjId, String entityKey, String operationKey) {
				return LOCKS.remove(entityKey + "/" + dataObjId) != null;
			}

			@Override
			public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
				Map<String, String> info = LOCKS.get(entityKey + "/" + dataObjId);
				return info == null ? null : new HashMap<>(info);
			}

			@Override
			public void close() {
			}
		};
	}
}
