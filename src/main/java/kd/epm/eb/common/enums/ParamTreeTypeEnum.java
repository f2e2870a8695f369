/*
 * Pairs two parameter tree types with lowercase code strings, read through getCode.
 */
package kd.epm.eb.common.enums;

public enum ParamTreeTypeEnum {

    BGMD_RULE("bgmd_rule"),
    BGM_REPORT_CONTROL("bgm_report_control");

    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
