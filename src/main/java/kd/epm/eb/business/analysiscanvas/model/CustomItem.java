package kd.epm.eb.business.analysiscanvas.model;

/**
 * An item placed on an analysis canvas: its kind ("chart", "biz", "dupont" or another) and the
 * JSON of its settings.
 */
public class CustomItem {

    private String type;

    private String config;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
