package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business models (eb_businessmodel): those of a model, and the view each dimension uses in one.
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    public List<Long> getBusModelIdsByModelId(Long modelId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[] {new QFilter("model", "=", modelId)}, "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The view a dimension uses in a business model; 0 for none. */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId) {
        Long viewId = getViewIds(busModelId).get(dimNumber);
        return viewId == null ? 0L : viewId;
    }

    /** The datasets of a business model. */
    public Set<Long> queryDataSetIds(Long busModelId) {
        return new LinkedHashSet<>(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId));
    }

    /** The view of each dimension of a business model, by dimension number. */
    public static Map<String, Long> getViewIds(Long busModelId) {
        return getViewIds(busModelId, true);
    }

    /** The view of each dimension of a business model; with skipEmpty false, dimensions without a view get 0. */
    public static Map<String, Long> getViewIds(Long busModelId, boolean skipEmpty) {
        Map<String, Long> views = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "viewentry.view as view, viewentry.dimension.number as dim",
                new QFilter[] {new QFilter("id", "=", busModelId)})) {
            String dim = row.getString("dim");
            Long view = IDUtils.toLong(row.get("view"));
            if (dim != null && (!skipEmpty || view != 0L)) {
                views.put(dim, view);
            }
        }
        return views;
    }
}
