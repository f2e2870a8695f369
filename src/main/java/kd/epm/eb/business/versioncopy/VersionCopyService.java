/*
 * Writes data-lock rows for a version copy: doLock expands the request into one bgmd_datalock row
 * per entity, data type, year, version (source and target) and audit-trail member, then replaces
 * the matching stored rows in a new transaction and clears the lock caches. buildPriodMap groups
 * the period numbers by year, and getPeriodinteger packs each year's months into a bitmask stored
 * as periodinteger. tryToGetId resolves member numbers to ids through the model cache, and
 * buildLockData creates each row while collecting the audit-trail ids the delete filter needs. The
 * service holds no state and is reached through getInstance.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockCacheHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyService {

    private static final String BGMD_DATALOCK = "bgmd_datalock";
    private static final Log log = LogFactory.getLog(VersionCopyService.class);


    /**
     * Holder class: the JVM initialises instance on the first getInstance call, giving a lazy
     * singleton without locking.
     */
    private static class InnerClass {
        private static VersionCopyService instance = new VersionCopyService();
    }

    public static VersionCopyService getInstance() {
        return InnerClass.instance;
    }

    private VersionCopyService() {
    }


    public void doLock(VersionCopyLockEntity lockEntity) {
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(lockEntity.getModelId());
        List<DynamicObject> savez = new ArrayList<>();

        // Keys are year parts, values are month bitmasks; e.g. periods A.M01, A.M02, A.M03 give
        // {A=36352}.
        Map<String, Integer> periodMap = buildPriodMap(lockEntity.getPeriodNumbers());
        List<String> srcTrailMembers;
        List<String> tarTrailMembers;

        // With no source trails given, both versions lock every audit-trail member of the model
        // and tarTrialNumbers is ignored.
        if (CollectionUtils.isEmpty(lockEntity.getSrcTrialNumbers())) {
            srcTrailMembers = tarModelCache.getMembers(SysDimensionEnum.AuditTrail.getNumber())
                    .stream()
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toList());
            tarTrailMembers = srcTrailMembers;
        } else {
            srcTrailMembers = lockEntity.getSrcTrialNumbers();
            tarTrailMembers = lockEntity.getTarTrialNumbers();
        }


        // These sets gather the ids written into the rows so the delete filter matches the
        // dimension values being re-saved; they may hold null or 0 from tryToGetId.
        Set<String> orgIds = new HashSet<>(lockEntity.getEntityMembers().size());
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> trialIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        for (Member entityMember : lockEntity.getEntityMembers()) {
            orgIds.add(entityMember.getNumber());
            for (String dataTypeMember : lockEntity.getDataTypeNumbers()) {
                for (Map.Entry<String, Integer> periodEntry : periodMap.entrySet()) {
                    // The map key is the year part of the period number, looked up in the
                    // budget-period dimension; years not found are skipped and produce no rows.
                    Member member = tarModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodEntry.getKey());
                    if (member == null) {
                        continue;
                    }

                    // 锁源版本
                    Long versionId = tryToGetId(lockEntity.getSrcVersionNumber(), tarModelCache, SysDimensionEnum.Version);
                    Long datatypeId = tryToGetId(dataTypeMember, tarModelCache, SysDimensionEnum.DataType);
                    datatypeIds.add(datatypeId);
                    yearIds.add(member.getId());
                    versionIds.add(versionId);
                    for (String trailMember : srcTrailMembers) {
                        // One row per audit-trail member, so the total is entities × data types ×
                        // found years × (source trails + target trails).
                        buildLockData(lockEntity.getModelId(), lockEntity.getBusinessModelId(), tarModelCache, savez, periodEntry, trialIds, entityMember, member, versionId, datatypeId, trailMember);
                    }

                    // 锁目标版本
                    versionId = tryToGetId(lockEntity.getTarVersionNumber(), tarModelCache, SysDimensionEnum.Version);
                    versionIds.add(versionId);
                    for (String trailMember : tarTrailMembers) {
                        buildLockData(lockEntity.getModelId(), lockEntity.getBusinessModelId(), tarModelCache, savez, periodEntry, trialIds, entityMember, member, versionId, datatypeId, trailMember);
                    }
                }
            }
        }

        // The filter does not include periodinteger, so it deletes matching rows of every period
        // for the data types being saved.
        QFilter qFilter = new QFilter("model", "=", lockEntity.getModelId());
        qFilter.and("businessmodel", "=", lockEntity.getBusinessModelId());
        qFilter.and("version", "in", versionIds);
        qFilter.and("audittrail", "in", trialIds);
        qFilter.and("year", "in", yearIds);
        qFilter.and("entity", "in", orgIds);
        qFilter.and("datatype", "in", datatypeIds);

        // requiresNew runs delete and save in a transaction of their own, so the old rows are
        // removed only if the new ones are saved too.
        try (TXHandle tx = TX.requiresNew("saveDataLock")) {
            try {
                // Delete must come before save, or the freshly saved rows would match the filter
                // and be removed.
                DeleteServiceHelper.delete(BGMD_DATALOCK, qFilter.toArray());
                SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // The exception is logged and rethrown after the transaction is marked for rollback.
                tx.markRollback();
                log.error("saveDataLock failed", e);
                throw e;
            }
            // Caches are cleared after delete and save succeed.
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(BGMD_DATALOCK));
            BgmdDataLockCacheHelper.clearDataLock(lockEntity.getModelId(), lockEntity.getBusinessModelId());
        }
    }

    /**
     * Creates one unsaved lock row and appends it to savez, and adds the trail's resolved id to
     * trialIds so the delete filter in doLock covers it; periodinteger is the year's month bitmask
     * from buildPriodMap.
     */
    public void buildLockData(Long modelId, Long businessModelId, IModelCacheHelper tarModelCache, List<DynamicObject> savez, Map.Entry<String, Integer> periodEntry, Set<Long> trialIds, Member entityMember, Member member, Long versionId, Long datatypeId, String trailMember) {

        Long auditTrailId = tryToGetId(trailMember, tarModelCache, SysDimensionEnum.AuditTrail);
        trialIds.add(auditTrailId);
        DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject(BGMD_DATALOCK);
        datalockDoj.set("model", modelId);
        datalockDoj.set("businessmodel", businessModelId);
        datalockDoj.set("year", member.getId());
        datalockDoj.set("version", versionId);
        datalockDoj.set("datatype", datatypeId);
        datalockDoj.set("audittrail", auditTrailId);
        datalockDoj.set("entity", entityMember.getNumber());
        datalockDoj.set("periodinteger", periodEntry.getValue());
        savez.add(datalockDoj);

    }

    /**
     * 按年份分组期间，计算每年期间的位值
     */
    public Map<String, Integer> buildPriodMap(List<String> periodNumbers) {
        Map<String, List<String>> map = new HashMap<>();
        // Part 0 is the year key and part 1 the month code; further parts are ignored, and a
        // number with no dot throws ArrayIndexOutOfBoundsException.
        for (String periodNumber : periodNumbers) {
            String[] split = periodNumber.split("\\.");
            if (map.containsKey(split[0])) {
                List<String> strings = map.get(split[0]);
                strings.add(split[1]);
            } else {
                List<String> list = new ArrayList<>();
                list.add(split[1]);
                map.put(split[0], list);
            }
        }
        Map<String, Integer> result = new HashMap<>(16);
        for (Map.Entry<String, List<String>> stringListEntry : map.entrySet()) {
            Integer periodinteger = getPeriodinteger(stringListEntry.getValue());
            result.put(stringListEntry.getKey(), periodinteger);
        }

        return result;
    }


    private Integer getPeriodinteger(List<String> strings) {
        // Nineteen binary digits parsed as base 2 at the end: positions 7 to 18 are months M01 to
        // M12, positions 0 to 6 are the summary bits set below; any other month value leaves the
        // string unchanged.
        String str = "0000000000000000000";
        char[] bytes = str.toCharArray();
        for (String value : strings) {
            switch (value) {
                case "M01":
                    bytes[7] = '1';
                    break;
                case "M02":
                    bytes[8] = '1';
                    break;
                case "M03":
                    bytes[9] = '1';
                    break;
                case "M04":
                    bytes[10] = '1';
                    break;
                case "M05":
                    bytes[11] = '1';
                    break;
                case "M06":
                    bytes[12] = '1';
                    break;
                case "M07":
                    bytes[13] = '1';
                    break;
                case "M08":
                    bytes[14] = '1';
                    break;
                case "M09":
                    bytes[15] = '1';
                    break;
                case "M10":
                    bytes[16] = '1';
                    break;
                case "M11":
                    bytes[17] = '1';
                    break;
                case "M12":
                    bytes[18] = '1';
                    break;
                default:
                    break;
            }
        }


        // 某季度的月份全部选中时，置对应的季度、半年、年度位
        String s = String.valueOf(bytes);
        // 第 1 到 3 月
        String substr1_3 = s.substring(7, 10);
        // 第 4 到 6 月
        String substr4_6 = s.substring(10, 13);
        // 第 7 到 9 月
        String substr7_10 = s.substring(13, 16);
        // 第 10 到 12 月
        String substr10_12 = s.substring(16);
        // 要匹配的字符串
        String checkValue = "111";
        // 检查是否连续出现 111
        if (checkValue.equals(substr1_3) && checkValue.equals(substr4_6) && checkValue.equals(substr7_10) && checkValue.equals(substr10_12)) {
            // Position 0 is set only when all twelve months are present; positions 1 to 6 are set
            // again by the checks below, so this block adds only position 0.
            bytes[0] = '1';
            bytes[1] = '1';
            bytes[2] = '1';
            bytes[3] = '1';
            bytes[4] = '1';
            bytes[5] = '1';
            bytes[6] = '1';

        }
        // Position 1 marks M01 to M06 complete and position 2 (next check) marks M07 to M12; each
        // also sets its two three-month positions.
        if (checkValue.equals(substr1_3) && checkValue.equals(substr4_6)) {
            bytes[1] = '1';
            bytes[3] = '1';
            bytes[4] = '1';
        }
        if (checkValue.equals(substr7_10) && checkValue.equals(substr10_12)) {
            bytes[2] = '1';
            bytes[5] = '1';
            bytes[6] = '1';
        }
        // Positions 3 to 6 each mark one complete three-month group, independently of the others.
        if (checkValue.equals(substr1_3)) {
            bytes[3] = '1';
        }
        if (checkValue.equals(substr4_6)) {
            bytes[4] = '1';
        }
        if (checkValue.equals(substr7_10)) {
            bytes[5] = '1';
        }
        if (checkValue.equals(substr10_12)) {
            bytes[6] = '1';
        }
        String s1 = String.valueOf(bytes);
        // Index 0 is the most significant of 19 bits; e.g. M01 to M03 set indexes 3, 7, 8, 9,
        // giving 32768 + 2048 + 1024 + 512 = 36352, and all months give 524287.
        return Integer.parseInt(s1, 2);
    }

    /**
     * 根据维度找到对应成员的id，
     * 找不到成员返回null，非明细成员返回0
     */
    private Long tryToGetId(String versionDimNumber, IModelCacheHelper modelCache, SysDimensionEnum version) {
        // Used for versions, data types and audit trails alike despite the parameter names; the
        // number is looked up within the given dimension.
        Member member = modelCache.getMember(version.getNumber(), versionDimNumber);
        if (member == null) {
            return null;
        } else if (!member.isLeaf()) {
            return 0L;
        }

        return member.getId();
    }


}
