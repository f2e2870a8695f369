package kd.epm.eb.spread.template.afix.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Stores a template model (a fixed template with its area sheets) as Base64 text of its
 * serialized object graph, and reads it back.
 */
public class FixtemplateSerializerUtil {

    public static String toJson(ITemplateModel templateModel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(out)) {
            stream.writeObject(templateModel);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Null when the text is empty or is not a stored template model.
     */
    public static ITemplateModel read(String serial) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial.trim())))) {
            stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("kd.**;java.lang.*;java.util.**;java.math.*;java.time.*;!*"));
            Object object = stream.readObject();
            return object instanceof ITemplateModel ? (ITemplateModel) object : null;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
