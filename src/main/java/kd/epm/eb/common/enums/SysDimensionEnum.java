/*
 * Maps each system dimension to its number, short number, member tree entity, member structure
 * table and Chinese name, and resolves these from a dimension number. Lookups go by number, either
 * exactly or ignoring case. The helpers that return a tree entity or a table give the user-defined
 * ones when the number names no system dimension. Scenario, Process and Project share the
 * user-defined tree and table, so the lookup by tree entity skips them.
 */
package kd.epm.eb.common.enums;

/**
 * The system dimensions of a model: number, short number, member tree entity and table.
 */
public enum SysDimensionEnum {

    /**
     * Each constant's number equals its constant name, and the short number is the code used in
     * place of it, e.g. "EN" for Entity.
     */
    Entity("Entity", "EN", "epm_entitymembertree", "t_eb_structofent", "组织"),
    Account("Account", "AC", "epm_accountmembertree", "t_eb_structofaccount", "科目"),
    Year("Year", "FY", "epm_yearmembertree", "t_eb_structoffy", "财年"),
    Period("Period", "P", "epm_periodmembertree", "t_eb_structofperiod", "期间"),
    BudgetPeriod("BudgetPeriod", "BP", "epm_bperiodmembertree", "t_eb_structofbperiod", "预算期间"),
    Version("Version", "V", "epm_versionmembertree", "t_eb_structofversion", "版本"),
    Currency("Currency", "C", "epm_currencymembertree", "t_eb_structofcurrency", "币别"),
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree", "t_eb_structofaudittrial", "审计线索"),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree", "t_eb_structofchangetype", "变动类型"),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree", "t_eb_structoficentity", "往来组织"),
    DataType("DataType", "DT", "epm_datatypemembertree", "t_eb_structofdatetype", "数据类型"),
    Metric("Metric", "MT", "epm_metricmembertree", "t_eb_structofmetric", "度量"),
    /**
     * These three share epm_userdefinedmembertree and t_eb_structofdefined with user-defined
     * dimensions, which is why getEnumByTreeNumber leaves them out.
     */
    Scenario("Scenario", "S", "epm_userdefinedmembertree", "t_eb_structofdefined", "情景"),
    Process("Process", "PR", "epm_userdefinedmembertree", "t_eb_structofdefined", "过程"),
    Project("Project", "PJ", "epm_userdefinedmembertree", "t_eb_structofdefined", "项目");

    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;
    private final String memberTreetable;
    private final String chineseName;

    SysDimensionEnum(String number, String shortNumber, String memberTreemodel, String memberTreetable,
                     String chineseName) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
        this.chineseName = chineseName;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public String getChineseName() {
        return chineseName;
    }

    /**
     * Exact, case-sensitive match on number through EnumLookup.find.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        return EnumLookup.find(values(), SysDimensionEnum::getNumber, number);
    }

    /**
     * Linear scan with equalsIgnoreCase, e.g. "entity" gives Entity; a null number matches nothing
     * and gives null.
     */
    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The enum whose member tree entity is the given form number, or null. */
    public static SysDimensionEnum getEnumByTreeNumber(String treeNumber) {
        for (SysDimensionEnum e : values()) {
            // Without the table check, "epm_userdefinedmembertree" would resolve to Scenario, the
            // first constant declared with that entity; with the check, that form number gives
            // null.
            if (e.memberTreemodel.equals(treeNumber) && !"t_eb_structofdefined".equals(e.memberTreetable)) {
                return e;
            }
        }
        return null;
    }

    /** Member tree entity of a dimension; a dimension that is not a system one is user-defined. */
    public static String getMemberTreemodelByNumber(String number) {
        // e.g. "Account" gives epm_accountmembertree; a number for which the exact lookup gives
        // null, such as "Brand", gives epm_userdefinedmembertree.
        SysDimensionEnum e = getEnumByNumber(number);
        return e == null ? "epm_userdefinedmembertree" : e.memberTreemodel;
    }

    public static String getMemberTreemodelByNumberIgnoreCase(String number) {
        // Same default, but the number is matched ignoring case, so "account" also gives
        // epm_accountmembertree.
        SysDimensionEnum e = getEnumByNumberIgnoreCase(number);
        return e == null ? "epm_userdefinedmembertree" : e.memberTreemodel;
    }

    public static String getMemberTableByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // Table counterpart of the tree lookup, e.g. "Period" gives t_eb_structofperiod; an
        // unmatched number gets t_eb_structofdefined.
        return e == null ? "t_eb_structofdefined" : e.memberTreetable;
    }

    /** The number in its declared case, for a number given in lower case; else the number itself. */
    public static String getNumberByLowerCaseNumber(String number) {
        // Any casing works, e.g. "BUDGETPERIOD" gives "BudgetPeriod"; an unknown number comes back
        // unchanged.
        SysDimensionEnum e = getEnumByNumberIgnoreCase(number);
        return e == null ? number : e.number;
    }

    public static boolean include(String number, boolean ignoreCase) {
        // With ignoreCase the scan uses equalsIgnoreCase; otherwise the exact lookup is used, so
        // "entity" counts only when ignoreCase is true.
        return (ignoreCase ? getEnumByNumberIgnoreCase(number) : getEnumByNumber(number)) != null;
    }
}
