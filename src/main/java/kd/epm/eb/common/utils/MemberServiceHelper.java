package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

/**
 * Member reads outside the model cache.
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** Refuses a member a template names that is not in the dimension (or the view it is read through). */
    public static void memberNotExist(String dimNumber, String memberNumber, Long viewId) {
        throw new KDBizException(ResManager.loadResFormat("维度“%1”中不存在成员“%2”。", "MemberServiceHelper_0", "epm-eb-common",
                dimNumber, memberNumber));
    }

    /** The member rows (id, number, name) of the ids, by dimension number and then id. */
    public static Map<String, Map<Object, DynamicObject>> queryByIds(Map<String, Dimension> dimensions, Map<String, Set<Long>> memberIds) {
        Map<String, Map<Object, DynamicObject>> result = new HashMap<>();
        for (Map.Entry<String, Set<Long>> entry : memberIds.entrySet()) {
            Dimension dimension = dimensions.get(entry.getKey());
            String entity = dimension != null && dimension.getMemberModel() != null ? dimension.getMemberModel()
                    : SysDimensionEnum.getMemberTreemodelByNumber(entry.getKey());
            result.put(entry.getKey(), BusinessDataServiceHelper.loadFromCache(entity, "id,number,name,longnumber",
                    new QFilter[] {new QFilter("id", "in", entry.getValue())}));
        }
        return result;
    }
}
