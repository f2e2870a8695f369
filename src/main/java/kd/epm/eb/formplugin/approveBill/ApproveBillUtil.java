package kd.epm.eb.formplugin.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * Report status around approval bills.
 */
public class ApproveBillUtil {

    private ApproveBillUtil() {
    }

    /**
     * A report of the model that is worked on (saved or submitted) is underway: a report not
     * started yet becomes "underway"; other states stay. orgViewId is the org view the page lists
     * the report in.
     */
    public static void updateReportStatus(Long modelId, long reportProcessId, long orgViewId) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id, status",
                new QFilter[]{new QFilter("id", "=", reportProcessId), new QFilter("model", "=", modelId)});
        if (process != null && BgTaskStateEnum.UNSTARTED.getNumber().equals(process.getString("status"))) {
            process.set("status", BgTaskStateEnum.UNDERWAY.getNumber());
            SaveServiceHelper.update(new DynamicObject[]{process});
        }
    }
}
