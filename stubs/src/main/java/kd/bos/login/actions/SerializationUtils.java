// Stand-in for the host platform's API: the same JSON and Base64 round trips as kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
    private SerializationUtils() {
    }
}
