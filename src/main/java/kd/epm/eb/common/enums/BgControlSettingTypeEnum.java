/*
 * Lists the control types, each with an int index, a number string and a multi-language name, and
 * finds a type by index through EnumLookup. validateRelation maps a control type to the finest
 * period detail it needs and compares that with a BgControlPeriodTypeEnum index, returning a
 * formatted message on a mismatch and an empty string otherwise.
 */
package kd.epm.eb.common.enums;

/**
 * How a control rule sums the budget over periods.
 */
public enum BgControlSettingTypeEnum {

    MONTH(1, "month", new MultiLangEnumBridge("按月控制", "BgControlSettingTypeEnum_0", "epm-eb-common")),
    QUARTER(2, "quarter", new MultiLangEnumBridge("按季控制", "BgControlSettingTypeEnum_1", "epm-eb-common")),
    HALFYEAR(3, "halfyear", new MultiLangEnumBridge("按半年控制", "BgControlSettingTypeEnum_2", "epm-eb-common")),
    YEAR(4, "year", new MultiLangEnumBridge("按年控制", "BgControlSettingTypeEnum_3", "epm-eb-common")),
    MONTH_ADDUP(5, "month_addup", new MultiLangEnumBridge("按月累计控制", "BgControlSettingTypeEnum_4", "epm-eb-common")),
    QUARTER_ADDUP(6, "quarter_addup", new MultiLangEnumBridge("按季累计控制", "BgControlSettingTypeEnum_5", "epm-eb-common")),
    HALFYEAR_ADDUP(7, "halfyear_addup", new MultiLangEnumBridge("按半年累计控制", "BgControlSettingTypeEnum_6", "epm-eb-common")),
    QUARTER_HALFYEAR_ADDUP(8, "quarter_halfyear_addup", new MultiLangEnumBridge("按季半年累计控制", "BgControlSettingTypeEnum_7", "epm-eb-common")),
    /**
     * Falls in the month group in validateRelation, so it needs period detail down to month.
     */
    MONTH_BY_YEAR_CURR_GROSS(9, "month_by_year_curr_gross", new MultiLangEnumBridge("按年度当期累计控制", "BgControlSettingTypeEnum_8", "epm-eb-common"));

    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    BgControlSettingTypeEnum(int index, String number, MultiLangEnumBridge name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Resolved through MultiLangEnumBridge on every call rather than cached.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Overloads the built-in valueOf(String) with an int form; an unknown index gives null instead
     * of an exception.
     */
    public static BgControlSettingTypeEnum valueOf(int index) {
        return EnumLookup.find(values(), BgControlSettingTypeEnum::getIndex, index);
    }

    /**
     * Checks a control type against the period detail (BgControlPeriodTypeEnum index): a control
     * finer than the periods are detailed to is rejected with a message; else the result is empty.
     */
    public static String validateRelation(int controlType, int periodClassify) {
        BgControlSettingTypeEnum type = valueOf(controlType);
        BgControlPeriodTypeEnum period = BgControlPeriodTypeEnum.valueOf(periodClassify);
        // An unknown code on either side is not a mismatch: the empty result means no error.
        if (type == null || period == null) {
            return "";
        }
        int finest;
        // Sets finest to the BgControlPeriodTypeEnum index of the control's granularity: month 1,
        // quarter 2, half year 3, and YEAR or any other type 4.
        switch (type) {
            case MONTH:
            case MONTH_ADDUP:
            case MONTH_BY_YEAR_CURR_GROSS:
                finest = BgControlPeriodTypeEnum.MONTH.getIndex();
                break;
            case QUARTER:
            case QUARTER_ADDUP:
            case QUARTER_HALFYEAR_ADDUP:
                finest = BgControlPeriodTypeEnum.QUARTER.getIndex();
                break;
            case HALFYEAR:
            case HALFYEAR_ADDUP:
                finest = BgControlPeriodTypeEnum.HALFYEAR.getIndex();
                break;
            default:
                finest = BgControlPeriodTypeEnum.YEAR.getIndex();
        }
        // A larger period index means coarser detail. Example: QUARTER_ADDUP gives finest 2; with
        // period MONTH, 1 > 2 is false and the result is empty, while with YEAR, 4 > 2 holds and
        // the message names the type.
        if (period.getIndex() > finest) {
            return kd.bos.dataentity.resource.ResManager.loadResFormat("控制方式“%1”与期间明细不匹配。", "BgControlSettingTypeEnum_9", "epm-eb-common", type.getName());
        }
        return "";
    }
}
