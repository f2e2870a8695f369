package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * The database route of the budgeting tables.
 */
public class BgBaseConstant {

    public static final DBRoute epm = DBRoute.of("epm");

    private BgBaseConstant() {
    }
}
