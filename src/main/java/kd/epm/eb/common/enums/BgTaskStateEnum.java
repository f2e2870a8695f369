/*
 * Pairs each task state with a numeric string code from "0" to "4" and a multi-language name,
 * which getName loads through MultiLangEnumBridge on every call. No lookup maps a code back to a
 * state.
 */
package kd.epm.eb.common.enums;

public enum BgTaskStateEnum {

    UNPREPARED("0", new MultiLangEnumBridge("无需编制", "BgTaskStateEnum_0", "epm-eb-common")),
    UNSTARTED("1", new MultiLangEnumBridge("未开始", "BgTaskStateEnum_1", "epm-eb-common")),
    UNDERWAY("2", new MultiLangEnumBridge("编制中", "BgTaskStateEnum_2", "epm-eb-common")),
    COMPLETED("3", new MultiLangEnumBridge("已完成", "BgTaskStateEnum_3", "epm-eb-common")),
    READONLY("4", new MultiLangEnumBridge("只读", "BgTaskStateEnum_4", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BgTaskStateEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
