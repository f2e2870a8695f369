package kd.epm.eb.common.approveBill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the status of report processes and of the approve bills (eb_approvebill) they are in. */
public class ApproveBillQuery {

    /** Bill statuses of a bill that is submitted ("B") or audited ("C"): its reports are locked. */
    private static final String SUBMITTED = "B";
    private static final String AUDITED = "C";

    /** The process's status as a number; -1 when the process or its status is missing. */
    public int getProcessStatus(long reportProcessId) {
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new QFilter("id", "=", reportProcessId).toArray());
        if (process == null || !StringUtils.isNumeric(process.getString("status"))) {
            return -1;
        }
        return Integer.parseInt(process.getString("status"));
    }

    /** For each process: "status!approve bill id". */
    public Map<Long, String> getProcessOtherInfos(Set<Long> reportProcessIds) {
        Map<Long, String> infos = new HashMap<>(16);
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "id,status,approvebill",
                new QFilter("id", "in", reportProcessIds).toArray())) {
            infos.put(process.getLong("id"), StringUtils.defaultString(process.getString("status")) + "!" + process.getLong("approvebill"));
        }
        return infos;
    }

    /**
     * Whether the report's data is locked because its approve bill is submitted or audited. The
     * bill is the process's own, else the one of its entity, template, version, data type and
     * period in the model.
     */
    public boolean getIsLock(String reportProcessId, Long modelId, String appId) {
        if (!StringUtils.isNumeric(reportProcessId)) {
            return false;
        }
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "entity,version,datatype,period,template,approvebill",
                new QFilter("id", "=", Long.parseLong(reportProcessId)).toArray());
        if (process == null) {
            return false;
        }
        QFilter billFilter;
        if (process.getLong("approvebill") != 0L) {
            billFilter = new QFilter("id", "=", process.getLong("approvebill"));
        } else {
            billFilter = new QFilter("eborgid", "=", process.getLong("entity"));
            billFilter.and("dim_version", "=", process.getLong("version"));
            billFilter.and("dim_datatype", "=", process.getLong("datatype"));
            billFilter.and("dim_period", "=", process.getLong("period"));
            billFilter.and("entryentity.tempid", "=", process.getLong("template"));
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", billFilter.toArray());
        if (bill == null) {
            return false;
        }
        String status = bill.getString("billstatus");
        return SUBMITTED.equals(status) || AUDITED.equals(status);
    }
}
