// Stand-in for the host platform's API: the views of the org structure.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"), IS_COMPANY("15");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
