package kd.epm.eb.model.permission;

import java.util.ArrayList;
import java.util.List;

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
    public static List<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser(null);
    }

    /**
     * 当前用户管理的、属于该应用的模型；应用为空时不限应用
     */
    public static List<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", UserUtils.getUserId()));
        if (application != null) {
            filters.add(new QFilter("model.reporttype", "=", application.getIndex()));
        }
        List<Long> modelIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_modelmanager", "model.id", filters.toArray(new QFilter[0]))) {
            Long modelId = row.getLong("model.id");
            if (!modelIds.contains(modelId)) {
                modelIds.add(modelId);
            }
        }
        return modelIds;
    }
}
