package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The organisations the current user may read.
 */
public class EntityDimPermHelper {

    /**
     * The ids of the Entity members the user may read in a business model: given a data set, in
     * the data set's business model; an id that is no data set is taken as the business model.
     */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long dataSetId) {
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
        return DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId,
                IDUtils.isEmptyLong(busModelId) ? dataSetId : busModelId, false);
    }
}
