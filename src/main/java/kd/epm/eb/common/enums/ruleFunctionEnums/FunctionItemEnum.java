/*
 * Holds two string keys, "dimensionList" and "member", each returned by getKey.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum FunctionItemEnum {

    DIMENSIONLIST("dimensionList"),
    MEMBER("member");

    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
