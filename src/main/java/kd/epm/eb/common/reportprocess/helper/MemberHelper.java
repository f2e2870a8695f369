package kd.epm.eb.common.reportprocess.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class MemberHelper {

    /** The ids of the entity members the range takes from the org in the org view (RangeEnum value). */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCache, Long viewId, Long orgId, int range) {
        Set<Long> ids = new LinkedHashSet<>(16);
        String entityDim = SysDimensionEnum.Entity.getNumber();
        Member org = modelCache.getDimension(entityDim).getMember(orgId);
        if (org != null) {
            for (Member member : modelCache.getMember(entityDim, viewId, org.getNumber(), range)) {
                ids.add(member.getId());
            }
        }
        return ids;
    }
}
