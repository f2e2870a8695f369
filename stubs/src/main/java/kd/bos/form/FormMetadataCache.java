// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.plugin.Plugin;

/**
 * Reads the form metadata shipped with the main code, metadata/form-metadata.json: for each form
 * id its entity, its type ("base", "bill"), plug-ins and controls (an entry grid with the fields
 * of its rows, a tab with its pages, a list with its entity and columns, a button with the operation it
 * runs); under "list", the same for the entity's list page. Controls and fields keep the file's order.
 */
public class FormMetadataCache {
    private static final String RESOURCE = "metadata/form-metadata.json";
    private static JSONObject forms;

    private FormMetadataCache() {
    }

    /** A fresh copy of the form's metadata; a form the file does not name has no plug-ins. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject form = forms().getJSONObject(formId);
        return toConfig(form, formId);
    }

    /** Whether the file names the form. */
    public static boolean hasForm(String formId) {
        return formId != null && forms().containsKey(formId);
    }

    /** The metadata of the list page of an entity. */
    public static FormConfig getListConfig(String entityId) {
        JSONObject form = forms().getJSONObject(entityId);
        return toConfig(form == null ? null : form.getJSONObject("list"), entityId);
    }

    private static FormConfig toConfig(JSONObject form, String defaultEntity) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(defaultEntity);
        if (form == null) {
            return config;
        }
        if (form.getString("entity") != null) {
            config.setEntityTypeId(form.getString("entity"));
        }
        config.setFormType(form.getString("type"));
        JSONArray plugins = form.getJSONArray("plugins");
        if (plugins != null) {
            plugins.forEach(p -> config.getPlugins().add(new Plugin(p.toString())));
        }
        JSONArray columns = form.getJSONArray("columns");
        if (columns != null) {
            columns.forEach(c -> config.getListColumns().add(c.toString()));
        }
        JSONObject controls = form.getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> entry : controls.entrySet()) {
                if (entry.getValue() instanceof JSONObject) {
                    JSONObject control = (JSONObject) entry.getValue();
                    config.getControlTypes().put(entry.getKey(), control.getString("type"));
                    if (control.getString("entity") != null) {
                        config.getControlEntities().put(entry.getKey(), control.getString("entity"));
                    }
                    if (control.getJSONArray("columns") != null) {
                        config.getControlColumns().put(entry.getKey(), control.getJSONArray("columns").toJavaList(String.class));
                    }
                    if (control.getString("operation") != null) {
                        config.getControlOperations().put(entry.getKey(), control.getString("operation"));
                    }
                    JSONArray pages = control.getJSONArray("pages");
                    if (pages != null) {
                        config.getTabPages().put(entry.getKey(), pages.toJavaList(String.class));
                    }
                    JSONObject fields = control.getJSONObject("fields");
                    if (fields != null) {
                        config.getEntryFields().put(entry.getKey(), new ArrayList<>(fields.keySet()));
                        fields.forEach((key, type) -> config.getControlTypes().put(key, String.valueOf(type)));
                    }
                } else {
                    config.getControlTypes().put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return config;
    }

    private static synchronized JSONObject forms() {
        if (forms == null) {
            try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                forms = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + RESOURCE, e);
            }
        }
        return forms;
    }
}
