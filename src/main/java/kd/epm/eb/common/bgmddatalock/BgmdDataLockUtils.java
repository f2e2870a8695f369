package kd.epm.eb.common.bgmddatalock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The control dimensions of a data lock and the period bits of a lock's periodinteger: a
 * 19-character binary number whose index 0 (the highest bit) is the year, 1-2 the half years, 3-6
 * the quarters and 7-18 the months M01-M12. A period number is "year.Mnn", "year.Qn", "year.Hn" or
 * the year itself.
 */
public class BgmdDataLockUtils {

    public static final int ENTITY_SLOT = 4;
    public static final int PERIOD_SLOT = 3;

    private static final Map<String, Integer> CONTROL_DIM_NUMBERS = new LinkedHashMap<>(8);

    static {
        CONTROL_DIM_NUMBERS.put(SysDimensionEnum.Version.getNumber(), 0);
        CONTROL_DIM_NUMBERS.put(SysDimensionEnum.DataType.getNumber(), 1);
        CONTROL_DIM_NUMBERS.put(SysDimensionEnum.AuditTrail.getNumber(), 2);
        CONTROL_DIM_NUMBERS.put(SysDimensionEnum.BudgetPeriod.getNumber(), PERIOD_SLOT);
        CONTROL_DIM_NUMBERS.put(SysDimensionEnum.Entity.getNumber(), ENTITY_SLOT);
    }

    /** Control dimension number to its slot in a member array. */
    public static Map<String, Integer> getControlDimNumberMap() {
        return new LinkedHashMap<>(CONTROL_DIM_NUMBERS);
    }

    /** The year part of a period number: "FY2024.M01" gives "FY2024". */
    public static String getYear(String periodNumber) {
        int dot = periodNumber.indexOf('.');
        return dot < 0 ? periodNumber : periodNumber.substring(0, dot);
    }

    /** The bit of the period in a periodinteger; 0 when the period is none of the above. */
    public static int getPeriodBit(String periodNumber) {
        int dot = periodNumber.indexOf('.');
        int index;
        if (dot < 0) {
            index = 0;
        } else {
            String period = periodNumber.substring(dot + 1);
            int n;
            try {
                n = Integer.parseInt(period.substring(1));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                return 0;
            }
            switch (period.charAt(0)) {
                case 'M':
                    index = n >= 1 && n <= 12 ? 6 + n : -1;
                    break;
                case 'Q':
                    index = n >= 1 && n <= 4 ? 2 + n : -1;
                    break;
                case 'H':
                    index = n >= 1 && n <= 2 ? n : -1;
                    break;
                default:
                    index = -1;
            }
            if (index < 0) {
                return 0;
            }
        }
        return 1 << (18 - index);
    }

    /** The notice shown for a locked cell, naming its control members. */
    public static String getTips(Long modelId, Map<String, String> memberMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        StringJoiner members = new StringJoiner(", ");
        for (String dimNumber : CONTROL_DIM_NUMBERS.keySet()) {
            String number = memberMap.get(dimNumber);
            if (number != null) {
                Member member = modelCache.getMember(dimNumber, number);
                members.add(member == null ? number : member.getName());
            }
        }
        return ResManager.loadResFormat("数据已锁定，不能修改：%1", "BgmdDataLockUtils_0", "epm-eb-common", members.toString());
    }
}
