/*
 * Pairs four application constants with their lowercase app numbers, read through getAppnum; no
 * reverse lookup exists.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum ApplicationTypeEnum {

    EB("eb"),
    BGM("bgm"),
    BG("bg"),
    BGMD("bgmd");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
