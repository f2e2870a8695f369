package kd.epm.eb.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The member permissions of the permission-controlled dimensions of a model.
 */
public class PermControlDimUtil {

    private PermControlDimUtil() {
    }

    /**
     * Readies the member permissions of a model whose members were replaced (after an import):
     * a permission on a member that the model no longer holds is removed.
     */
    public static void prePermControlDim(Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> staleIds = new HashSet<>(16);
        for (DynamicObject perm : QueryServiceHelper.query("eb_dimmembperm", "id,dimension,member",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            if (modelCacheHelper.getMember(perm.getString("dimension"), perm.getLong("member")) == null) {
                staleIds.add(perm.getLong("id"));
            }
        }
        if (!staleIds.isEmpty()) {
            DeleteServiceHelper.delete("eb_dimmembperm", new QFilter[] {new QFilter("id", "in", staleIds)});
        }
    }
}
