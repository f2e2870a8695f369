package kd.epm.eb.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Dimension views (eb_dimensionview): which view a dimension is read through, and leaf tests in it.
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The view of a dimension among a template's views (by dimension number, or by number and
     * area/partition as "number_area"); 0 for none.
     */
    public static Long getViewId(Map<String, Long> dimensionViews, Long datasetId, String dimNumber, Object area) {
        if (dimensionViews == null) {
            return 0L;
        }
        Long viewId = area == null ? null : dimensionViews.get(dimNumber + "_" + area);
        if (viewId == null) {
            viewId = dimensionViews.get(dimNumber);
        }
        return viewId == null ? 0L : viewId;
    }

    public static Long getViewId(Map<String, Long> dimensionViews, String dimNumber, Object area) {
        return getViewId(dimensionViews, null, dimNumber, area);
    }

    /** Whether a member is a leaf in the view the template uses; the given flag when it is unknown. */
    public static boolean isLeaf(IModelCacheHelper modelCache, Map<String, Long> dimensionViews, boolean isLeaf,
                                 String dimNumber, String memberNumber, Object area) {
        Member member = modelCache.getMember(dimNumber, getViewId(dimensionViews, null, dimNumber, area), memberNumber);
        return member == null ? isLeaf : member.isLeaf();
    }

    /** The view a view member (of the change type dimension) belongs to; 0 for none. */
    public Long getChangeTypeViewId(Long viewMemberId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_viewmember", "view", new QFilter[] {new QFilter("id", "=", viewMemberId)});
        return row == null ? 0L : IDUtils.toLong(row.get("view"));
    }

    /** The base (preset, source "1") view of a dimension of a model; 0 for none. */
    public Long queryBaseViewIdByNumber(Long modelId, String dimNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("dimension.number", "=", dimNumber), new QFilter("source", "=", "1")});
        return row == null ? 0L : row.getLong("id");
    }
}
