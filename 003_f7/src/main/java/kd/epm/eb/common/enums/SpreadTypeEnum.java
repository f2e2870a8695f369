package kd.epm.eb.common.enums;

public enum SpreadTypeEnum {

    SPREADTYPE_REPORT(1),
    SPREADTYPE_TEMPLATE(2);

    private final int index;

    SpreadTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
