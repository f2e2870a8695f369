package kd.epm.eb.formplugin.report.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * Helpers of the report query pages.
 */
public class ReportQueryHelper {

    private ReportQueryHelper() {
    }

    /** The view the dataset's business model uses for the dimension; 0 when it uses none. */
    public static long getDimViewId(long dataSetId, long dimId) {
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[] {new QFilter("id", "=", dimId)});
        if (busModelId == null || dimension == null) {
            return 0L;
        }
        Long viewId = BusinessModelServiceHelper.getViewIds(busModelId).get(dimension.getString("number"));
        return viewId == null ? 0L : viewId;
    }

    /** The views the dataset's business model uses, by dimension number. */
    public static Map<String, Long> getDimensionViews(Long dataSetId) {
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
        return busModelId == null ? new HashMap<>(16) : new HashMap<>(BusinessModelServiceHelper.getViewIds(busModelId));
    }
}
