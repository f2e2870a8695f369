/*
 * Tells a model's application type by comparing its report type with an ApplicationTypeEnum index,
 * and whether a user manages it, by an existence query on epm_modelmanager.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A model's kind, and the user's standing in it (model managers in epm_modelmanager, a manager with
 * "isroot" has the root permission).
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    public static boolean isBGMDModel(Long modelId) {
        return ApplicationTypeEnum.BGMD.getIndex().equals(CommonUtils.getReportType(modelId));
    }

    public static boolean isEBModel(DynamicObject model) {
        // A null row counts as not an EB model rather than failing.
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }

    public static boolean isModelManager(Long modelId) {
        // Checks only the current request's user and ignores the isroot flag, so any manager row
        // of the model counts.
        return QueryServiceHelper.exists("epm_modelmanager", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("user", "=", UserUtils.getUserId())});
    }

    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return QueryServiceHelper.exists("epm_modelmanager", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("user", "=", userId), new QFilter("isroot", "=", true)});
    }
}
