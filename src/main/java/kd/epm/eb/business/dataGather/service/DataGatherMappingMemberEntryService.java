/*
 * Copies one member mapping entry row into a DataGatherMappingMemberEntry, field by field under
 * the same names.
 */
package kd.epm.eb.business.dataGather.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;

/**
 * 成员映射行（eb_ebdimmembermap 的 entryentity）
 */
public class DataGatherMappingMemberEntryService {

    private static final DataGatherMappingMemberEntryService instance = new DataGatherMappingMemberEntryService();

    public static DataGatherMappingMemberEntryService getInstance() {
        return instance;
    }

    private DataGatherMappingMemberEntryService() {
    }

    /**
     * The row must carry every property read here. No value is changed beyond the typed getter
     * used: boolean for the status, long for the ids, int for range and strings for the rest.
     */
    public DataGatherMappingMemberEntry getDataGatherMappingMemberEntry(DynamicObject row) {
        DataGatherMappingMemberEntry entry = new DataGatherMappingMemberEntry();
        entry.setEntryStatus(row.getBoolean("entrystatus"));
        entry.setBizMember(row.getLong("bizmember"));
        entry.setBizNumber(row.getString("biznumber"));
        entry.setShowBizMember(row.getString("showbizmember"));
        entry.setBizMemberExt(row.getLong("bizmemberext"));
        entry.setBizNumberExt(row.getString("biznumberext"));
        entry.setShowBizMemberExt(row.getString("showbizmemberext"));
        entry.setDimMember(row.getLong("dimmember"));
        entry.setShowDimMember(row.getString("showdimmember"));
        entry.setDimMemNumber(row.getString("dimmemnumber"));
        entry.setRange(row.getInt("range"));
        entry.setMoreBussData(row.getString("morebussdata"));
        return entry;
    }
}
