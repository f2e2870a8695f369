package kd.epm.eb.formplugin.report.mob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

/**
 * What the mobile report plug-ins share.
 */
public class MobReportHelper {

    private MobReportHelper() {
    }

    /** The members with all their parents, so that a tree of them reaches the root; empty for none. */
    public static Set<Long> buildAllTree(IModelCacheHelper modelCache, Set<Long> memberIds, String dimNumber) {
        Set<Long> tree = new HashSet<>(16);
        if (memberIds == null) {
            return tree;
        }
        for (Long memberId : memberIds) {
            Member member = modelCache.getMember(dimNumber, memberId);
            if (member != null) {
                modelCache.getParents(null, member, true).forEach(parent -> tree.add(parent.getId()));
            }
        }
        return tree;
    }

    /** The report variables of the cells' members replaced by the members they stand for. */
    public static void resolveVar(Long modelId, MobReportDisplayConfig config, Map<String, Map<String, String>> varValues) {
        List<String> dimensions = config.getDimensions();
        for (List<String[]> row : config.getMembers()) {
            for (String[] cell : row) {
                for (int d = 0; cell != null && d < cell.length && d < dimensions.size(); d++) {
                    if (cell[d] != null) {
                        cell[d] = ReportVarUtil.getRealDimByVar(modelId, cell[d], dimensions.get(d), varValues);
                    }
                }
            }
        }
    }

    /** Dimension number -> member number, pairing the two arrays by position. */
    public static Map<String, String> toMap(String[] dimNumbers, String[] memberNumbers) {
        Map<String, String> map = new HashMap<>(dimNumbers.length);
        for (int i = 0; i < dimNumbers.length && i < memberNumbers.length; i++) {
            map.put(dimNumbers[i], memberNumbers[i]);
        }
        return map;
    }
}
