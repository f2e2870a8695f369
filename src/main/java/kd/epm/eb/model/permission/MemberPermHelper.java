/*
 * Answers model-permission questions for the current user. The two checks pass straight through to
 * ModelServiceHelper. The managed-model lookup reads epm_modelmanager rows by user id and,
 * optionally, by the model's report type, then returns the model ids in query order.
 */
package kd.epm.eb.model.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 用户在模型上的权限：模型管理员（epm_modelmanager）及根权限
 */
public class MemberPermHelper {

    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        return ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
    }

    public static boolean isModelManager(Long modelId) {
        return ModelServiceHelper.isModelManager(modelId);
    }

    /**
     * 当前用户管理的模型
     */
    public static Set<Long> getLimitedModelListByUser() {
        // A null application adds no report-type filter, so models of every application count.
        return getLimitedModelListByUser(null);
    }

    /**
     * 当前用户管理的、属于该应用的模型；应用为空时不限应用
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", UserUtils.getUserId()));
        if (application != null) {
            // Matches the model's reporttype against the application's index, the same field and
            // value ModelUtil filters epm_model on.
            filters.add(new QFilter("model.reporttype", "=", application.getIndex()));
        }
        // The LinkedHashSet drops a model listed twice and keeps the query's order; each call
        // returns a new set, which UserSelectUtil then adds to.
        Set<Long> modelIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_modelmanager", "model.id", filters.toArray(new QFilter[0]))) {
            modelIds.add(row.getLong("model.id"));
        }
        return modelIds;
    }
}
