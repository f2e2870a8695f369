package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * The page dimensions of an exported or imported report: their order on the sheet and their
 * chosen members.
 */
public class ReportExportHelper {

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    private ReportExportHelper() {
    }

    public static ReportExportHelper getInstance() {
        return INSTANCE;
    }

    /** The page dimensions in the order the page shows them: by the dimensions' sequence. */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pagemembentry) {
        List<IPageDimensionEntry> sorted = new ArrayList<>(pagemembentry == null ? new ArrayList<>() : pagemembentry);
        sorted.sort(Comparator.comparingInt(entry -> entry.getDimension().getDSeq()));
        return sorted;
    }

    /** The chosen member numbers of the page dimensions (dimension number -> member number), in the page's order. */
    public Map<String, String> sortPageDimMap(Map<String, String> defaultDimMemberMap, List<IPageDimensionEntry> pagemembentry) {
        Map<String, String> sorted = new LinkedHashMap<>();
        if (defaultDimMemberMap == null) {
            return sorted;
        }
        for (IPageDimensionEntry entry : sortPageDimList(pagemembentry)) {
            String dimNumber = entry.getDimension().getNumber();
            if (defaultDimMemberMap.containsKey(dimNumber)) {
                sorted.put(dimNumber, defaultDimMemberMap.get(dimNumber));
            }
        }
        return sorted;
    }

    /** The ids of the chosen members (dimension number -> member id), found in the template's view of each dimension. */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> defaultDimMemberMap, IModelCacheHelper modelCacheHelper,
            ITemplateModel templateModel) {
        Map<String, Long> ids = new LinkedHashMap<>();
        if (defaultDimMemberMap == null) {
            return ids;
        }
        for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
            Long viewId = IDUtils.toLong(templateModel.getDimemsionViews().get(entry.getKey()));
            Member member = IDUtils.isNotEmptyLong(viewId) ? modelCacheHelper.getMember(entry.getKey(), viewId, entry.getValue())
                    : modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            if (member != null) {
                ids.put(entry.getKey(), member.getId());
            }
        }
        return ids;
    }
}
