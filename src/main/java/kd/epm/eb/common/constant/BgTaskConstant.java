package kd.epm.eb.common.constant;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The page-dimension F7 fields of the task and report forms: "ebf7_" followed by the lower-case
 * dimension number, one for each system dimension and "ebf7_customize1".."ebf7_customize10" for user-defined ones.
 */
public class BgTaskConstant {

    private static final BgTaskConstant INSTANCE = new BgTaskConstant();

    private final String[] f7Keys;

    private BgTaskConstant() {
        SysDimensionEnum[] dims = SysDimensionEnum.values();
        f7Keys = new String[dims.length + 10];
        for (int i = 0; i < dims.length; i++) {
            f7Keys[i] = "ebf7_" + dims[i].getNumber().toLowerCase();
        }
        for (int i = 0; i < 10; i++) {
            f7Keys[dims.length + i] = "ebf7_customize" + (i + 1);
        }
    }

    public static BgTaskConstant getInstance() {
        return INSTANCE;
    }

    public String[] getF7Keys() {
        return f7Keys.clone();
    }
}
