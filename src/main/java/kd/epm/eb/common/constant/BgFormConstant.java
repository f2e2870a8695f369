package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the budgeting forms.
 */
public class BgFormConstant {

    public static final DBRoute DBROUTE = BgBaseConstant.epm;

    private BgFormConstant() {
    }
}
