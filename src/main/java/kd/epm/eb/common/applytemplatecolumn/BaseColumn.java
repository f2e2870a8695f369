/*
 * A mutable description of one apply template column, filled through setters after construction. A
 * new column starts enabled and finally visible, with the other flags false, scale 0, and texts
 * and field type null.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class BaseColumn implements Serializable {

    private String key;
    private String title;
    private String grouptitle;
    private FieldTypeEnum fieldtype;
    private boolean ismustinput;
    private boolean ignoreDB;
    /**
     * Starts true, unlike the other flags, so a column stays enabled unless it is switched off.
     */
    private boolean enable = true;
    /**
     * Starts true, so a column is shown unless it is hidden.
     */
    private boolean finalVisible = true;
    /**
     * Zero until it is set.
     */
    private int scale;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public boolean getIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public boolean getIgnoreDB() {
        return ignoreDB;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isFinalVisible() {
        return finalVisible;
    }

    public void setFinalVisible(boolean finalVisible) {
        this.finalVisible = finalVisible;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
