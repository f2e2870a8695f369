package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * How a model is transferred: the whole model, only the filtered records, or a subordinate model.
 */
public enum OutputTypeEnum {

    DEFAULT(0, false, false),
    PARTIAL(1, true, false),
    MAINSUB(2, true, true);

    private final int code;

    private final boolean partial;

    private final boolean mainSubModel;

    OutputTypeEnum(int code, boolean partial, boolean mainSubModel) {
        this.code = code;
        this.partial = partial;
        this.mainSubModel = mainSubModel;
    }

    public int getCode() {
        return code;
    }

    public boolean isPartial() {
        return partial;
    }

    public boolean isMainSubModel() {
        return mainSubModel;
    }

    /** The type with this code; DEFAULT for an unknown code. */
    public static OutputTypeEnum values(int code) {
        for (OutputTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DEFAULT;
    }
}
