/*
 * Pairs each aggregation operator with its one-character sign, returned by getSign.
 */
package kd.epm.eb.common.enums;

public enum AggOprtEnum {

    ADD("+"),
    SUB("-"),
    MULTI("*"),
    SKIP("~");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
