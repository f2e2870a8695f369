/*
 * Converts spread managers to and from JSON through one shared Jackson ObjectMapper, which has a
 * custom serializer and deserializer registered for EbSpreadManager. Checked processing errors are
 * rethrown wrapped in IllegalStateException.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Writes a spread manager to JSON and reads it back, through EbSpreadManagerSerializer and
 * EbSpreadManagerDeserializer.
 */
public class EbSpreadManagerSerializerUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule();
        module.addSerializer(EbSpreadManager.class, new EbSpreadManagerSerializer());
        module.addDeserializer(EbSpreadManager.class, new EbSpreadManagerDeserializer());
        MAPPER.registerModule(module);
    }

    public static String toJson(IEbSpreadManager ebSpreadManager) {
        try {
            return MAPPER.writeValueAsString(ebSpreadManager);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static IEbSpreadManager read(String json) {
        try {
            // Reading always targets EbSpreadManager, so the concrete type returned is whatever
            // the registered deserializer builds.
            return MAPPER.readValue(json, EbSpreadManager.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
