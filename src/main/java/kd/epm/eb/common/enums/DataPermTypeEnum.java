/*
 * Pairs the read and write permission kinds with lowercase numbers from getNumber.
 */
package kd.epm.eb.common.enums;

public enum DataPermTypeEnum {

    READ("read"),
    WRITE("write");

    private final String number;

    DataPermTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
