/*
 * Labels each analysis tree node with a stored value and a Chinese text that is localized on every
 * call.
 */
package kd.epm.eb.common.execanalyse;

import kd.bos.dataentity.resource.ResManager;

/** The nodes of the analysis tree: all analyses, multi-dimensional analysis and execution analysis. */
public enum AnalyseType {
    ALL("all", "全部"),
    MULTI_DIM("multidim", "多维分析"),
    EXECUTE("execute", "执行分析");

    private final String value;
    private final String desc;

    AnalyseType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    /**
     * The resource key is built from the constant name, e.g. AnalyseType_MULTI_DIM, and desc is
     * passed as the default text.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, "AnalyseType_" + name(), "epm-eb-common");
    }

    /**
     * Exact match on value; an unknown value gives null.
     */
    public static AnalyseType getEnumByValue(String value) {
        for (AnalyseType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
