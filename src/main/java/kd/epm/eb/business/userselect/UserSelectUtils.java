/*
 * Reads and stores, through UserSelectUtil, the model and business model that a user last picked
 * on the current view.
 */
package kd.epm.eb.business.userselect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 用户在当前应用上选择的模型、业务模型
 */
public class UserSelectUtils {

    /**
     * 用户上次选择的模型；没有选择或模型不可用时取应用下第一个模型
     */
    public static Long getUserSelectModelId(IFormView view) {
        return UserSelectUtil.getModelIdAfterCreateNewData(view, null, false);
    }

    /**
     * 记住模型及其业务模型
     */
    public static void saveUserSelectBusinessModelId(IFormView view, Long modelId, Long businessModelId) {
        DynamicObject select = UserSelectUtil.getUserSelect(view);
        // Saving is skipped only when both stored ids already match; a missing selection always
        // leads to a save.
        if (select != null && IDUtils.toLong(select.get("businessmodel")).equals(businessModelId)
                && IDUtils.toLong(select.get("model")).equals(modelId)) {
            return;
        }
        // Stores the pair only when it differs from what is held.
        UserSelectUtil.saveUserSelectBusinessModelId(view, modelId, businessModelId);
    }
}
