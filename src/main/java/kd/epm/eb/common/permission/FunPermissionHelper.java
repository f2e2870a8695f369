package kd.epm.eb.common.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The models a user may work in: model managers (epm_modelmanager) and the users and roles that a
 * model's permission (epm_modelperm, entries of etype "bos_user" or "role" with the user in eusers)
 * names.
 */
public class FunPermissionHelper {

    private FunPermissionHelper() {
    }

    /** The models of the managers rows the filters select (filters on "user", "model"). */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_modelmanager", "model", filters)) {
            ids.add(IDUtils.toLong(row.get("model")));
        }
        return ids;
    }

    private static Set<Long> modelsByEntry(Long userId, String etype, ApplicationTypeEnum app) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "model,model.reporttype as reporttype",
                new QFilter[] {new QFilter("modelpermentry.etype", "=", etype), new QFilter("modelpermentry.eusers", "=", userId)})) {
            if (app == null || app.getIndex().equals(row.getString("reporttype"))) {
                ids.add(IDUtils.toLong(row.get("model")));
            }
        }
        return ids;
    }

    /** The models of an application whose permission names the current user. */
    public static Set<Long> getEffectiveByPermModel(String entityId, ApplicationTypeEnum app) {
        return modelsByEntry(UserUtils.getUserId(), "bos_user", app);
    }

    /** The models of an application whose permission names the user through a role. */
    public static Set<Long> getRoleModel(Long userId, String entity, ApplicationTypeEnum app) {
        return modelsByEntry(userId, "role", app);
    }

    public static Set<Long> getRoleModel(Long userId, String entity, ApplicationTypeEnum app, String formId, String permItem) {
        return getRoleModel(userId, entity, app);
    }

    /** Takes the users off the permission of a model. */
    public static void delPermByUser(Long modelId, List<Long> userIds) {
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("epm_modelperm", "id,model,modelpermentry.etype,modelpermentry.eusers",
                new QFilter[] {new QFilter("model", "=", modelId)});
        if (perm == null) {
            return;
        }
        perm.getDynamicObjectCollection("modelpermentry").removeIf(e -> userIds.contains(IDUtils.toLong(e.get("eusers"))));
        SaveServiceHelper.save(new DynamicObject[] {perm});
    }
}
