/*
 * Gives each of the two audit trail uses a string code, read through getCode.
 */
package kd.epm.eb.common.enums;

public enum AuditTrailUseEnum {

    MANUAL("1"),
    AUTO_OFFSET("2");

    private final String code;

    AuditTrailUseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
