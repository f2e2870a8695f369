package kd.epm.eb.common.elasticsearch;

/**
 * The events that write OLAP data, for the data audit.
 */
public enum OlapDataAuditEventEnum {

    Report("report"),
    ReportImport("reportimport"),
    BudgetControl("budgetcontrol");

    private final String number;

    OlapDataAuditEventEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
