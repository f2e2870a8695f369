/*
 * Reads general ledger assist combinations from gl_assist and groups the rows. Each combination id
 * becomes one DataGatherGLTypeRange, and each queried row adds one item to it as a member. Ids are
 * queried in batches, which bounds the size of each in filter.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;

/**
 * 总账的辅助核算组合（gl_assist：组合ID、核算类型的表单标识和名称、值类型、核算项）
 */
public class DataGatherGLAssInfoService {

    private static final DataGatherGLAssInfoService instance = new DataGatherGLAssInfoService();

    public static DataGatherGLAssInfoService getInstance() {
        return instance;
    }

    private DataGatherGLAssInfoService() {
    }

    /**
     * 按组合ID分批（每批 sqlBatch 个，不大于0时一批）查询，每个组合一个对象，组合内的核算项为其成员
     */
    public Collection<DataGatherGLTypeRange> queryAssInfos(int sqlBatch, List<Long> assIds) {
        // Removes repeated ids and keeps first-seen order, so no id is queried twice.
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(assIds));
        // If sqlBatch is 0 or less, all ids go in one batch. The max with 1 keeps the loop step
        // above zero. Example: 5 ids with sqlBatch 2 give parts [0,2), [2,4) and [4,5), which is
        // three queries.
        int batch = sqlBatch > 0 ? sqlBatch : Math.max(ids.size(), 1);
        Map<Long, DataGatherGLTypeRange> ranges = new LinkedHashMap<>(DataGatherCommon.initSize);
        for (int from = 0; from < ids.size(); from += batch) {
            List<Long> part = ids.subList(from, Math.min(from + batch, ids.size()));
            for (DynamicObject row : QueryServiceHelper.query("gl_assist", "id,asstype,asstypename,valuetype,item,itemnumber,itemname",
                    new QFilter[] {new QFilter("id", "in", part)})) {
                // The type fields come from the first row seen for a combination. Later rows with
                // the same id only add members.
                DataGatherGLTypeRange range = ranges.computeIfAbsent(row.getLong("id"), id -> {
                    DataGatherGLTypeRange r = new DataGatherGLTypeRange();
                    r.setTypeId(id);
                    r.setTypeFormId(row.getString("asstype"));
                    r.setTypeName(row.getString("asstypename"));
                    r.setValueType(row.getInt("valuetype"));
                    r.setSubMembers(new ArrayList<>());
                    return r;
                });
                DataGatherGLMember member = new DataGatherGLMember();
                member.setId(row.getLong("item"));
                member.setNumber(row.getString("itemnumber"));
                member.setName(row.getString("itemname"));
                range.getSubMembers().add(member);
            }
        }
        // Ranges come out in the order their id first appeared. An id with no gl_assist rows has
        // no range.
        return new ArrayList<>(ranges.values());
    }
}
