/*
 * Names the four check results with multi-language texts only, with no code beyond the constant
 * itself; getName loads the text on every call.
 */
package kd.epm.eb.common.enums;

public enum ExamineReportSimpleResultEnum {

    PASS(new MultiLangEnumBridge("通过", "ExamineReportSimpleResultEnum_0", "epm-eb-common")),
    UN_PASS(new MultiLangEnumBridge("不通过", "ExamineReportSimpleResultEnum_1", "epm-eb-common")),
    ALL_PASS(new MultiLangEnumBridge("全部通过", "ExamineReportSimpleResultEnum_2", "epm-eb-common")),
    PARTLY_PASS(new MultiLangEnumBridge("部分通过", "ExamineReportSimpleResultEnum_3", "epm-eb-common"));

    private final MultiLangEnumBridge name;

    ExamineReportSimpleResultEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
