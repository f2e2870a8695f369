package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The version of a model's cube, raised when its structure changes so that caches of it are read anew.
 */
public class CubeUtils {

    private CubeUtils() {
    }

    public static void updateCubeVersion(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (model == null) {
            return;
        }
        Object version = model.get("cubeversion");
        model.set("cubeversion", version == null ? 1L : Long.parseLong(version.toString()) + 1);
        SaveServiceHelper.save(new DynamicObject[] {model});
    }
}
