/*
 * Stateless singleton that loads a collect scheme's mapping rules once, then builds each row's
 * members in three layers, where each layer overrides the previous one: period pairs, fixed
 * members, then mapped members. The result is reordered by allDimKey and each member is checked in
 * the model cache. The JSON, success flag and signed value are then written back into the same row
 * objects. mapMember, matches and getValue are the per-row helpers.
 */
package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 把中间表的行映射到预算维度：期间取采集方案的期间对照，固定维度取方案指定的成员，其余维度按成员映射
 * （先精确匹配的行，再按范围匹配下级的行，最后组织）；所有维度都取到成员的行映射成功，值按科目方向取借贷差
 */
public class DataGatherDoMapping {

    private static final DataGatherDoMapping instance = new DataGatherDoMapping();

    public static DataGatherDoMapping getInstance() {
        return instance;
    }

    private DataGatherDoMapping() {
    }

    /**
     * @return 是否至少有一行映射成功
     */
    public boolean getMappingDims(IModelCacheHelper modelCache, DataGatherCollectScheme collectScheme, List<DataGatherMiddleTable> rows,
                                  List<String> allDimKey, DataGatherHandCallParam param) {
        // Null or empty rows return false before any mapping is loaded.
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        List<DataGatherMappingMember> mappings = DataGatherMappingMemberService.getInstance()
                .getDataGatherMappingMember(collectScheme.getMemberMappingIds());
        boolean hasValid = false;
        for (DataGatherMiddleTable row : rows) {
            LinkedHashMap<String, String> ebDims = new LinkedHashMap<>(DataGatherCommon.initSize);
            // A null general-ledger setting or period map, or no entry for the row's glPeriod,
            // leaves periods null and adds no period members.
            String periods = collectScheme.getGlGather() == null || collectScheme.getGlGather().getEbGLYearPeriodMap() == null ? null
                    : collectScheme.getGlGather().getEbGLYearPeriodMap().get(row.getGlPeriod());
            putDimMembers(ebDims, periods);
            if (collectScheme.getFixedDimMembers() != null) {
                ebDims.putAll(collectScheme.getFixedDimMembers());
            }
            // The thread's scratch map carries over between rows and calls, so it is cleared to
            // drop the previous row's members before this row's are added.
            Map<String, DataGatherGLMember> rowMembers = DataGatherCommon.glTypeKey();
            rowMembers.clear();
            if (row.getGlRowMembers() != null) {
                for (DataGatherGLTypeRange typeRange : row.getGlRowMembers()) {
                    if (typeRange.getSubMembers() != null && !typeRange.getSubMembers().isEmpty()) {
                        // Only the first sub-member of each type is kept. A later type range with
                        // the same typeFormId replaces an earlier one.
                        rowMembers.put(typeRange.getTypeFormId(), typeRange.getSubMembers().iterator().next());
                    }
                }
            }
            if (mappings != null) {
                for (DataGatherMappingMember mapping : mappings) {
                    String ebMember = mapMember(mapping, rowMembers);
                    if (ebMember != null) {
                        // A mapping with no match leaves the dimension's earlier value in place,
                        // and a match overwrites it.
                        ebDims.put(mapping.getDimKey(), ebMember);
                    }
                }
            }
            LinkedHashMap<String, String> ordered = new LinkedHashMap<>(DataGatherCommon.initSize);
            boolean complete = true;
            // Walking allDimKey fixes the key order and drops dimensions outside it. A single
            // missing or unknown member fails the row, but its other members are still recorded.
            for (String dimKey : allDimKey) {
                String member = ebDims.get(dimKey);
                if (member == null || modelCache.getMember(dimKey, member) == null) {
                    complete = false;
                }
                ordered.put(dimKey, member);
            }
            row.setEbDimInfo(JSON.toJSONString(ordered));
            row.setIsSuc(complete ? "1" : "0");
            // The value is set even for failed rows. DataGatherSum later skips those rows by their
            // flag.
            row.setValue(getValue(row));
            // Once any row succeeds, this stays true for the rest of the loop.
            hasValid |= complete;
        }
        return hasValid;
    }

    /** "维度:成员,维度:成员" 形式的期间成员 */
    private static void putDimMembers(Map<String, String> ebDims, String dimMembers) {
        if (dimMembers == null) {
            return;
        }
        // For example, "Period:P1, Year:Y1" yields Period→P1 and Year→Y1 after trimming. A piece
        // without exactly one colon, such as "a:b:c", is skipped.
        for (String pair : dimMembers.split(",")) {
            String[] dimMember = pair.split(":");
            if (dimMember.length == 2) {
                ebDims.put(dimMember[0].trim(), dimMember[1].trim());
            }
        }
    }

    /**
     * Returns the member number of the first matching entry, or null when no entry matches or the
     * row has no member under the looked-up type key.
     */
    private static String mapMember(DataGatherMappingMember mapping, Map<String, DataGatherGLMember> rowMembers) {
        List<List<DataGatherMappingMemberEntry>> groups = new ArrayList<>(3);
        groups.add(mapping.getMemberMappingEntryFirst());
        groups.add(mapping.getMemberMappingEntry());
        groups.add(mapping.getMemberMappingEntryLast());
        for (List<DataGatherMappingMemberEntry> entries : groups) {
            if (entries == null) {
                continue;
            }
            for (DataGatherMappingMemberEntry entry : entries) {
                // The type key comes either from the entry or from the mapping, depending on
                // useMoreBussData.
                String baseType = mapping.getUseMoreBussData() ? entry.getMoreBussData() : mapping.getBusinessBaseData();
                DataGatherGLMember glMember = rowMembers.get(baseType);
                if (glMember != null && matches(glMember.getNumber(), entry)) {
                    return entry.getDimMemNumber();
                }
            }
        }
        return null;
    }

    /**
     * 仅成员时编码相同；其他范围按编码层级取下级（编码以映射成员的编码开头），不含本身的范围去掉成员自身
     */
    private static boolean matches(String glNumber, DataGatherMappingMemberEntry entry) {
        String bizNumber = entry.getBizNumber();
        if (glNumber == null || bizNumber == null) {
            return false;
        }
        RangeEnum range = RangeEnum.getRangeByVal(entry.getRange());
        // An unrecognised range value gives null and falls back to exact equality.
        if (range == null || range == RangeEnum.ONLY) {
            return glNumber.equals(bizNumber);
        }
        boolean self = glNumber.equals(bizNumber);
        if (range == RangeEnum.DIRECTSUB_EXCLUDE || range == RangeEnum.ALL_EXCLUDE || range == RangeEnum.SAMELEVEL_EXCLUDE) {
            // For example, bizNumber 10 accepts 1001 but not 10 itself.
            return !self && glNumber.startsWith(bizNumber);
        }
        // The remaining ranges accept the number itself and every number that extends it. For
        // example, bizNumber 10 accepts 10, 1001 and 109.
        return glNumber.startsWith(bizNumber);
    }

    /** 借方科目取借方减贷方，贷方科目取贷方减借方 */
    private static BigDecimal getValue(DataGatherMiddleTable row) {
        BigDecimal debit = toDecimal(row.getDebitfor());
        BigDecimal credit = toDecimal(row.getCreditfor());
        // For example, debit 100 and credit 30 give 70 for a debit account and -70 when dc is
        // "-1".
        return "-1".equals(row.getDc()) ? credit.subtract(debit) : debit.subtract(credit);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Non-BigDecimal values are converted through their text, so a Double 12.5 becomes 12.5.
        // Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
