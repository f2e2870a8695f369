package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ApproveBill.ApproveTempPojo;

/**
 * What the approval-bill plug-ins share.
 */
public class ApproveCommon {

    private ApproveCommon() {
    }

    /** The organisations an approval bill names, each with the range taken around it, once each in order. */
    public static List<Member> getListMember(List<ApproveTempPojo> orgList, Long viewId, Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Member> members = new LinkedHashMap<>();
        for (ApproveTempPojo pojo : orgList) {
            for (Member member : modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, pojo.getNumber(), pojo.getScope())) {
                members.putIfAbsent(member.getId(), member);
            }
        }
        return new ArrayList<>(members.values());
    }
}
