/*
 * Maps three variable kinds to a number code, a localized name and a metadata key such as
 * "eb_judgecondition". getVariableTypeByNumber returns null for a null or unknown code instead of
 * throwing.
 */
package kd.epm.eb.formplugin.analysereport.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum VariableTypeEnum {
    Parameter("v_parameter",getParamName(),"eb_dimensionparameter"),
    Condition("v_condition",getCondName(),"eb_judgecondition"),
    Combination("v_combination",getCombName(),"eb_dimensioncombination");
    ;
    private String number;
    private MultiLangEnumBridge name;
    private String metadata;
    VariableTypeEnum(String number,MultiLangEnumBridge name,String metadata) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
    }

    public static VariableTypeEnum getVariableTypeByNumber(String number) {
        if(number == null) {
            return null;
        }
        for (VariableTypeEnum value : VariableTypeEnum.values()) {
            // The code is the receiver of equals, and the null guard above makes this comparison
            // safe from a NullPointerException.
            if(number.equals(value.number)) {
                return value;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The localized name is resolved on each call, not when the constant is created.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Replaces the name on the shared enum constant, which affects all code that uses it.
     */
    public void setName(String name) {
        this.name = new MultiLangEnumBridge(name, "", "");
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
    private static MultiLangEnumBridge getCondName() {
        return new MultiLangEnumBridge("判断条件","VariableTypeEnum_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCombName() {
        return new MultiLangEnumBridge("维度组合","VariableTypeEnum_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getParamName() {
        return new MultiLangEnumBridge("维度参数","VariableTypeEnum_0","epm-eb-formplugin");
    }

}
