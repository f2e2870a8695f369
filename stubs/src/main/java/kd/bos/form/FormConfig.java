// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.Plugin;

/** A form's metadata: its entity, its plug-ins, and the type of each control key. */
public class FormConfig {
    private String entityTypeId;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private final Map<String, List<String>> entryFields = new LinkedHashMap<>();
    private final List<String> listColumns = new ArrayList<>();
    private final Map<String, List<String>> tabPages = new LinkedHashMap<>();
    private final Map<String, String> controlEntities = new LinkedHashMap<>();
    private final Map<String, List<String>> controlColumns = new LinkedHashMap<>();
    private final Map<String, String> controlOperations = new LinkedHashMap<>();
    private String formType;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /** Control key to control type (the simple class name, e.g. TreeView). */
    public Map<String, String> getControlTypes() {
        return controlTypes;
    }

    /** Entry grid key to the keys of the fields in its rows. */
    public Map<String, List<String>> getEntryFields() {
        return entryFields;
    }

    /** List control key to the entity whose rows it shows. */
    public Map<String, String> getControlEntities() {
        return controlEntities;
    }

    /** List control key to the columns it shows. */
    public Map<String, List<String>> getControlColumns() {
        return controlColumns;
    }

    /** Button key to the operation it runs when clicked. */
    public Map<String, String> getControlOperations() {
        return controlOperations;
    }

    /** Tab key to the keys of its pages. */
    public Map<String, List<String>> getTabPages() {
        return tabPages;
    }

    /** The kind of form: "base" (base data), "bill", or null for a plain form. */
    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    /** The fields a list page shows. */
    public List<String> getListColumns() {
        return listColumns;
    }
}
