package kd.epm.eb.formplugin.bizRuleGroup2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;

/**
 * Shared helpers of the business-rule list: the chosen business model and the debug log.
 */
public class BizRuleGroupListCommon2 {

    private BizRuleGroupListCommon2() {
    }

    /** The id of the business model chosen in the list's "bizmodel" field, 0 when none. */
    public static Long getBizModelId(IDataModel model) {
        DynamicObject bizModel = (DynamicObject) model.getValue("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    public static void doLog(String message, Log log) {
        log.info(message);
    }
}
