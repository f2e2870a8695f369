/*
 * Maps each rule function to a short name and the kind of value it returns, which is bool, number
 * or member.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The functions a business rule formula may call.
 */
public enum RuleFunctionEnum {

    IsChild("ISC", RuleFunctionTypeEnum.Bool),
    Count("CNT", RuleFunctionTypeEnum.Number),
    RecognitionP("RP", RuleFunctionTypeEnum.Member),
    RecognitionSP("RSP", RuleFunctionTypeEnum.Member),
    RecognitionPC("RPC", RuleFunctionTypeEnum.Member);

    private final String shortName;
    private final RuleFunctionTypeEnum functionType;

    RuleFunctionEnum(String shortName, RuleFunctionTypeEnum functionType) {
        this.shortName = shortName;
        this.functionType = functionType;
    }

    public String getShortName() {
        return shortName;
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    /**
     * Returns the constant's name, e.g. "IsChild", not the short name "ISC".
     */
    public String getName() {
        return name();
    }

    /**
     * Matches the constant name ignoring case, so "count" gives Count while "CNT" gives null
     * because the short name is not matched.
     */
    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        for (RuleFunctionEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
