/*
 * Static helpers for integration queries, called without an instance.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 数据集成的查询方案
 */
public class DataIntegrationService {

    /**
     * Private, so the class is used only through its static method.
     */
    private DataIntegrationService() {
    }

    /**
     * 保存的查询按模型当前的成员刷新：成员按编码（有视图时在视图中）重新取ID，已不存在的成员去掉
     */
    public static List<DataIntegrationQuery> getDataIntegrationQueryList(List<DataIntegrationQuery> queries, Long modelId, Map<String, Long> viewMap) {
        // Holds the same query objects that were passed in. Their member lists and member ids are
        // changed in place.
        List<DataIntegrationQuery> result = new ArrayList<>(queries.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DataIntegrationQuery query : queries) {
            // A null query, or one with no dimension number, is dropped from the result.
            if (query == null || query.getDimNumber() == null) {
                continue;
            }
            // A null member list is left null and the query is still kept.
            if (query.getDataIntegrationMemberPojoList() != null) {
                List<DataIntegrationMemberPojo> members = new ArrayList<>();
                // The view for this dimension, if any. A null or 0 view id means the lookup runs
                // over the whole dimension.
                Long viewId = viewMap == null ? null : viewMap.get(query.getDimNumber());
                for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                    Member member = viewId == null || viewId == 0L ? modelCache.getMember(query.getDimNumber(), pojo.getMemberNumberString())
                            : modelCache.getMember(query.getDimNumber(), viewId, pojo.getMemberNumberString());
                    // A member number no longer in the model is dropped. A number still found
                    // keeps its pojo, with the id overwritten by the current one.
                    if (member != null) {
                        pojo.setMemberIdLong(member.getId());
                        members.add(pojo);
                    }
                }
                query.setDataIntegrationMemberPojoList(members);
            }
            result.add(query);
        }
        return result;
    }
}
