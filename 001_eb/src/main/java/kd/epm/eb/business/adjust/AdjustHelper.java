package kd.epm.eb.business.adjust;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;

/**
 * Helpers of the budget adjustment rule and bill: the user-defined dimensions an adjustment shows,
 * each in its column "adjcustomdim1" ... "adjcustomdim20".
 */
public class AdjustHelper {

    private static final int MAX_CUSTOM_DIMS = 20;

    private AdjustHelper() {
    }

    /**
     * The user-defined dimensions of the business model's datasets, in dimension order, with their
     * id (as text), number, name and column key.
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection customDims = new DynamicInfoCollection("customdims", "id", "number", "name", "controlkey");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getDimensionListByBusModel(bizModelId);
        int index = 0;
        for (Dimension dimension : dimensions) {
            if (index < MAX_CUSTOM_DIMS && BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                index++;
                customDims.addInfo(String.valueOf(dimension.getId()), dimension.getNumber(), dimension.getName(), "adjcustomdim" + index);
            }
        }
        return customDims;
    }

    /** Those of the custom dimensions that the dataset has. */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        DynamicInfoCollection rowDims = new DynamicInfoCollection(customDims.getName(), customDims.getPropNames());
        Set<String> datasetDimIds = new HashSet<>(16);
        if (datasetId != null && datasetId != 0L) {
            for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId)) {
                datasetDimIds.add(String.valueOf(dimension.getId()));
            }
        }
        for (DynamicInfoCollection.InfoObject dim : customDims.getValues()) {
            if (datasetDimIds.contains((String) dim.getValueByPropName("id"))) {
                rowDims.addInfo(dim.getValues().toArray());
            }
        }
        return rowDims;
    }
}
