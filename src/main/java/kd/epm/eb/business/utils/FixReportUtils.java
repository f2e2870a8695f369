/*
 * Collects the member numbers that a fixed template's float areas can expand to. The walk goes
 * area by area and float by float over each partition's row and column dimension entries. Each
 * member is first resolved through report variables, then expanded by its scope in the model
 * cache, within the view chosen for that area's start. The resulting numbers are merged per
 * dimension.
 */
package kd.epm.eb.business.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * What the fixed reports' float areas hold.
 */
public class FixReportUtils {

    /**
     * Static helpers only.
     */
    private FixReportUtils() {
    }

    /**
     * The members the float areas of a fixed template may take, by dimension (dimension number ->
     * member numbers): each floating dimension's members with the range set on them, in the view
     * of its area. Empty for a template without float areas; page members are not narrowed here.
     */
    public static Map<String, Set<String>> getMemberByTemplateScope(IModelCacheHelper modelCache, ITemplateModel templateModel,
            Map<String, Collection<String>> pageDims, Map<String, Map<String, String>> varValues) {
        Map<String, Set<String>> members = new HashMap<>();
        // Any other template type, null included, returns the empty map.
        if (!(templateModel instanceof FixTemplateModel)) {
            return members;
        }
        // A cache supplied by the caller is reused; otherwise one is fetched by the template's
        // model id.
        IModelCacheHelper cache = modelCache == null ? ModelCacheContext.getOrCreate(templateModel.getModelId()) : modelCache;
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        for (IMultiAreaSetting area : ((FixTemplateModel) templateModel).getAreaRanges()) {
            for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                // Floats without a partition add nothing.
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    String dimNumber = entry.getDimension().getNumber();
                    // The view depends on the area's start cell, so one dimension may be expanded
                    // in different views in different areas.
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, dimNumber,
                            area.getAreaRangeStart());
                    for (IDimensionMember member : entry.getMembers()) {
                        // A variable member is replaced by its real number from varValues before
                        // the lookup.
                        String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimNumber, varValues);
                        // The dimension's set is created even when the lookup finds nothing, so
                        // once an entry has a member its dimension appears as a key.
                        Set<String> numbers = members.computeIfAbsent(dimNumber, key -> new HashSet<>());
                        // The sets merge duplicates across areas and floats.
                        for (Member found : cache.getMember(dimNumber, viewId, number, member.getScope())) {
                            numbers.add(found.getNumber());
                        }
                    }
                }
            }
        }
        return members;
    }
}
