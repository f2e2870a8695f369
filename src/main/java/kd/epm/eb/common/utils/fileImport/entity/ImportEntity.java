/*
 * Holds the description of an import template as a serializable bean that callers fill through its
 * setters and the header map.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An import template: its name, the sheet's title and notes, and its columns by position.
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String templateName;
    private String sheetTitle;
    private String sheetNotes;
    /**
     * A LinkedHashMap keeps the columns in the order they were put in, and the getter hands out
     * this same map for callers to fill.
     */
    private final Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }
}
