/*
 * Loads every data-lock row of one model and business model once, in the constructor, and answers
 * lock questions from memory. Member numbers are turned into ids through the model cache to
 * rebuild the key the rows were grouped by, then the entity's period bits are tested against the
 * asked period's bit. Later changes to the table are not seen until BgmdDataLockCacheHelper drops
 * this instance from BgmdDataLockService.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The bgmd_datalock rows of one model and business model, keyed by
 * "version id|datatype id|audittrail id|year id": entity number to the locked period bits.
 */
class BgmdDataLockCache implements IBgmdDataLockCache {

    private final IModelCacheHelper modelCache;
    private final Map<String, Map<String, Integer>> locks = new HashMap<>(16);

    BgmdDataLockCache(Long modelId, Long bizModelId) {
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("businessmodel", "=", bizModelId);
        for (DynamicObject row : QueryServiceHelper.query("bgmd_datalock",
                "version,datatype,audittrail,year,entity,periodinteger", filter.toArray())) {
            String key = row.getLong("version") + "|" + row.getLong("datatype") + "|" + row.getLong("audittrail") + "|" + row.getLong("year");
            // Several rows for one key and entity are OR-ed together, so locks add up: bits 0b0110
            // and 0b0011 give 0b0111.
            locks.computeIfAbsent(key, k -> new LinkedHashMap<>(16))
                    .merge(row.getString("entity"), row.getInt("periodinteger"), (a, b) -> a | b);
        }
    }

    @Override
    public boolean isDataLock(String[] members) {
        // Any missing control member means no key can be built, so the combination counts as
        // unlocked.
        for (String member : members) {
            if (member == null) {
                return false;
            }
        }
        Map<String, Integer> entityLocks = getEntityPeriodDataLock(members);
        if (entityLocks == null) {
            return false;
        }
        // Example: FY2024.M03 has index 6+3=9 and bit 1<<(18-9)=512, so the entity is locked only
        // if its merged bits include 512; a year-only lock (bit 1<<18) does not match a month.
        Integer periods = entityLocks.get(members[BgmdDataLockUtils.ENTITY_SLOT]);
        return periods != null && (periods & BgmdDataLockUtils.getPeriodBit(members[BgmdDataLockUtils.PERIOD_SLOT])) != 0;
    }

    @Override
    public boolean isDataLock(Map<String, String> memberMap) {
        // Fills each slot from memberMap by dimension number; a dimension absent there leaves a
        // null slot, so the array overload returns false.
        Map<String, Integer> slots = BgmdDataLockUtils.getControlDimNumberMap();
        String[] members = new String[slots.size()];
        slots.forEach((dimNumber, slot) -> members[slot] = memberMap.get(dimNumber));
        return isDataLock(members);
    }

    @Override
    public Map<String, Integer> getEntityPeriodDataLock(String[] members) {
        if (locks.isEmpty() || members[BgmdDataLockUtils.PERIOD_SLOT] == null) {
            return null;
        }
        StringBuilder key = new StringBuilder();
        String[] dims = {SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber()};
        for (int slot = 0; slot < dims.length; slot++) {
            Long id = getId(dims[slot], members[slot]);
            if (id == null) {
                return null;
            }
            key.append(id).append('|');
        }
        // Rows are keyed by year, so a month, quarter or half-year number is cut to its year
        // before the lookup.
        Long yearId = getId(SysDimensionEnum.BudgetPeriod.getNumber(), BgmdDataLockUtils.getYear(members[BgmdDataLockUtils.PERIOD_SLOT]));
        if (yearId == null) {
            return null;
        }
        Map<String, Integer> entityLocks = locks.get(key.append(yearId).toString());
        return entityLocks == null || entityLocks.isEmpty() ? null : entityLocks;
    }

    private Long getId(String dimNumber, String number) {
        if (number == null) {
            return null;
        }
        Member member = modelCache.getMember(dimNumber, number);
        return member == null ? null : member.getId();
    }
}
