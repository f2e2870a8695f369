package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 分享给当前用户的分析报告（eb_reportshare：分享的报告、被分享的用户）
 */
public class ReportShareHelper {

    public static List<Long> getSharedReport() {
        List<Long> reportIds = new ArrayList<>();
        for (DynamicObject share : QueryServiceHelper.query("eb_reportshare", "report",
                new QFilter[] {new QFilter("user", "=", UserUtils.getUserId())})) {
            long reportId = share.getLong("report");
            if (reportId != 0L && !reportIds.contains(reportId)) {
                reportIds.add(reportId);
            }
        }
        return reportIds;
    }
}
