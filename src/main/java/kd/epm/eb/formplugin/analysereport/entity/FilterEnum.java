package kd.epm.eb.formplugin.analysereport.entity;

/**
 * The read state an analysis-report list is filtered by; the index is the value of the report
 * relation's "isread" flag.
 */
public enum FilterEnum {
    read("1"),
    unRead("0");

    private final String index;

    FilterEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
