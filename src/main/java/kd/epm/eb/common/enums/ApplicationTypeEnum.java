package kd.epm.eb.common.enums;

/**
 * The budgeting applications; the report type of a model is one of their indexes.
 */
public enum ApplicationTypeEnum {

    EB("1", "eb"),
    BGM("2", "bgm"),
    BG("3", "bg"),
    BGMD("4", "bgmd"),
    BGRP("5", "bgrp");

    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    public static ApplicationTypeEnum getEnumByIndex(String index) {
        return EnumLookup.find(values(), ApplicationTypeEnum::getIndex, index);
    }

    /** The application of an app number; a form of another app falls back to the view's app. */
    public static ApplicationTypeEnum getEnumByNumber(String appnum, kd.bos.form.IFormView view) {
        for (ApplicationTypeEnum e : values()) {
            if (e.appnum.equalsIgnoreCase(appnum)) {
                return e;
            }
        }
        if (view != null && view.getFormShowParameter() != null) {
            String parentApp = view.getFormShowParameter().getAppId();
            if (parentApp != null && !parentApp.equalsIgnoreCase(appnum)) {
                return getEnumByNumber(parentApp, null);
            }
        }
        return null;
    }

    public static boolean isEB(String reportType) {
        return EB.index.equals(reportType);
    }

    public static boolean isBGMD(String reportType) {
        return BGMD.index.equals(reportType);
    }
}
