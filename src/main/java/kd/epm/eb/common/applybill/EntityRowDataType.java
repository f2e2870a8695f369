package kd.epm.eb.common.applybill;

/** The data type of a bill row (its fourth value): a detail row added on the bill, or one edited from the source data. */
public enum EntityRowDataType {
    NEW_DETAIL("1"),
    EDIT_DETAIL("2");

    private final String number;

    EntityRowDataType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static boolean isDetailData(String dataType) {
        return NEW_DETAIL.number.equals(dataType) || EDIT_DETAIL.number.equals(dataType);
    }
}
