/*
 * Works out how a bill takes part in budget control and records the result on the control data.
 * queryApplyFields adds the bill entity's registered control-type fields to the data manager's
 * apply fields. queryProcessSet calls it first, then fills a process map with operation,
 * controltype and, when read from the process table, id. Non-standard calls that carry business
 * object maps take the control type from the caller's control manager flags. All other calls read
 * eb_bgcontrolprocess rows and may set those flags themselves.
 */
package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 控制流程：单据登记的控制字段（eb_bgcontrolbizreg，类型 control），
 * 以及单据操作对应的处理方式（eb_bgcontrolprocess：占用 occupation / 执行 execute），
 * 流程可限定组织（含上级组织），组织上的设置优先。
 */
public class BgControlProcessUtils {

    public static final String OCCUPATION = "occupation";
    public static final String EXECUTE = "execute";

    /**
     * 单据登记的控制字段（类型 control）加入控制字段集合
     */
    public static void queryApplyFields(IControlParameter parameter) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("fieldtable", "=", parameter.getEntityNumber()));
        builder.add(new QFilter("type", "=", BillFieldTypeEmum.CONTROL.getNumber()));
        for (DynamicObject field : QueryServiceHelper.query("eb_bgcontrolbizreg", "number", builder.toArrays())) {
            parameter.getDataManager().getApplyFields().add(field.getString("number"));
        }
    }

    /**
     * A null parameter, null controlData or empty entity number returns before anything is set.
     * Otherwise setProcess is always called, even with an empty map when nothing matched.
     */
    public static void queryProcessSet(IControlParameter parameter, BgControlData controlData, Set<Long> parentOrgIds, LogStats stats) {
        if (parameter == null || controlData == null || StringUtils.isEmpty(parameter.getEntityNumber())) {
            return;
        }
        String entityNumber = parameter.getEntityNumber();
        queryApplyFields(parameter);
        Map<String, Object> process = new HashMap<>();
        QFBuilder builder;
        if (!parameter.getControlManager().isStandard() && parameter.getBizObjMaps() != null) {
            // 字段集合传参由调用入口决定占用或执行
            if (parameter.getControlManager().isOccupation() || parameter.getControlManager().isExecute() || parameter.getControlManager().isQueryBalance()) {
                process.put("operation", parameter.getOperation());
                process.put("controltype", parameter.getControlManager().isOccupation() ? OCCUPATION : EXECUTE);
            }
        } else {
            builder = new QFBuilder();
            builder.add(new QFilter("fieldtable", "=", entityNumber));
            if (StringUtils.isNotEmpty(parameter.getOperation())) {
                builder.add(new QFilter("operation", "=", parameter.getOperation()));
            }
            DynamicObject use = null;
            // With no operation given the filter covers every operation of the entity, so the row
            // picked may belong to any of them.
            DynamicObjectCollection rows = QueryServiceHelper.query("eb_bgcontrolprocess", "id, org.id, operation, controltype", builder.toArrays());
            // An organisation-specific row whose org is in parentOrgIds wins at once and ends the
            // loop. Otherwise the first row with org 0 is kept as the fallback. Rows for other
            // organisations are ignored. Example: rows [org 0, org 5] with parentOrgIds {5} pick
            // the org 5 row. With parentOrgIds {7} they pick the org 0 row.
            for (DynamicObject row : rows) {
                long orgId = row.getLong("org.id");
                if (orgId != 0L && parentOrgIds != null && parentOrgIds.contains(orgId)) {
                    use = row;
                    break;
                }
                if (orgId == 0L && use == null) {
                    use = row;
                }
            }
            if (use != null) {
                process.put("id", use.getLong("id"));
                process.put("operation", use.getString("operation"));
                process.put("controltype", use.getString("controltype"));
                // Manager flags are set only when an operation was passed. A control type other
                // than occupation or execute sets neither flag, though it is still stored in the
                // map.
                if (StringUtils.isNotEmpty(parameter.getOperation())) {
                    if (OCCUPATION.equals(use.getString("controltype"))) {
                        parameter.getControlManager().setOccupation(true);
                    } else if (EXECUTE.equals(use.getString("controltype"))) {
                        parameter.getControlManager().setExecute(true);
                    }
                }
            }
        }
        if (stats != null) {
            stats.addInfo("process = " + process + " applyFields = " + parameter.getDataManager().getApplyFields());
        }
        controlData.setProcess(process);
    }
}
