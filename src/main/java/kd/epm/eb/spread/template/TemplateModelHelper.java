/*
 * Turns a stored template into the set of organization numbers its entity page dimension covers.
 * The template row is loaded by id and parsed into a model. Each entity member on its page
 * dimensions is first mapped through the process's variable values, then expanded by its scope
 * with the model's member cache. The results gather in one ordered set, which stays empty when the
 * template or its model cannot be read.
 */
package kd.epm.eb.spread.template;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * Reads ranges out of a stored template.
 */
public class TemplateModelHelper {

    /**
     * The numbers of the organizations the template's entity page dimension takes in, each member
     * with its scope and variables resolved for the process; empty when the template does not
     * limit organizations.
     */
    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType) {
        // A LinkedHashSet keeps organizations in first-seen order and drops repeats when scopes
        // overlap, e.g. a parent taken with its children plus one of those children listed again.
        Set<String> orgNumbers = new LinkedHashSet<>();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        if (template == null) {
            return orgNumbers;
        }
        ITemplateModel templateModel = TemplateHelper.parseTemplateModel(template);
        if (templateModel == null) {
            return orgNumbers;
        }
        String entityDim = SysDimensionEnum.Entity.getNumber();
        // Variable values are fetched only when both the process id and its type are given;
        // otherwise null is passed on to the variable mapping below.
        Map<String, Map<String, String>> varValues = processId == null || processType == null ? null
                : ReportVarUtil.getVarValues(processType.getNumber(), modelId, processId, templateModel.getTemplateBaseInfo().getVarBase());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The view the template records for the entity dimension, or null when it records no
        // views; the cache lookup expands each scope within it.
        Long viewId = templateModel.getDimemsionViews() == null ? null : templateModel.getDimemsionViews().get(entityDim);
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            if (entry.getDimension() == null || !entityDim.equals(entry.getDimension().getNumber())) {
                continue;
            }
            for (IDimensionMember member : entry.getMembers()) {
                // A member number may name a variable, so it is mapped to a real member number
                // before its scope is expanded.
                String number = ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), entityDim, varValues);
                List<Member> members = modelCache.getMember(entityDim, viewId, number, member.getScope());
                // A null result from the cache adds nothing for that member.
                if (members != null) {
                    members.forEach(m -> orgNumbers.add(m.getNumber()));
                }
            }
        }
        return orgNumbers;
    }
}
