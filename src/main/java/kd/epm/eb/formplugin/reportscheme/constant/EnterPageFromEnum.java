package kd.epm.eb.formplugin.reportscheme.constant;

/**
 * How the report-preparation page was entered; its code is kept in the page cache ("enterPageFrom").
 */
public enum EnterPageFromEnum {

    /** From the menu. */
    NORMAL("normal"),
    /** From an approval bill. */
    APPROVE("approve"),
    /** From an approval message. */
    MSGAPPROVE("msgapprove");

    private final String code;

    EnterPageFromEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
