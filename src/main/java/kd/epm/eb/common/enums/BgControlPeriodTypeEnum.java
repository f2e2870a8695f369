package kd.epm.eb.common.enums;

/**
 * How finely the budget periods of a control rule are detailed.
 */
public enum BgControlPeriodTypeEnum {

    MONTH(1),
    QUARTER(2),
    HALFYEAR(3),
    YEAR(4);

    private final int index;

    BgControlPeriodTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static BgControlPeriodTypeEnum valueOf(int index) {
        return EnumLookup.find(values(), BgControlPeriodTypeEnum::getIndex, index);
    }
}
