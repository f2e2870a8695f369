package kd.epm.eb.formplugin.api;

/**
 * Results of the budget return and close web APIs, as the alias the caller reads.
 */
public enum ReturnAndCloseEnum {

    SUCCESS("success"),
    FAIL("fail:");

    private final String alis;

    ReturnAndCloseEnum(String alis) {
        this.alis = alis;
    }

    public String getAlis() {
        return alis;
    }
}
