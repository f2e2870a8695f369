// Stand-in for the host platform's API: JSON helpers (Jackson).
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSONUtils() {
    }

    public static String toString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }

    public static <T> T parse(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }
}
