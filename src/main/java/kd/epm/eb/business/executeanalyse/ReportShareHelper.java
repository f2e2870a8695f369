/*
 * Reads and writes report shares for the current user. getSharedReport and checkSingleEnjoyed
 * query eb_reportshare by user. Sharing a report sends one message-center message to all receivers
 * and saves one share row per receiver, each carrying that message id. The current user comes from
 * UserUtils on every call, as the reader and also as the sender and sharer.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 分享给当前用户的分析报告（eb_reportshare：分享的报告、被分享的用户）
 */
public class ReportShareHelper {

    private static final String ENTITY = "eb_reportshare";

    public static List<Long> getSharedReport() {
        List<Long> reportIds = new ArrayList<>();
        // Query order is kept; a report id of 0 is skipped and a repeated id is added once, so two
        // shares of report 7 yield a single 7.
        for (DynamicObject share : QueryServiceHelper.query(ENTITY, "report",
                new QFilter[] {new QFilter("user", "=", UserUtils.getUserId())})) {
            long reportId = share.getLong("report");
            if (reportId != 0L && !reportIds.contains(reportId)) {
                reportIds.add(reportId);
            }
        }
        return reportIds;
    }

    /**
     * 通知接收人有报告分享给他们：消息指向分享的报告（类型为报告类型），返回消息ID；没有接收人时不发送，返回0
     */
    public static Long sendMessageToReceivers(List<Long> receivers, Long reportId, String reportType, String dataJson, Long modelId, long datasetId) {
        // Null and empty receiver lists both return 0 before any message is built.
        if (receivers == null || receivers.isEmpty()) {
            return 0L;
        }
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setTitle(ResManager.loadKDString("分析报告分享", "ReportShareHelper_0", "epm-eb-business"));
        message.setContent(ResManager.loadResFormat("%1分享了一张分析报告给您。", "ReportShareHelper_1", "epm-eb-business", UserUtils.getUserName()));
        message.setUserIds(receivers);
        message.setSenderId(UserUtils.getUserId());
        // The report type serves as both the entity number and the tag, and the report id as the
        // business data id, which ties the message to the shared report.
        message.setEntityNumber(reportType);
        message.setBizDataId(reportId);
        message.setTag(reportType);
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * 每个接收人一条分享记录：分享的报告、类型、名称、数据集和分析范围（dataJson），分享人为当前用户
     *
     * @param shareCache 分享卡片（reportId、reportType、reportName、datasetId）的JSON
     */
    public static void saveReportShare(List<Long> receivers, Long msgId, Long modelId, String shareCache, String dataJson) {
        // Every card value is read as a string; reportId must be present because Long.valueOf
        // throws NumberFormatException on null, while a missing datasetId becomes 0.
        Map<String, String> card = SerializationUtils.fromJsonString(shareCache, Map.class);
        List<DynamicObject> shares = new ArrayList<>(receivers.size());
        for (Long receiver : receivers) {
            DynamicObject share = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            share.set("user", receiver);
            share.set("sharer", UserUtils.getUserId());
            share.set("report", Long.valueOf(card.get("reportId")));
            share.set("reporttype", card.get("reportType"));
            share.set("name", card.get("reportName"));
            share.set("dataset", card.get("datasetId") == null ? 0L : Long.valueOf(card.get("datasetId")));
            share.set("model", modelId);
            share.set("msgid", msgId);
            share.set("data", dataJson);
            share.set("sharetime", new Date());
            shares.add(share);
        }
        // All rows are saved in one call after the loop, and every row carries the same message id
        // and model.
        SaveServiceHelper.save(shares.toArray(new DynamicObject[0]));
    }

    /**
     * 报告是否仍分享给当前用户
     */
    public static boolean checkSingleEnjoyed(Long reportId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("user", "=", UserUtils.getUserId()),
                new QFilter("report", "=", reportId)});
    }
}
