/*
 * Turns an object into Base64 text of its Java-serialized bytes and back, and deepCopy chains the
 * two. A copy therefore works only when the whole object graph is serializable. A failure in
 * either direction surfaces as IllegalArgumentException.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

/**
 * Objects to text and back (Java serialization, Base64), for page caches and custom parameters.
 */
public class ObjectSerialUtil {

    protected ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object object) {
        if (object == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
            // Flush before reading the buffer, or bytes still held by the object stream would be
            // missing from the text.
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("serialize failed: " + object.getClass().getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        // Null and empty text both give null, matching the null that toByteSerialized returns for
        // a null object.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
            // assignment, not here.
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("deserialize failed", e);
        }
    }

    /** A deep copy through serialization. */
    public static Object deepCopy(Object object) {
        return deSerializedBytes(toByteSerialized(object));
    }

    /** An object of a JSON text. */
    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
