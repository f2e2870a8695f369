package kd.epm.eb.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * The function permissions of the budgeting forms, as other pages ask for them through the
 * service dispatcher ("EPMPermissionService"): a user holds an item (a button key) of a form in a
 * model through a row of eb_funcperm (user, model, entity, permitem), and the model's root
 * manager holds them all. A model's managers (epm_modelmanager) are the users whose model lists
 * show it.
 */
public class EPMPermissionService {

    /** Refuses when the user does not hold the item of the form in the model. */
    public void checkPermission(Long modelId, Long userId, Object appId, String formId, String permItem) {
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return;
        }
        boolean has = QueryServiceHelper.exists("eb_funcperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("model", "=", modelId), new QFilter("entity", "=", formId), new QFilter("permitem", "=", permItem)});
        if (!has) {
            throw new KDBizException(ResManager.loadKDString("您没有该操作的权限。", "EPMPermissionService_0", "epm-eb-business", new Object[0]));
        }
    }

    /** Makes each user a manager of the model, unless the user is one already. */
    public void addEPMPermByUsers(Long modelId, List<Long> userIds) {
        for (Long userId : userIds) {
            if (QueryServiceHelper.exists("epm_modelmanager", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)})) {
                continue;
            }
            DynamicObject manager = BusinessDataServiceHelper.newDynamicObject("epm_modelmanager");
            manager.set("model", modelId);
            manager.set("user", userId);
            SaveServiceHelper.save(new DynamicObject[]{manager});
        }
    }
}
