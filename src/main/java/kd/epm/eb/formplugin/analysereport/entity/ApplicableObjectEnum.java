/*
 * Lists the objects a rule can apply to. Each constant pairs a string index "0" to "6" with a
 * localized name, built by the private static factories below and resolved on every getName call.
 * getEnumByIndex maps a stored index back to its constant and throws KDBizException when none
 * matches. isRateEnum flags the three growth-rate kinds, with indices "3", "5" and "6".
 */
package kd.epm.eb.formplugin.analysereport.entity;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ApplicableObjectEnum {
    None("0",getNoneMame()),
    Self("1",getSelfName()),
    YearOnYear("2",getYOYName()),
    YoyGrowth("3",getYGName()),
    Ring("4",getRingName()),
    RingGrowth("5",getRGName()),
    BudgetExeGrowth("6",getBEName());

    private String index;
    private MultiLangEnumBridge name;

    ApplicableObjectEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Enum constants are singletons, so this setter and setName change the value for all code that
     * uses the constant.
     */
    public void setIndex(String index) {
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(String name) {
        this.name = new MultiLangEnumBridge(name, "", "");
    }

    @Override
    public String toString() {
        // Concatenating name uses the bridge object's own toString, not the localized text that
        // getName returns.
        return "ApplicableObjectEnum{" +
                "index='" + index + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    public static ApplicableObjectEnum getEnumByIndex(String index) {
        for (ApplicableObjectEnum value : ApplicableObjectEnum.values()) {
            // A null index throws NullPointerException here instead of KDBizException.
            if(index.equals(value.index)) {
                return value;
            }
        }
        throw new KDBizException("not find ApplicableObjectEnum by index: " + index);
    }
    public static boolean isRateEnum(String index) {
        // The constant's index is the receiver of equals, so a null or unknown index returns
        // false.
        return YoyGrowth.index.equals(index) || RingGrowth.index.equals(index) || BudgetExeGrowth.index.equals(index);
    }
    private static MultiLangEnumBridge getBEName() {
        return new MultiLangEnumBridge("预算执行率","ApplicableObjectEnum_6","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRGName() {
        return new MultiLangEnumBridge("环比增长率","ApplicableObjectEnum_5","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRingName() {
        return new MultiLangEnumBridge("环比","ApplicableObjectEnum_4","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getYGName() {
        return new MultiLangEnumBridge("同比增长率","applicableObjectEnum_3","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getYOYName() {
        return new MultiLangEnumBridge("同比","ApplicableObjectEnum_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getSelfName() {
        return new MultiLangEnumBridge("自身","ApplicableObjectEnum_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getNoneMame() {
        return new MultiLangEnumBridge("不适用","ApplicableObjectEnum_0","epm-eb-formplugin");
    }
}
