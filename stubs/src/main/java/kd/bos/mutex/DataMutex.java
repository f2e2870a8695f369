// Stand-in for the host platform's API: locks on business data, held by a user.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

public interface DataMutex extends Closeable {

	/** Locks the object for the current user; false when another user holds it. */
	boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

	/** Frees the object's lock; false when it was not locked. */
	boolean release(String dataObjId, String entityKey, String operationKey);

	/** The lock's "userid", "lockedTime" (epoch ms), "groupid" and "operationkey", or null when not locked. */
	Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);
}
