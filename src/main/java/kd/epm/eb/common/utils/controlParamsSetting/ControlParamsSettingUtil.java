package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The control parameters of a model, one set per parameter tree (ParamTreeTypeEnum code), stored
 * as JSON in eb_controlparamssetting.
 */
public class ControlParamsSettingUtil {

    /** Each parameter's value where the model sets none, by parameter tree. */
    private static final Map<String, Map<String, Object>> DEFAULTS = Map.of(
            ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode(), Map.of("datalockswitch", false, "approveedit", false),
            ParamTreeTypeEnum.BGMD_RULE.getCode(), Map.of("execrulewhenopen", true, "partswitch", false));

    private ControlParamsSettingUtil() {
    }

    /** The parameters of a model and parameter tree, each one the model does not set at its default. */
    public static Map<String, Object> getParamMap(Long modelId, String paramTreeType) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_controlparamssetting", "paramjson",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("paramtype", "=", paramTreeType)});
        Map<String, Object> map = new HashMap<>(DEFAULTS.getOrDefault(paramTreeType, Map.of()));
        if (row != null && row.getString("paramjson") != null) {
            map.putAll(JSON.parseObject(row.getString("paramjson")));
        }
        return map;
    }

    /**
     * The audit trail member a form shows data at: the "audittrail" parameter of the form type when
     * set, else the audit trail dimension's "none" member of the model kind.
     */
    public static String getAuditTrailShow(Long modelId, String formType, boolean isBgModel) {
        Object value = getParamMap(modelId, formType).get("audittrail");
        if (value != null && !value.toString().isEmpty()) {
            return value.toString();
        }
        return isBgModel ? "EntityInput" : SysDimensionEnum.AuditTrail.getShortNumber() + "None";
    }
}
