package kd.epm.eb.common.member.f7;

/**
 * Constants of the member pickers: the ids of the variable nodes a member tree adds, and the fields
 * a node shows (number, name).
 */
public class F7Constant {

    public static final Long VAR_TYPE_ID = -100L;
    public static final Long SINGLE_VAR_ID = -101L;
    public static final Long MULTI_VAR_ID = -102L;
    public static final String[] DEFAULT_SHOW_FIELDS = {"number", "name"};

    private F7Constant() {
    }
}
