/*
 * Finds the report processes for a request's template-entity pairs with one database query.
 * getReportProcessList first turns each pair into exact template|entity keys with the model cache.
 * It then queries eb_reportprocess through ReportProcessServiceImpl, using the model, period, data
 * type and version filter plus IN lists of templates and entities. Last, it keeps only the rows
 * whose template|entity key was asked for.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;

/**
 * The report processes of a request's template-entity pairs. A pair with an org range covers the
 * members the range takes from its entity in the request's org view.
 */
public class ReportProcessAggService {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    public List<ReportProcess> getReportProcessList(BaseRptProcessRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String entityDim = SysDimensionEnum.Entity.getNumber();
        // Exact template|entity keys. The IN lists alone also match cross combinations: asking for
        // (T1,E1) and (T2,E2) makes the query return (T1,E2) too, and the pairs check at the end
        // drops it.
        Set<String> pairs = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        for (TemplateEntityDto dto : request.getTemplateEntityList()) {
            Set<Long> ids = new HashSet<>(16);
            Member entity = modelCache.getDimension(entityDim).getMember(dto.getEntityId());
            // An org range is used only when the cache knows the entity; with a null range, or an
            // entity id the cache lacks, the pair falls back to the entity id itself.
            if (dto.getOrgRange() != null && entity != null) {
                // ids gets only what getMember returns, so the entity's own id is matched only if
                // that list includes it.
                for (Member member : modelCache.getMember(entityDim, request.getOrgViewId(), entity.getNumber(), dto.getOrgRange())) {
                    ids.add(member.getId());
                }
            } else {
                ids.add(dto.getEntityId());
            }
            // The template is added even when the range returns no members; it then adds no pair
            // and matches no row.
            templateIds.add(dto.getTemplateId());
            for (Long id : ids) {
                entityIds.add(id);
                pairs.add(dto.getTemplateId() + "|" + id);
            }
        }
        // pairs is empty only when the list is empty or every range returned nothing; returning
        // here skips a query with empty IN lists.
        if (pairs.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = ReportProcessServiceImpl.getDimFilter(request.getModelId(), request.getPeriodId(),
                request.getDataTypeId(), request.getVersionId());
        filter.and("template", "in", templateIds);
        filter.and("entity", "in", entityIds);
        List<ReportProcess> result = new ArrayList<>(16);
        // query sorts rows by id, and this loop keeps that order.
        for (ReportProcess process : ReportProcessServiceImpl.query(filter)) {
            if (pairs.contains(process.getTemplateId() + "|" + process.getEntityId())) {
                result.add(process);
            }
        }
        return result;
    }
}
