/*
 * Answers questions about a model through database queries. It gives the model's report type and
 * whether that is the BGMD kind, whether it has business models, whether approval-time editing is
 * switched on in its report control parameters, and the business model of each of its datasets.
 * Each method runs its own query and keeps no state.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Questions about a model: its kind, its business models and datasets.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    public static String getReportType(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[] {new QFilter("id", "=", modelId)});
        // Null when no model has this id; isBgmdModel then returns false.
        return model == null ? null : model.getString("reporttype");
    }

    public static boolean isBgmdModel(Long modelId) {
        return ApplicationTypeEnum.BGMD.getIndex().equals(getReportType(modelId));
    }

    public static boolean hasBusinessModel(Long modelId) {
        return QueryServiceHelper.exists("eb_businessmodel", new QFilter[] {new QFilter("model", "=", modelId)});
    }

    /** Whether data under approval may still be edited: the "approveedit" report control parameter. */
    public static boolean approveEdit(Long modelId, String appId) {
        Map<String, Object> params = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
        // A Boolean true or any value whose text is "true" enables editing; a missing parameter
        // gives false.
        return Boolean.TRUE.equals(params.get("approveedit")) || "true".equals(String.valueOf(params.get("approveedit")));
    }

    /** The business model of each dataset of a model, by dataset id. */
    public static Map<Long, Long> getAllBusmodelandDataset(Long modelId) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,businessmodel",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            // Keys are dataset ids, so each dataset appears once, while several datasets may map
            // to the same business model.
            map.put(row.getLong("id"), IDUtils.toLong(row.get("businessmodel")));
        }
        return map;
    }
}
