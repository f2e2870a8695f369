package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * A model's row, and what its settings say.
 */
public class ModelUtils {

    private ModelUtils() {
    }

    /** The model's row (epm_model); null for an unknown id. */
    public static DynamicObject getModel(Long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
    }

    /** The model for budget control; null for an unknown id. */
    public static BizModel getBizModel(Long modelId) {
        DynamicObject model = getModel(modelId);
        return model == null ? null : new BizModel(model);
    }

    /**
     * How finely the model details its budget periods (BgControlPeriodTypeEnum index, as text): 1 month
     * (isdetailtomonth), 2 quarter (isdetailtoqrt), 3 half year (isdetailtohalfyear), else 4 year.
     */
    public static String getDetailedPeriod(Long modelId) {
        return String.valueOf(detailedPeriod(modelId));
    }

    private static int detailedPeriod(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "isdetailtomonth,isdetailtoqrt,isdetailtohalfyear",
                new QFilter[] {new QFilter("id", "=", modelId)});
        if (model == null) {
            return 4;
        }
        if (model.getBoolean("isdetailtomonth")) {
            return 1;
        }
        if (model.getBoolean("isdetailtoqrt")) {
            return 2;
        }
        return model.getBoolean("isdetailtohalfyear") ? 3 : 4;
    }
}
