/*
 * Reads a bill's control settings from eb_bgcontrolparam into an array of three flags, indexed by
 * the constants below. The isXxx readers answer one flag each and give false for a null array or
 * one too short to hold that index, so callers can pass whatever getManagerParam returned.
 */
package kd.epm.eb.common.utils.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据的管控参数（eb_bgcontrolparam，按单据和组织设置）：
 * [0] 是否控制，[1] 超额时检查预占额度（成员权限），[2] 超额时提示超额明细。
 * 组织上的设置优先于不限组织的设置；都没有时控制、其余不启用。
 */
public class BgContParamUtils {

    public static final int CONTROL = 0, CHECK_MEM_PERMISSION = 1, SHOW_BEYOND_MESSAGE = 2;

    public static boolean[] getManagerParam(String entityNumber, Long orgId) {
        // The result when no bill is given or no row applies: control on, the other two flags off.
        boolean[] param = new boolean[] {true, false, false};
        if (entityNumber == null) {
            return param;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_bgcontrolparam",
                "org.id, iscontrol, ischeckmemperm, isshowbeyond", new QFilter[] {new QFilter("fieldtable", "=", entityNumber)});
        DynamicObject use = null;
        // A row for the organization is taken and ends the loop, while a row with organization 0
        // is kept only if nothing was chosen yet. For example, rows for org 0 then org 7 with
        // orgId 7 end on the org-7 row; with orgId null, only org-0 rows can be chosen.
        for (DynamicObject row : rows) {
            long rowOrg = row.getLong("org.id");
            if (orgId != null && rowOrg == orgId) {
                use = row;
                break;
            }
            if (rowOrg == 0L && use == null) {
                use = row;
            }
        }
        if (use != null) {
            param[CONTROL] = use.getBoolean("iscontrol");
            param[CHECK_MEM_PERMISSION] = use.getBoolean("ischeckmemperm");
            param[SHOW_BEYOND_MESSAGE] = use.getBoolean("isshowbeyond");
        }
        return param;
    }

    public static boolean isControl(boolean[] param) {
        return param != null && param.length > CONTROL && param[CONTROL];
    }

    public static boolean isShowCheckMemPermission(boolean[] param) {
        return param != null && param.length > CHECK_MEM_PERMISSION && param[CHECK_MEM_PERMISSION];
    }

    public static boolean isShowBeyondMessage(boolean[] param) {
        return param != null && param.length > SHOW_BEYOND_MESSAGE && param[SHOW_BEYOND_MESSAGE];
    }
}
