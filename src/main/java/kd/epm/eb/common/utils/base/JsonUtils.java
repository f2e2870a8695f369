/*
 * Turns objects into JSON text and back through Jackson, using two shared mappers configured once
 * when the class loads: one writes every property and the other leaves out nulls, and both ignore
 * JSON properties the target class lacks. Reading a null or empty text, or a null node, gives null
 * instead of an error. Every IOException is rethrown as an IllegalArgumentException, so callers
 * need no checked handling.
 */
package kd.epm.eb.common.utils.base;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text of objects and back (Jackson); unknown properties are ignored when reading.
 */
public class JsonUtils {

    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves all calls. Without
     * the disabled feature, any JSON property with no matching Java property would make the read
     * fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectMapper NON_NULL_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JsonUtils() {
    }

    /**
     * Keeps the IOException as the cause and puts "json: " before its message, so both parse and
     * write errors come out as unchecked argument errors.
     */
    private static IllegalArgumentException fail(IOException e) {
        return new IllegalArgumentException("json: " + e.getMessage(), e);
    }

    public static String getJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** As getJsonString, leaving out null properties. */
    public static String getWithoutNullJsonString(Object object) {
        try {
            return NON_NULL_MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** The object of a JSON text; null for a null or empty text. */
    public static <T> T readValue(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** The object of a JSON node; null for a missing node. */
    public static <T> T readValue(JsonNode node, Class<T> clazz) {
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            // A textual node holds JSON inside a string, so its text is parsed a second time; any
            // other node, such as an object, is bound straight from the tree.
            return node.isTextual() ? MAPPER.readValue(node.asText(), clazz) : MAPPER.treeToValue(node, clazz);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** A deep copy through the JSON form. */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T object) {
        // Writes with MAPPER and reads back as the object's runtime class, so the copy holds only
        // what Jackson both writes and binds.
        return object == null ? null : (T) readValue(getJsonString(object), object.getClass());
    }
}
