package kd.epm.eb.common.permission;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Function permission checks of the budgeting forms. A control, toolbar item or operation of a
 * form that EBPermissionUtils maps to a permission item ("entity@item@operation name") needs that
 * item: a user holds an item of an entity in a model through a row of eb_funcperm (user, model,
 * entity, permitem), and a root manager of the model holds them all.
 */
public interface EBPermission {

    IFormView getView();

    Long getModelId();

    /** Checks the permission item mapped to a control, item or operation key of the view's form. */
    default void checkPermission(IFormView view, String key) {
        if (view == null || key == null) {
            return;
        }
        Map<String, String> items = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap().get(view.getEntityId());
        String permItem = items == null ? null : items.get(key);
        if (permItem != null) {
            String[] parts = permItem.split("@");
            if (parts.length >= 3) {
                doEBCheckPermission(parts[0], parts[1], parts[2]);
            }
        }
    }

    /** 1 when the user holds the item of the entity in the model (or is its root manager), else 0. */
    default int checkItemPermission(Long userId, Long modelId, String appId, String entityId, String permItemId) {
        if (modelId != null && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return 1;
        }
        boolean has = QueryServiceHelper.exists("eb_funcperm", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("model", "=", modelId == null ? 0L : modelId), new QFilter("entity", "=", entityId),
                new QFilter("permitem", "=", permItemId)});
        return has ? 1 : 0;
    }

    /** Refuses, naming the operation, when the current user does not hold the item. */
    default void doEBCheckPermission(String entityId, String permItemId, String operationName) {
        Long userId = UserUtils.getUserId();
        if (checkItemPermission(userId, getModelId(), null, entityId, permItemId) == 0) {
            throw new KDBizException(ResManager.loadResFormat("您没有“%1”的操作权限。", "EBPermission_0", "epm-eb-common", operationName));
        }
    }
}
