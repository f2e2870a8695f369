package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * Attachments and notes of report cells. A cell is named by its members key: the JSON of
 * dimension number -> member number, dimensions in key order. Cells with an attachment or note,
 * and cells with an adjustment note of the approval bill, are tagged on the spread.
 */
public class AttachmentHelper {

    private static final String ATTACHMENT_ENTITY = "eb_reportattachment";

    private static final String APPROVE_NOTE_ENTITY = "eb_approvelnote";

    private static final String FILE_ENTITY = "bos_attachment";

    /**
     * The member map with its dimensions in key order.
     */
    public static Map<String, String> sortDimNumByKey(Map<String, String> memberMap) {
        return memberMap == null ? null : new LinkedHashMap<>(new TreeMap<>(memberMap));
    }

    /**
     * The dimension positions with the dimensions in key order, as members keys list them.
     */
    public static Map<String, Integer> sortDimNumByPos(Map<String, Integer> dimPositions) {
        return dimPositions == null ? null : new LinkedHashMap<>(new TreeMap<>(dimPositions));
    }

    /**
     * The cells of the model that have an attachment or note: members key (members in the order
     * of dimNumbers) -> note text.
     */
    public static Map<MembersKey, String> getTaskCellKeys(Long modelId, List<String> dimNumbers) {
        Map<MembersKey, String> keys = new HashMap<>(16);
        QFilter filter = new QFilter("modelid", "=", modelId).and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
        for (DynamicObject row : QueryServiceHelper.query(ATTACHMENT_ENTITY, "memberskey,remark", filter.toArray())) {
            MembersKey key = toMembersKey(row.getString("memberskey"), dimNumbers);
            if (key != null) {
                keys.put(key, row.getString("remark"));
            }
        }
        return keys;
    }

    /**
     * The cells that carry an adjustment note in the approval bill of the report (or task)
     * process.
     */
    public static List<MembersKey> getCellKeysInApprovelBill(String processType, Long processId, List<String> dimNumbers) {
        List<MembersKey> keys = new ArrayList<>();
        if (processId == null) {
            return keys;
        }
        String processField = ProcessTypeEnum.REPORT.getNumber().equals(processType) ? "rptentity" : "taskprocess";
        QFilter filter = new QFilter(processField, "=", processId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query(APPROVE_NOTE_ENTITY, "memberskey", filter.toArray())) {
            MembersKey key = toMembersKey(row.getString("memberskey"), dimNumbers);
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static MembersKey toMembersKey(String membersKeyJson, List<String> dimNumbers) {
        if (membersKeyJson == null || membersKeyJson.isEmpty()) {
            return null;
        }
        Map<String, Object> members = SerializationUtils.fromJsonString(membersKeyJson, Map.class);
        String[] keys = new String[dimNumbers.size()];
        for (int i = 0; i < keys.length; i++) {
            Object member = members.get(dimNumbers.get(i));
            if (member == null) {
                return null;
            }
            keys[i] = member.toString();
        }
        return new MembersKey(keys);
    }

    /**
     * Tags the cells (A1 positions) as having an attachment (type 1).
     */
    public static void setTaskCellTagsByRange(List<String> ranges, boolean show, ISpreadContainer spreadContainer) {
        setTaskCellTagsByRange(ranges, show, spreadContainer, 1);
    }

    /**
     * Tags the cells (A1 positions) with the tag type (0: in the approval bill, 1: attachment).
     */
    public static void setTaskCellTagsByRange(List<String> ranges, boolean show, ISpreadContainer spreadContainer, int type) {
        List<Map<String, Object>> tags = new ArrayList<>(ranges.size());
        for (String range : ranges) {
            Map<String, Object> tag = new LinkedHashMap<>();
            tag.put("range", range);
            tag.put("show", show);
            tag.put("type", type);
            tags.add(tag);
        }
        spreadContainer.setCellTags(tags);
    }

    /**
     * Shows each note as the comment of its cell (A1 position -> text).
     */
    public static void setCellCommonByRange(Map<String, String> rangeNotes, boolean show, ISpreadContainer spreadContainer) {
        List<Map<String, Object>> comments = new ArrayList<>(rangeNotes.size());
        for (Map.Entry<String, String> entry : rangeNotes.entrySet()) {
            Map<String, Object> comment = new LinkedHashMap<>();
            comment.put("range", entry.getKey());
            comment.put("text", entry.getValue());
            comment.put("show", show);
            comments.add(comment);
        }
        spreadContainer.setComment(comments, 0);
    }

    /**
     * Stores the files of an attachment panel (name, url, size) for the bill.
     */
    public static void saveAttachmentData(List<Map<String, Object>> datas, Long billId, String billType) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(datas.size());
        Date now = new Date();
        for (Map<String, Object> data : datas) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FILE_ENTITY);
            row.set("finterid", String.valueOf(billId));
            row.set("fbilltype", billType);
            row.set("ffileid", data.get("url"));
            row.set("fattachmentname", data.get("name"));
            row.set("fattachmentsize", data.get("size"));
            row.set("fcreatetime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static void deleteAttachmentData(QFilter filter) {
        DeleteServiceHelper.delete(FILE_ENTITY, filter.toArray());
    }
}
